/*
 * Exercises SelfieViewerActivity. open() stores the viewer's token, starts the activity with the
 * selfie and the viewer's Profile as extras, and waits until the first menu item is enabled, which
 * the tests take to mean the frames are in. The tests then drive menu items, the back key and
 * dialogs through Robolectric shadows. They check results on the backend with TestBackend.call, on
 * disk through the selfie's GIF file, or in the dialogs shown.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.view.SelfieViewerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The selfie viewer. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Application context for logIn, postSelfie and the intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the viewer as a profile cell or the feed's share action does, once all frames are in. */
    private SelfieViewerActivity open(Selfie selfie, JSONObject viewer) throws Exception {
        // The token is stored before the build, so the activity sees this user as logged in.
        TestBackend.logIn(app, viewer);
        Intent intent = new Intent(app, SelfieViewerActivity.class).putExtra("selfie", selfie)
                .putExtra("profile", new Gson().fromJson(viewer.toString(), Profile.class));
        final SelfieViewerActivity activity = Robolectric.buildActivity(SelfieViewerActivity.class, intent).setup().get();
        // The first menu item stays disabled without frames, as the empty viewer test shows.
        TestBackend.idleUntil(() -> shadowOf(activity).getOptionsMenu().getItem(0).isEnabled());
        return activity;
    }

    private static void deleteAndConfirm(SelfieViewerActivity viewer) {
        // Delete first asks for confirmation; the positive button confirms it.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Frames play, share the link, share a GIF of the frames, delete the own selfie. */
    @Test
    public void playShareAndDelete() throws Exception {
        JSONObject me = TestBackend.signUp("view_own");
        // Three frames, so both the animation and the GIF should hold three images.
        Selfie selfie = TestBackend.postSelfie(app, me, "{\"selfie_type\":\"360\"}", 3);
        final SelfieViewerActivity viewer = open(selfie, me);
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable();
        assertEquals(3, frames.getNumberOfFrames());
        // The animation starts without any user action.
        assertTrue(frames.isRunning());
        Menu menu = shadowOf(viewer).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_share_link).isEnabled() && menu.findItem(R.id.action_delete).isEnabled());

        shadowOf(viewer).clickMenuItem(R.id.action_share_link);
        // The link share is wrapped in a chooser, so the text sits in the inner intent.
        Intent link = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://photoshare.example/s/" + selfie.getId(), link.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(viewer).clickMenuItem(R.id.action_share_gif);
        // The GIF is built off the main thread, so the test waits for the chooser to be started.
        TestBackend.idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", share.getType());
        // The GIF is kept at the selfie's getGifFile path after sharing.
        assertTrue(selfie.getGifFile().exists());
        File gif = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The JVM's ImageIO reads the GIF, because Robolectric's Bitmap does not decode
        // animations.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Passing true makes the reader count every frame.
            assertEquals(3, reader.getNumImages(true));
            // the first frame's colour, rgb(0, 90, 200), through the GIF's palette
            BufferedImage first = reader.read(0);
            int rgb = first.getRGB(4, 4);
            // The loose bounds, blue above 150 and red below 50, allow for palette rounding of 200
            // and 0.
            assertTrue((rgb & 0xFF) > 150 && (rgb >> 16 & 0xFF) < 50);
        }

        deleteAndConfirm(viewer);
        TestBackend.idleUntil(() -> viewer.isFinishing());
        // After the delete, the user's selfie list is an empty JSON array.
        assertEquals("200 []", TestBackend.call("GET", "/selfies?user_id=" + me.getInt("id"), null));
    }

    /** Layouts after the frames are in add none again; a viewer opened with no selfie lays out empty. */
    @Test
    public void layoutsKeepFramesAndNoSelfieOpensEmpty() throws Exception {
        JSONObject me = TestBackend.signUp("view_layout");
        SelfieViewerActivity viewer = open(TestBackend.postSelfie(app, me, "{\"selfie_type\":\"360\"}", 3), me);
        ImageView image = viewer.findViewById(R.id.imageView);
        // Each forced layout is followed by an idle so posted work runs; frames must not be
        // appended again.
        for (int i = 0; i < 3; i++) {
            image.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, ((AnimationDrawable) image.getDrawable()).getNumberOfFrames());

        // No "selfie" extra, only the profile.
        Intent bare = new Intent(app, SelfieViewerActivity.class).putExtra("profile", new Gson().fromJson(me.toString(), Profile.class));
        SelfieViewerActivity empty = Robolectric.buildActivity(SelfieViewerActivity.class, bare).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With no selfie, no drawable is set and the first menu item stays disabled.
        assertNull(((ImageView) empty.findViewById(R.id.imageView)).getDrawable());
        assertFalse(shadowOf(empty).getOptionsMenu().getItem(0).isEnabled());
    }

    /** Leaving while the GIF is made stops it and leaves no GIF behind. */
    @Test
    public void backWhileGifIsMadeLeavesNone() throws Exception {
        JSONObject me = TestBackend.signUp("view_back");
        // Twelve frames make encoding last long enough to be caught mid-write.
        Selfie selfie = TestBackend.postSelfie(app, me, "{\"selfie_type\":\"selfie\"}", 12);
        SelfieViewerActivity viewer = open(selfie, me);
        shadowOf(viewer).clickMenuItem(R.id.action_share_gif);
        // The GIF file appearing shows that encoding has started.
        while (!selfie.getGifFile().exists()) {
            Thread.sleep(1);
        }
        // the encoder now writes; holding the main queue keeps it at its next progress report
        synchronized (Looper.getMainLooper().getQueue()) {
            // Runs what is already queued; back then asks for confirmation, and the positive
            // button confirms leaving.
            shadowOf(Looper.getMainLooper()).idle();
            viewer.onBackPressed();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Gives the encoder thread time to stop and remove its file.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        assertFalse(selfie.getGifFile().exists());
    }

    /** No delete on another's selfie; a delete the server refuses shows the error dialog. */
    @Test
    public void othersSelfieAndRefusedDelete() throws Exception {
        JSONObject me = TestBackend.signUp("view_owner");
        Selfie selfie = TestBackend.postSelfie(app, me, "{\"selfie_type\":\"selfie\"}", 2);
        // For another user's selfie the delete item is absent, not merely disabled.
        SelfieViewerActivity other = open(selfie, TestBackend.signUp("view_other"));
        assertNull(shadowOf(other).getOptionsMenu().findItem(R.id.action_delete));

        final SelfieViewerActivity viewer = open(selfie, me);
        // already deleted elsewhere: the server answers false
        TestBackend.call("DELETE", "/selfies/" + selfie.getId() + "?access_token=" + me.getString("access_token"), null);
        deleteAndConfirm(viewer);
        // The dialog just confirmed is kept so the wait can tell when a new dialog replaces it.
        final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != confirm);
        ShadowAlertDialog error = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Not deleted", error.getTitle().toString());
        assertEquals("The selfie could not be deleted.", error.getMessage().toString());
        // On a refused delete the viewer stays open.
        assertFalse(viewer.isFinishing());
    }
}
