/*
 * Tests the profile editor against TestBackend. Each test signs up and logs in an account, then
 * opens EditUserProfileActivity with that account's profile as the "profile" extra. It types into
 * the fields, picks a photo from the camera or gallery through a registered activity, and saves
 * through the options menu. Username and email checks finish only when the server's availability
 * answers arrive. For that reason the helpers either count finished Volley requests (answers) or
 * poll until a field shows an expected error (type) before reading state. The server's copy of the
 * profile is then fetched with the account's access token to confirm the name, username, photo
 * size and password.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.view.main.profile.EditUserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** The profile editor. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and used by every helper, so open must run first in each test.
     */
    private EditUserProfileActivity editor;

    /** Opens the editor on the account as the profile's edit menu does (its profile as extra). */
    private JSONObject open(String username) throws Exception {
        JSONObject me = TestBackend.signUp(username);
        TestBackend.logIn(app, me);
        // Gson maps the account JSON onto Profile by field name; keys of me with no Profile field
        // are dropped.
        Intent intent = new Intent(app, EditUserProfileActivity.class)
                .putExtra("profile", new Gson().fromJson(me.toString(), Profile.class));
        // waits for the availability answers of the filled-in username and email
        answers(2, () -> editor = Robolectric.buildActivity(EditUserProfileActivity.class, intent).setup().get());
        return me;
    }

    /** Runs the action and waits for that many answers from the server. */
    private void answers(int count, Runnable action) {
        // A one-element array lets the lambda raise the count, since a lambda may only capture
        // effectively final locals.
        final int[] answers = {0};
        // Counts every request the queue finishes, whatever its outcome.
        RequestQueue.RequestFinishedListener<Object> counter = request -> answers[0]++;
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        // The listener is added before the action, so answers to the requests it sends cannot be
        // missed.
        queue.addRequestFinishedListener(counter);
        action.run();
        // The condition is equality, so count must match the number of requests the action sends;
        // one answer too many moves the tally past it.
        TestBackend.idleUntil(() -> answers[0] == count);
        // Removed afterwards so later actions are not counted.
        queue.removeRequestFinishedListener(counter);
    }

    private EditText field(int id) {
        return (EditText) editor.findViewById(id);
    }

    private boolean doneEnabled() {
        // Runs pending main-looper tasks first, so changes posted there have taken effect before
        // the Done item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(editor).getOptionsMenu().findItem(R.id.action_save).isEnabled();
    }

    /** Types into the field and waits for the given error (null: none), availability answers included. */
    private void type(int id, String text, String error) {
        final EditText edit = field(id);
        edit.setText(text);
        // String.valueOf turns a null error and a null expected value both into the same text.
        // Passing null therefore waits for the error to clear, and getError's CharSequence is
        // compared as plain text.
        TestBackend.idleUntil(() -> String.valueOf(edit.getError()).equals(String.valueOf(error)));
    }

    /** Picks a photo in the image's context menu; the returned app's intent is the next started. */
    private Intent choosePhoto(int item, IntentFilter filter) {
        // Implicit intents only reach activities whose filters carry CATEGORY_DEFAULT, so the
        // category is added before registering.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName photoApp = new ComponentName("photos.app", "photos.app.Main");
        // Registers an activity in Robolectric's package manager that answers the camera or
        // gallery intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(photoApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(photoApp, filter);
        editor.findViewById(R.id.profileImageView).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked on screen: its listener is taken from the shadow and called
        // with the chosen item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        return shadowOf(editor).getNextStartedActivity();
    }

    private JSONObject serverProfile(JSONObject me) throws Exception {
        // TestBackend.call puts the status code first, as the startsWith("200") checks show.
        // substring(4) drops it and the character after it, leaving the JSON body.
        String answer = TestBackend.call("GET", "/profile?access_token=" + me.getString("access_token"), null);
        return new JSONObject(answer.substring(4));
    }

    /** Saving: new name, username, email, password and camera photo, checked by the current password. */
    @Test
    public void updateProfile() throws Exception {
        JSONObject me = open("edit_save");
        // open's profile extra fills these two fields in.
        assertEquals("edit_save", field(R.id.editTextUsername).getText().toString());
        assertEquals("edit_save@mail.test", field(R.id.editTextEmail).getText().toString());

        field(R.id.editTextName).setText("Ed Itor");
        // type waits for the availability answer, so the error reads null only once the server has
        // accepted the new name.
        type(R.id.editTextUsername, "edit_save2", null);
        type(R.id.editTextEmail, "edit_save2@mail.test", null);
        field(R.id.editTextNewPassword).setText("secret2");
        field(R.id.editTextNewPasswordConfirm).setText("secret2");
        field(R.id.editTextCurrentPassword).setText("secret1");
        Intent camera = choosePhoto(R.id.action_take_photo, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // The camera's answer is a 40x30 bitmap in the data extra; receiveResult delivers it to
        // the editor as the camera's result.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        assertTrue(doneEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The editor finishes when the save has gone through.
        TestBackend.idleUntil(() -> editor.isFinishing());
        JSONObject saved = serverProfile(me);
        assertEquals("Ed Itor", saved.getString("name"));
        assertEquals("edit_save2", saved.getString("username"));
        // A width of 40 shows the camera bitmap was uploaded without being turned.
        assertEquals(40, ImageIO.read(new URL(saved.getString("profile_url"))).getWidth());
        // Logging in with the new email and the new password shows both were saved.
        assertTrue(TestBackend.call("POST", "/login", "email=edit_save2@mail.test&password=secret2").startsWith("200"));
    }

    /** Username and email rules and availability (own ones accepted), password length and match. */
    @Test
    public void fieldRules() throws Exception {
        open("edit_rules");
        // A second account, whose username and email must then read as taken.
        TestBackend.signUp("edit_taken");
        // An empty username is refused and Done turns off.
        type(R.id.editTextUsername, "", "Enter a username");
        assertFalse(doneEnabled());
        type(R.id.editTextUsername, "a b", "Use only letters, digits, - _ and .");
        type(R.id.editTextUsername, "edit_taken", "This username is already used");
        assertFalse(doneEnabled());
        // The editor's own username counts as free even though the server holds it.
        type(R.id.editTextUsername, "edit_rules", null);
        assertTrue(doneEnabled());

        type(R.id.editTextEmail, "edit@", "This email is not valid");
        type(R.id.editTextEmail, "edit_taken@mail.test", "This email is already used");
        assertFalse(doneEnabled());
        type(R.id.editTextEmail, "edit_rules@mail.test", null);
        assertTrue(doneEnabled());
        // a free username leaves Done off while the email is invalid, and the other way round
        type(R.id.editTextEmail, "edit@", "This email is not valid");
        // The username error is already null, so type would return before the answer. answers(1)
        // waits for the single availability request instead.
        answers(1, () -> field(R.id.editTextUsername).setText("edit_free"));
        assertFalse(doneEnabled());
        // The username now fails locally, so the email check below is the only one pending.
        type(R.id.editTextUsername, "a b", "Use only letters, digits, - _ and .");
        // The email goes back to its own value, yet Done stays off because the username is
        // invalid.
        answers(1, () -> field(R.id.editTextEmail).setText("edit_rules@mail.test"));
        assertFalse(doneEnabled());
        // With both fields valid again, Done is enabled.
        answers(1, () -> field(R.id.editTextUsername).setText("edit_rules"));
        assertTrue(doneEnabled());

        // Password length and match are read straight after setText with no wait, so they are
        // checked without the server.
        field(R.id.editTextNewPassword).setText("abc");
        assertEquals("At least 6 characters", field(R.id.editTextNewPassword).getError().toString());
        field(R.id.editTextNewPassword).setText("secret2");
        field(R.id.editTextNewPasswordConfirm).setText("secret3");
        assertEquals("The passwords do not match", field(R.id.editTextNewPasswordConfirm).getError().toString());
    }

    /** A wrong current password and a refused update keep the screen open; a gallery photo is turned upright. */
    @Test
    public void refusalsAndGalleryPhoto() throws Exception {
        JSONObject me = open("edit_gallery");
        // The server refuses the wrong current password; the editor shows that on the field and
        // stays open.
        field(R.id.editTextCurrentPassword).setText("wrong1");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        TestBackend.idleUntil(() -> field(R.id.editTextCurrentPassword).getError() != null);
        assertEquals("Wrong password", field(R.id.editTextCurrentPassword).getError().toString());

        // Mismatched new passwords with an empty current password: this save attempt must end
        // without finishing the editor.
        field(R.id.editTextCurrentPassword).setText("");
        field(R.id.editTextNewPassword).setText("secret2");
        field(R.id.editTextNewPasswordConfirm).setText("secret3");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The latest dialog is the one shown while saving. Its closing marks the end of the
        // attempt, since no field error is waited for here.
        final Dialog progress = ShadowDialog.getLatestDialog();
        TestBackend.idleUntil(() -> !progress.isShowing());
        assertFalse(editor.isFinishing());
        // The old password still logs in, so nothing was changed.
        assertTrue(TestBackend.call("POST", "/login", "email=edit_gallery@mail.test&password=secret1").startsWith("200"));

        // a 60x30 photo taken sideways (EXIF: turn 90 degrees)
        File picked = File.createTempFile("picked", ".jpg");
        // 60 wide and 30 high. With the EXIF tag below, the upload is expected to be 30 wide and
        // 60 high.
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is written into the JPEG file itself, the way a camera stores it, after
        // Bitmap.compress has written the pixels.
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The gallery filter matches ACTION_PICK on content URIs, while the result handed back is
        // a file URI.
        IntentFilter galleryFilter = new IntentFilter(Intent.ACTION_PICK);
        galleryFilter.addDataScheme("content");
        Intent gallery = choosePhoto(R.id.action_choose_photo, galleryFilter);
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // With the confirmation now matching secret2, this save goes through with the new password
        // and the gallery photo.
        field(R.id.editTextNewPasswordConfirm).setText("secret2");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        TestBackend.idleUntil(() -> editor.isFinishing());
        BufferedImage uploaded = ImageIO.read(new URL(serverProfile(me).getString("profile_url")));
        // 30 by 60 shows the 90-degree turn was applied before the upload.
        assertEquals(30, uploaded.getWidth());
        assertEquals(60, uploaded.getHeight());
    }
}
