/*
 * Robolectric tests of the capture flow: CaptureModeSelectActivity and tutorial playback,
 * PhotoCaptureActivity sessions in each mode, the capture modes' keys and tolerance, the rotation
 * arrows, and ExifUtils GPS round trips. DeviceCamera replaces Camera.open and keeps the opened
 * camera and its one-shot preview callback in static fields, which frame() uses to deliver a
 * preview frame. device() adds a back camera, a front camera and a rotation vector sensor before
 * every test, and roll() drives that sensor. A session test therefore alternates roll(), to reach
 * a key, with frame(), to deliver the image the activity asked for.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.pridanor.selfie360.model.captureMode.AbstractCaptureMode;
import com.pridanor.selfie360.model.captureMode.FullAutoCaptureMode;
import com.pridanor.selfie360.model.captureMode.ImprovCaptureMode;
import com.pridanor.selfie360.model.captureMode.PanoCaptureMode;
import com.pridanor.selfie360.model.captureMode.SelfieCaptureMode;
import com.pridanor.selfie360.model.utils.ExifUtils;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.CaptureModeSelectActivity;
import com.pridanor.selfie360.view.PostActivity;
import com.pridanor.selfie360.view.VideoPlayerActivity;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;
import com.pridanor.selfie360.view.main.gallery.ImageDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Mode select and tutorials, and the camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.DeviceCamera.class)
public class CaptureTest {

    /** The device's camera: opening one it lacks fails, a one-shot preview callback gets one frame. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The last camera opened, kept so frame() can read its preview size and pass it to the
         * callback.
         */
        static Camera camera;
        /**
         * The pending one-shot callback; frame() takes it and clears it.
         */
        static Camera.PreviewCallback oneShot;

        @Implementation
        protected static Camera open(int id) {
            // getNumberOfCameras counts the camera infos added in device(). With none, any id
            // fails, which noCameraShowsAlertThatCloses relies on.
            if (id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return camera = ShadowCamera.open(id);
        }

        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            // The callback is only stored; its frame arrives when the test calls frame().
            oneShot = callback;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Before
    public void device() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Id 0 is the back camera mounted at 90 degrees, keeping the default facing, and id 1 is
        // the front camera at 270.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The sensor has to exist for roll() to find it through getDefaultSensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    /** The phone held upright and turned to the given roll (degrees), as the rotation vector sensor reports it. */
    private void roll(double degrees) {
        // h is half the roll, because quaternions use half angles. s = √0.5 is the cosine and sine
        // of 45 degrees, half of the quarter turn that stands the phone up. The four values are
        // that quarter turn about x followed by the roll about z, in x, y, z, w order.
        float h = (float) Math.toRadians(degrees) / 2, s = (float) Math.sqrt(0.5);
        float[] quaternion = { -s * (float) Math.cos(h), -s * (float) Math.sin(h), s * (float) Math.sin(h), s * (float) Math.cos(h) };
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(quaternion).build());
        // Idling the main looper lets the activity handle the event before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next preview frame: a flat grey NV21 image of the preview size. */
    private static void frame() {
        Camera.Size size = DeviceCamera.camera.getParameters().getPreviewSize();
        // NV21 has a full-size luma plane and a half-size interleaved chroma plane, 1.5 bytes per
        // pixel, so 640x480 gives 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 120);
        // The callback is cleared before it runs, so a callback it registers for the next frame is
        // kept.
        Camera.PreviewCallback callback = DeviceCamera.oneShot;
        DeviceCamera.oneShot = null;
        if (callback != null) {
            callback.onPreviewFrame(nv21, DeviceCamera.camera);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void modeSelectStartsCameraOrReturnsModeAndPlaysTutorials() {
        TestBackend.get();
        ImageDetailActivity feed = Robolectric.buildActivity(ImageDetailActivity.class).setup().get();
        // The drawer's capture entry starts CaptureModeSelectActivity, which is then built from
        // that Intent.
        feed.findViewById(R.id.drawer_capture_wrap).performClick();
        Intent fromDrawer = shadowOf(feed).getNextStartedActivity();
        CaptureModeSelectActivity select = Robolectric.buildActivity(CaptureModeSelectActivity.class, fromDrawer).setup().get();
        // Choosing portrait in a selector opened from the feed starts the camera and finishes the
        // selector.
        select.findViewById(R.id.layoutPortrait).performClick();
        Intent camera = shadowOf(select).getNextStartedActivity();
        assertEquals(PhotoCaptureActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(select.isFinishing());

        ActivityController<PhotoCaptureActivity> controller = Robolectric.buildActivity(PhotoCaptureActivity.class, camera).setup();
        PhotoCaptureActivity capture = controller.get();
        assertEquals("Portrait", text(capture, R.id.capture_mode_textView));
        capture.findViewById(R.id.button_change_mode).performClick();
        // The camera is paused and stopped, as leaving for the selector would do;
        // restart().resume() below brings it back.
        controller.pause().stop();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        select = Robolectric.buildActivity(CaptureModeSelectActivity.class, pick).setup().get();
        // The panorama tutorial Intent is kept and played at the end of the test.
        select.findViewById(R.id.aboutPanoramaButton).performClick();
        Intent video = shadowOf(select).getNextStartedActivity();
        // Opened from the camera, the selector returns the mode as a result instead of starting
        // another camera.
        select.findViewById(R.id.layoutFull).performClick();
        assertNull(shadowOf(select).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The selector's result goes back to the camera under the pick Intent that started it.
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        controller.restart().resume();
        assertEquals("Full 360", text(capture, R.id.capture_mode_textView));
        // The choice is also saved in the CAPTURE_MODE preference as the mode's class name.
        assertEquals(FullAutoCaptureMode.class.getName(),
                PreferencesUtils.getStringPreference(app, PreferencesUtils.PreferencesEnum.CAPTURE_MODE));
        capture.findViewById(R.id.button_help).performClick();
        // After the mode change, Help asks for the full-360 tutorial.
        assertEquals(R.raw.tuto_full, shadowOf(capture).getNextStartedActivity().getIntExtra(VideoPlayerActivity.RESOURCE_ID_EXTRA, 0));

        // the tutorial plays until it ends
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.videoView));
        // The player builds the android.resource URI from the package and the raw id.
        assertEquals("android.resource://com.pridanor.selfie360/" + R.raw.tuto_pano, view.getVideoURIString());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
        // Completion is fired by hand, and the player's listener finishes it.
        view.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void sessionTakesPhotosAtTheKeysThenOpensPost() {
        // Portrait mode is preset, and the last known GPS location is what the photos and the post
        // are expected to carry.
        PreferencesUtils.setStringPreference(app, PreferencesUtils.PreferencesEnum.CAPTURE_MODE, SelfieCaptureMode.class.getName());
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
        assertEquals("Portrait", text(capture, R.id.capture_mode_textView));

        capture.findViewById(R.id.button_capture).performClick();
        // After 4.5 s in all the countdown is hidden, and the counter reads 0 of 12.
        assertEquals("4", text(capture, R.id.countdownTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("2", text(capture, R.id.countdownTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shown(capture, R.id.countdownTextView));
        assertEquals("0 / 12 photos", text(capture, R.id.textViewNumberPhotos));

        // portrait: 12 photos 7 degrees apart; this session turns clockwise from 100
        for (int i = 0; i < 12; i++) {
            // Key i is at 100 - 7i, so i = 11 reaches 23. Each key is reached and framed twice
            // before the counter is read; it then shows i + 1 of 12, and it is empty after the
            // twelfth photo.
            roll(100 - 7 * i);
            frame();
            roll(100 - 7 * i);
            frame();
            assertEquals(i < 11 ? (i + 1) + " / 12 photos" : "", text(capture, R.id.textViewNumberPhotos));
            if (i == 1) {
                // The session folder is the only one under the pictures folder, so waiting until
                // it holds 2 files waits until both photos are written.
                File[] folders = Selfie360App.getPicturesFolder().listFiles();
                TestBackend.idleUntil(() -> folders[0].list().length == 2);
                // With two photos Finish is still disabled; it becomes enabled after the third,
                // which is awaited below.
                assertFalse(capture.findViewById(R.id.button_finish_capture).isEnabled());
                // At 96, above the last key 93 while the session runs clockwise, only the right
                // arrow shows.
                roll(96);
                assertTrue(shown(capture, R.id.rotationRightImageView) && !shown(capture, R.id.rotationLeftImageView));
            }
            if (i == 2) {
                TestBackend.idleUntil(() -> capture.findViewById(R.id.button_finish_capture).isEnabled());
                assertEquals("3 / 12 photos", text(capture, R.id.textViewNumberPhotos));
            }
        }
        // No button is pressed: the post opens by itself after the twelfth photo, once saving
        // ends.
        TestBackend.idleUntil(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent post = shadowOf(capture).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // A portrait session is posted as not 360, with the location passed as extras.
        assertFalse(post.getBooleanExtra("is360", true));
        assertEquals(48.8566f, post.getFloatExtra("latitude", 0), 1e-4);
        File session = new File(Selfie360App.getPicturesFolder(), post.getStringExtra("selfieId"));
        assertEquals(12, session.list().length);
        for (int i = 0; i < 12; i++) {
            // Photos are named session_index.jpg, and each carries the location in EXIF. 3e-4
            // degrees is about one second of arc.
            File jpeg = new File(session, session.getName() + "_" + i + ".jpg");
            Float[] latLng = ExifUtils.getLatLng(jpeg.getPath());
            assertEquals(48.8566f, latLng[0], 3e-4);
            assertEquals(2.3522f, latLng[1], 3e-4);
        }
        // The OK result from posting finishes the camera screen too.
        shadowOf(capture).receiveResult(post, Activity.RESULT_OK, null);
        assertTrue(capture.isFinishing());
    }

    @Test
    public void improvTakesOnePerPressCloseDeletesFinishPosts() throws Exception {
        PreferencesUtils.setStringPreference(app, PreferencesUtils.PreferencesEnum.CAPTURE_MODE, ImprovCaptureMode.class.getName());
        PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
        assertFalse(shown(capture, R.id.button_help));

        // a session closed while its photo is being saved: its folder goes
        capture.findViewById(R.id.button_capture).performClick();
        roll(41);
        // The session folder exists as soon as capture starts, so it is read before its photo is
        // saved.
        File folder = Selfie360App.getPicturesFolder().listFiles()[0];
        frame();
        capture.findViewById(R.id.button_close).performClick();
        // Closing drops the session, so its folder and the Finish button go, yet the camera screen
        // stays open.
        assertFalse(folder.exists());
        assertFalse(shown(capture, R.id.button_finish_capture));
        assertFalse(capture.isFinishing());

        // Each press takes one photo, counted against a limit of 50.
        press(capture, 1);
        press(capture, 2);
        press(capture, 3);
        Thread.sleep(300); // a moment to look before Finish: every photo is saved
        shadowOf(Looper.getMainLooper()).idle();
        capture.findViewById(R.id.button_finish_capture).performClick();
        TestBackend.idleUntil(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent post = shadowOf(capture).getNextStartedActivity();
        File session = new File(Selfie360App.getPicturesFolder(), post.getStringExtra("selfieId"));
        assertEquals(3, session.list().length);
        // No location was set in this test, so the post has no coordinates and the photos have no
        // EXIF position.
        assertFalse(post.hasExtra("latitude"));
        assertNull(ExifUtils.getLatLng(session.listFiles()[0].getPath()));
    }

    /** One press of the capture button in improv mode; the phone moves a little meanwhile. */
    private void press(PhotoCaptureActivity capture, int count) {
        capture.findViewById(R.id.button_capture).performClick();
        // The roll differs on each press; improv mode accepts any position.
        roll(40 + count);
        frame();
        assertEquals(count + " / 50 photos", text(capture, R.id.textViewNumberPhotos));
        // After the photo the capture button is shown again for the next press.
        roll(50);
        assertTrue(shown(capture, R.id.button_capture));
    }

    @Test
    public void noCameraShowsAlertThatCloses() {
        // Without camera infos DeviceCamera.open throws, and the activity shows a No camera alert
        // whose positive button finishes it.
        ShadowCamera.clearCameraInfo();
        PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No camera", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void modesKeysDirectionAndTolerance() {
        PhotoCaptureActivity capture = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
        AbstractCaptureMode pano = new PanoCaptureMode(capture);
        // Pano keys are 15 degrees apart, 24 of them covering 360, and they wrap: 350 + 15 = 365
        // becomes 5.
        pano.initPhotosMap(350.0);
        assertEquals(Arrays.asList(350.0, 5.0, 20.0), pano.getCounterClockwiseKeys().subList(0, 3));
        assertEquals(Arrays.asList(350.0, 335.0, 320.0), pano.getClockwiseKeys().subList(0, 3));
        assertEquals(24, pano.getClockwiseKeys().size());
        AbstractCaptureMode portrait = new SelfieCaptureMode(capture);
        // Portrait keys are 7 apart, so 100 - 7 * 11 = 23 is the twelfth clockwise key.
        portrait.initPhotosMap(100.0);
        assertEquals(Arrays.asList(100.0, 107.0), portrait.getCounterClockwiseKeys().subList(0, 2));
        assertEquals(23.0, portrait.getClockwiseKeys().get(11), 0);
        AbstractCaptureMode full = new FullAutoCaptureMode(capture);
        full.initPhotosMap(10.0);
        // Full 360 also steps by 15, and 10 - 15 wraps to 355.
        assertEquals(Arrays.asList(10.0, 355.0), full.getClockwiseKeys().subList(0, 2));
        assertEquals(AbstractCaptureMode.CameraEnum.BACK_CAMERA, full.getUsingCamera());
        AbstractCaptureMode improv = new ImprovCaptureMode(capture);
        improv.initPhotosMap(123.0);
        // Improv keys are plain counters from 0 whatever the start, and any roll returns key 0.0.
        assertEquals(Arrays.asList(0.0, 1.0), improv.getClockwiseKeys().subList(0, 2));
        assertEquals(0.0, improv.canTakePictureAtPosition(300.0), 0);

        // the first photo only at the start, within 1 degree until a key is hit, then within 7
        pano.setStartingRoll(350.0);
        // 5.0 is a key but not the start, and 352.2 is 2.2 from the start, past the 1-degree
        // limit.
        assertNull(pano.canTakePictureAtPosition(5.0));
        assertNull(pano.canTakePictureAtPosition(352.2));
        assertEquals(350.0, take(pano, 350.3), 0);
        // the second photo chooses the direction, later ones must follow it
        assertNull(pano.canTakePictureAtPosition(320.0));
        assertEquals(335.0, take(pano, 335.2), 0);
        // After 350 and then 335 the direction is clockwise, and only 320 is next.
        assertEquals(Arrays.asList(320.0), pano.getNextKeys());
        assertNull(pano.canTakePictureAtPosition(5.0));
        assertEquals(320.0, pano.canTakePictureAtPosition(319.7), 0);
        // Moving clockwise, 319.7 and 313.6 are 0.3 and 6.4 past 320 and are accepted. 300 is 20
        // past and is refused, and 322.2, 2.2 short of the key, is refused as well.
        assertEquals(320.0, pano.canTakePictureAtPosition(313.6), 0);
        assertNull(pano.canTakePictureAtPosition(300.0));
        assertNull(pano.canTakePictureAtPosition(322.2));
    }

    /**
     * Repeats what the activity does for one photo: it asks for the key, marks it as the current
     * picture and reports the capture.
     */
    private static Double take(AbstractCaptureMode mode, double roll) {
        Double key = mode.canTakePictureAtPosition(roll);
        mode.setCurrentPossiblePicture(key);
        mode.stillImageCaptured();
        return key;
    }

    @Test
    public void arrowsPointTheShortWayMirroredForFrontCamera() {
        PreferencesUtils.setStringPreference(app, PreferencesUtils.PreferencesEnum.CAPTURE_MODE, FullAutoCaptureMode.class.getName());
        PhotoCaptureActivity back = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
        // 350 and 10 are 20 degrees apart the short way across 0, and 100 and 80 are 20 apart the
        // other way, so each pair shows one arrow.
        back.showRotationImages(350.0, 10.0);
        assertTrue(shown(back, R.id.rotationRightImageView) && !shown(back, R.id.rotationLeftImageView));
        back.showRotationImages(100.0, 80.0);
        assertTrue(shown(back, R.id.rotationLeftImageView) && !shown(back, R.id.rotationRightImageView));
        PreferencesUtils.setStringPreference(app, PreferencesUtils.PreferencesEnum.CAPTURE_MODE, PanoCaptureMode.class.getName());
        // This activity is named front, and the same pair as the first back-camera check shows the
        // left arrow, the mirror image.
        PhotoCaptureActivity front = Robolectric.buildActivity(PhotoCaptureActivity.class).setup().get();
        front.showRotationImages(350.0, 10.0);
        assertTrue(shown(front, R.id.rotationLeftImageView));
    }

    @Test
    public void exifPositionWrittenAndReadBack() throws Exception {
        File jpeg = File.createTempFile("frame", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A fresh JPEG has no GPS tags, so getLatLng returns null.
        assertNull(ExifUtils.getLatLng(jpeg.getPath()));
        // Negative values, meaning south and west, must come back with their sign.
        ExifUtils.setLatLng(jpeg.getPath(), new Float[] { -33.8688f, -70.6693f });
        Float[] latLng = ExifUtils.getLatLng(jpeg.getPath());
        // within a second of arc
        assertEquals(-33.8688f, latLng[0], 3e-4);
        assertEquals(-70.6693f, latLng[1], 3e-4);

        // a camera's fraction of a minute, and 0 degrees east
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // 48 degrees and 51396/1000 = 51.396 minutes give 48 + 51.396 / 60 = 48.8566.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51396/1000,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        // 0 degrees, 6 minutes and 25 seconds give 6/60 + 25/3600 = 0.10694.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,6/1,25/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        latLng = ExifUtils.getLatLng(jpeg.getPath());
        assertEquals(48.8566f, latLng[0], 1e-5);
        assertEquals(0.10694f, latLng[1], 1e-5);
    }
}
