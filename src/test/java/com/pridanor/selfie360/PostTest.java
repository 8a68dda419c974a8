/*
 * Writes a capture session to disk as numbered JPEG frames and opens PostActivity on it. The tests
 * then check frame playback, GIF saving and cancelling, sharing, posting with and without a login,
 * and deleting on back. Every frame is one flat colour that encodes its index, so number can tell
 * which frame appears in the animation, the saved GIF or an uploaded photo. The session folder and
 * the GIF path are both named after ID, so open and the later file checks point at the same files.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.pridanor.selfie360.view.PostActivity;
import com.pridanor.selfie360.view.custom.CustomAnimationDrawable;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The post screen over a captured session. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    private static final String ID = "1700000000000";
    /**
     * The folder open fills with frames, which deleting on back must remove.
     */
    private final File session = new File(Selfie360App.getPicturesFolder(), ID);
    /**
     * Saving writes the GIF here; after a post this file is gone and one named after the server's
     * id exists instead.
     */
    private final File gif = new File(Selfie360App.getPicturesFolder(), ID + ".gif");

    /** A capture session's frames as PhotoCaptureActivity names them; frame i's colour tells its number. */
    private ActivityController<PostActivity> open(int frames, boolean is360, int width) throws Exception {
        session.mkdirs();
        for (int i = 0; i < frames; i++) {
            // Height is three quarters of width, so 40 gives 40x30 and 400 gives 400x300.
            Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
            // Red steps by 51 and green by 85, leaving room for JPEG error within half a step;
            // frame 7, for example, is red 51 and green 85.
            bitmap.eraseColor(Color.rgb(51 * (i % 6), 85 * (i / 6), 0));
            // Each frame is named ID_i.jpg inside the session folder, and try-with-resources
            // closes each file before the activity reads it.
            try (OutputStream out = new FileOutputStream(new File(session, ID + "_" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class)
                .putExtra("selfieId", ID).putExtra("is360", is360).putExtra("latitude", 48.8566f).putExtra("longitude", 2.3522f);
        // windowFocusChanged(true) delivers window focus after setup, so anything the screen does
        // on gaining focus also runs.
        return Robolectric.buildActivity(PostActivity.class, intent).setup().windowFocusChanged(true);
    }

    private static int number(int color) {
        // Rounds each channel to its step, undoing the encoding in open: red 51 and green 85 give
        // 1 + 6 × 1 = 7.
        return Math.round(Color.red(color) / 51f) + 6 * Math.round(Color.green(color) / 85f);
    }

    private static int shownFrame(CustomAnimationDrawable animation) {
        // The loop has no bound, so the current drawable must be one of the frames, compared by
        // identity.
        for (int i = 0; ; i++) {
            if (animation.getFrame(i) == animation.getCurrent()) {
                return i;
            }
        }
    }

    private static void waitForGif(PostActivity post) {
        ProgressBar progress = post.findViewById(R.id.progressBar);
        // Both conditions must hold, progress at 100 and the waiting layout hidden, so the work
        // has fully ended.
        TestBackend.idleUntil(() -> progress.getProgress() == 100 && !post.findViewById(R.id.waitingLayout).isShown());
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes a wrong dialog fail here rather than at the button press.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's handler posts before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesPlayBackAndForthUnless360AtChosenSpeed() throws Exception {
        ActivityController<PostActivity> controller = open(12, false, 40);
        PostActivity post = controller.get();
        CustomAnimationDrawable animation = (CustomAnimationDrawable) ((ImageView) post.findViewById(R.id.backgroundImageView)).getDrawable();
        // Twelve frames without 360 play there and back: 0 to 11, then 11 down to 1, 23 in all, so
        // the loop restarts at 0 without showing it twice.
        assertEquals(23, animation.getNumberOfFrames());

        // 17 frames a second at first; the bar at 7 gives 10
        assertEquals(0, shownFrame(animation));
        // At 17 frames a second a frame lasts about 59 ms, so frame 1 shows 60 ms in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, shownFrame(animation));
        ((SeekBar) post.findViewById(R.id.seekBarSpeed)).setProgress(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // The new speed applies from the next frame: frame 1 still ends near 117 ms, so frame 2
        // shows at 120.
        assertEquals(2, shownFrame(animation));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // Frame 2 now lasts 100 ms, from about 117 to 217, so it still shows at 180, and frame 3
        // shows at 221.
        assertEquals(2, shownFrame(animation));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(41));
        assertEquals(3, shownFrame(animation));

        post.finish();
        controller.destroy();
        post = open(3, true, 40).get();
        // A 360 session loops its frames without the return, so three frames stay three.
        assertEquals(3, ((AnimationDrawable) ((ImageView) post.findViewById(R.id.backgroundImageView)).getDrawable()).getNumberOfFrames());
    }

    @Test
    public void saveWritesGifOnceASpeedAndCancelStopsIt() throws Exception {
        PostActivity post = open(12, false, 400).get();
        ((SeekBar) post.findViewById(R.id.seekBarSpeed)).setProgress(7);
        shadowOf(post).clickMenuItem(R.id.action_save);
        waitForGif(post);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(23, reader.getNumImages(true));
            // The frames are 400 wide and the GIF is half that, 200.
            assertEquals(200, reader.getWidth(0));
            int[] order = new int[23];
            for (int i = 0; i < 23; i++) {
                Element control = (Element) ((Element) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"))
                        .getElementsByTagName("GraphicControlExtension").item(0);
                // Bar 7 gives 10 frames a second, written as a delay of 10 hundredths.
                assertEquals("10", control.getAttribute("delayTime"));
                // (100, 75) is the centre of a 200x150 frame.
                order[i] = number(reader.read(i).getRGB(100, 75));
            }
            // The same there-and-back order as the animation.
            assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 }, order);
        }

        long saved = gif.lastModified();
        shadowOf(post).clickMenuItem(R.id.action_save);
        assertEquals("This GIF is already saved", ShadowToast.getTextOfLatestToast());
        // An unchanged modification time shows the second save did not rewrite the file.
        assertEquals(saved, gif.lastModified());

        // another speed makes a new one; stopped while it is made, none is left
        ((SeekBar) post.findViewById(R.id.seekBarSpeed)).setProgress(2);
        shadowOf(post).clickMenuItem(R.id.action_save);
        // The test thread polls while the GIF is made elsewhere; the file appears once writing
        // begins.
        while (!gif.exists()) {
            Thread.sleep(1);
        }
        // the encoder now writes; holding the main queue keeps it at its next progress report
        synchronized (Looper.getMainLooper().getQueue()) {
            // The lock is reentrant, so this thread can still idle the queue while the encoder's
            // thread waits to post.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(post.findViewById(R.id.waitingLayout).isShown());
            // Saving stays disabled while a GIF is being made.
            assertFalse(shadowOf(post).getOptionsMenu().findItem(R.id.action_save).isEnabled());
            post.findViewById(R.id.cancelGifButton).performClick();
            press(dialog("Stop the GIF?"), DialogInterface.BUTTON_POSITIVE);
        }
        // Half a second lets the stopped encoder end and remove its file, then the idle runs what
        // it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A stopped GIF leaves no file, and the speed bar and Save come back.
        assertFalse(gif.exists());
        assertFalse(post.findViewById(R.id.waitingLayout).isShown());
        assertTrue(post.findViewById(R.id.seekBarSpeed).isShown());
        assertTrue(shadowOf(post).getOptionsMenu().findItem(R.id.action_save).isEnabled());
    }

    @Test
    public void shareSendsCopyOfGifWithDescription() throws Exception {
        // No save comes first here, so sharing makes the GIF itself; the copy is later compared
        // with the file at gif.
        PostActivity post = open(3, true, 40).get();
        ((EditText) post.findViewById(R.id.editTextDescription)).setText("On the roof");
        shadowOf(post).clickMenuItem(R.id.action_share);
        // The chooser starts only once the GIF exists, so the test polls for it.
        TestBackend.idleUntil(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertEquals("On the roof", send.getStringExtra(Intent.EXTRA_TEXT));
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file is a copy in the temp folder, byte-equal to the saved GIF.
        assertEquals(Selfie360App.getTempFolder(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void postUploadsFramesAndDataThenNamesGifAfterId() throws Exception {
        JSONObject owner = TestBackend.signUp("postuser");
        // Logging in before opening lets the post go straight up without the login dialog.
        TestBackend.logIn(RuntimeEnvironment.getApplication(), owner);
        PostActivity post = open(12, false, 40).get();
        ((EditText) post.findViewById(R.id.editTextDescription)).setText("Top of the hill");
        shadowOf(post).clickMenuItem(R.id.action_save);
        waitForGif(post);

        post.findViewById(R.id.shareButton).performClick();
        // The upload ends with the screen finishing with RESULT_OK.
        TestBackend.idleUntil(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        JSONObject selfie = new JSONArray(TestBackend.call("GET", "/selfies", null).substring(4)).getJSONObject(0);
        assertEquals("postuser", selfie.getJSONObject("user").getString("username"));
        assertEquals("selfie", selfie.getString("selfie_type"));
        assertEquals(12, selfie.getInt("num_photos"));
        assertEquals("Top of the hill", selfie.getString("description"));
        // 17 is the starting speed, since the bar was never moved.
        assertEquals(17, selfie.getDouble("speed"), 0);
        assertEquals(48.8566, selfie.getDouble("latitude"), 1e-4);
        for (int i = 0; i < 12; i++) {
            String url = selfie.getJSONObject("urls").getString("url" + i);
            // Each uploaded photo's centre colour gives its index, so url0 to url11 hold the
            // frames in capture order.
            assertEquals(i, number(ImageIO.read(new java.net.URL(url)).getRGB(20, 15)));
        }
        assertFalse(gif.exists());
        // After the post, the GIF is renamed from ID to selfie_ plus the id the server gave.
        assertTrue(new File(Selfie360App.getPicturesFolder(), "selfie_" + selfie.getInt("id") + ".gif").exists());
    }

    @Test
    public void postWhenLoggedOutAsksLoginThenGoesOn() throws Exception {
        // The account is signed up but not logged in, so posting must ask for a login.
        JSONObject owner = TestBackend.signUp("postlater");
        PostActivity post = open(3, true, 40).get();
        post.findViewById(R.id.shareButton).performClick();
        press(dialog("Log in"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(post).getNextStartedActivity();
        // The login screen is told not to open the feed, so it returns to the post screen.
        assertFalse(intent.getBooleanExtra("OpenFeedAfterConnect", true));

        // Built by hand from the recorded intent, since Robolectric only records the start.
        LoginFragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("postlater@mail.test");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        TestBackend.idleUntil(login::isFinishing);
        // receiveResult hands the login's result code back, after which the post screen goes on
        // and posts.
        shadowOf(post).receiveResult(intent, shadowOf(login).getResultCode(), null);
        TestBackend.idleUntil(post::isFinishing);
        // Filtering by the owner's id picks this test's selfie among any others on the server.
        JSONObject selfie = new JSONArray(TestBackend.call("GET", "/selfies?user_id=" + owner.getInt("id"), null).substring(4)).getJSONObject(0);
        // is360 true is posted as the type 360.
        assertEquals("360", selfie.getString("selfie_type"));
    }

    @Test
    public void rotationKeepsFramesAndBackAsksThenDeletesThem() throws Exception {
        ActivityController<PostActivity> controller = open(3, false, 40);
        // a rotation makes a new screen over the same frames
        controller.recreate();
        // Three frames without 360 play 0, 1, 2, 2, 1, which is five.
        assertEquals(5, ((AnimationDrawable) ((ImageView) controller.get().findViewById(R.id.backgroundImageView)).getDrawable()).getNumberOfFrames());
        controller.get().onBackPressed();
        // Negative keeps the screen open; positive, below, finishes it.
        press(dialog("Delete selfie?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        press(dialog("Delete selfie?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Once the delete is confirmed and the screen destroyed, no session folder is left.
        assertFalse(session.exists());
    }
}
