/*
 * Drives UserProfileActivity under Robolectric against the test backend. Each test creates
 * accounts and selfies through TestBackend and stores a token to log in. It then builds the
 * activity and waits with TestBackend.idleUntil for the grid or views to fill, because answers
 * arrive on other threads. The first getNumColumns() grid positions are not selfie cells, so a
 * grid holding N selfies has getNumColumns() + N children.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.SelfieUserEditRequest;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.view.SelfieViewerActivity;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.pridanor.selfie360.view.main.profile.EditUserProfileActivity;
import com.pridanor.selfie360.view.main.profile.ProfileGridViewAdapter;
import com.pridanor.selfie360.view.main.profile.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Own and other users' profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Application context that TestBackend uses for the stored token preference and the shared
     * Volley queue.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Own selfies with their likes, a cell opens the viewer, edit and log out. */
    @Test
    public void ownProfile() throws Exception {
        JSONObject me = TestBackend.signUp("prof_own");
        // The fan exists only to like the older selfie, so that selfie's count reads 1 rather than
        // 0.
        JSONObject fan = TestBackend.signUp("prof_fan");
        // Posted first, so it sorts after the next selfie in the newest-first grid; both selfies
        // have two frames.
        Selfie older = TestBackend.postSelfie(app, me, "{\"selfie_type\":\"selfie\"}", 2);
        TestBackend.postSelfie(app, me, "{\"selfie_type\":\"360\"}", 2);
        // The like goes to the backend directly with the fan's token; an empty form still sends a
        // body with the form content type.
        TestBackend.call("POST", "/selfies/" + older.getId() + "/likes?access_token=" + fan.getString("access_token"), "");
        // The token is stored before the activity is built, so the profile starts logged in as me.
        TestBackend.logIn(app, me);

        // Without a "user" extra the activity shows the logged-in user's own profile.
        final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        final GridView grid = (GridView) profile.findViewById(R.id.selfiesGridView);
        // Waits for the non-selfie positions plus the two selfie cells.
        TestBackend.idleUntil(() -> grid.getChildCount() == grid.getNumColumns() + 2);
        assertEquals("prof_own", text(profile, R.id.usernameTextView));
        // While logged in with selfies, neither the empty message nor the login button shows.
        assertFalse(profile.findViewById(R.id.noSelfieTextView).isShown());
        assertFalse(profile.findViewById(R.id.buttonLogin).isShown());
        // newest first: the older selfie is the second cell, liked once
        int position = grid.getNumColumns() + 1;
        // With three columns, for example, selfie cells start at position 3, so the older selfie
        // sits at 4.
        View cell = grid.getChildAt(position);
        assertEquals("1", ((TextView) cell.findViewById(R.id.numberLikesTextView)).getText().toString());

        // Goes through the grid's item click listener; the id argument is not checked here.
        grid.performItemClick(cell, position, 0);
        // Robolectric records started intents instead of launching them, so the viewer's extras
        // can be read here.
        Intent viewer = shadowOf(profile).getNextStartedActivity();
        assertEquals(SelfieViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older.getId(), ((Selfie) viewer.getSerializableExtra("selfie")).getId());
        // The viewer gets both the selfie and its owner's Profile as serializable extras.
        assertEquals(me.getInt("id"), ((Profile) viewer.getSerializableExtra("profile")).getId());

        // The edit item shows only on one's own profile; otherUsersProfile sees an empty menu.
        assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.action_edit_profile).isVisible());
        shadowOf(profile).clickMenuItem(R.id.action_edit_profile);
        Intent editor = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditUserProfileActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("prof_own@mail.test", ((Profile) editor.getSerializableExtra("profile")).getEmail());

        shadowOf(profile).clickMenuItem(R.id.action_logout);
        // Logging out removes the stored token, so no access token parameter is left.
        assertNull(LoginHelper.getCurrentAccessTokenParameter(profile));
        assertTrue(profile.findViewById(R.id.buttonLogin).isShown());
        assertFalse(grid.isShown());
        // After logout the adapter keeps only the non-selfie positions.
        assertEquals(grid.getNumColumns(), grid.getAdapter().getCount());
        // The menu is emptied later on the main looper, so the test waits for it instead of
        // asserting at once.
        TestBackend.idleUntil(() -> shadowOf(profile).getOptionsMenu().size() == 0);
    }

    /** Logged out, the login button opens login, which comes back here; no selfie yet. */
    @Test
    public void loginFromProfile() throws Exception {
        // The account exists, but no token is stored, so the profile opens logged out.
        TestBackend.signUp("prof_new");
        // The controller is kept so the profile can be paused and resumed around the login, as
        // when login covers it.
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class).setup();
        UserProfileActivity profile = controller.get();
        assertTrue(profile.findViewById(R.id.buttonLogin).isShown());

        profile.findViewById(R.id.buttonLogin).performClick();
        // The login activity is started with the exact intent the button sent.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        controller.pause();
        final LoginFragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.editTextEmail)).setText("prof_new@mail.test");
        ((TextView) login.findViewById(R.id.editTextPassword)).setText("secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        // The login finishes only after the server answers, hence the wait.
        TestBackend.idleUntil(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Resuming makes the profile reload with the new token and find no selfies.
        controller.resume();
        final View noSelfie = profile.findViewById(R.id.noSelfieTextView);
        TestBackend.idleUntil(() -> noSelfie.isShown());
        assertEquals("No selfie yet", ((TextView) noSelfie).getText().toString());
        // The username comes from the account that just logged in.
        assertEquals("prof_new", text(profile, R.id.usernameTextView));
        assertFalse(profile.findViewById(R.id.buttonLogin).isShown());
    }

    /** Another user's profile as the feed's info panel opens it: no drawer, no menu, Up closes. */
    @Test
    public void otherUsersProfile() throws Exception {
        JSONObject author = TestBackend.signUp("prof_author");
        Selfie selfie = TestBackend.postSelfie(app, author, "{\"selfie_type\":\"selfie\"}", 2);
        // The reader is logged in while the author's profile is viewed.
        TestBackend.logIn(app, TestBackend.signUp("prof_reader"));

        // The "user" extra holds the author taken from the posted selfie and switches the activity
        // to another user's profile.
        Intent intent = new Intent(app, UserProfileActivity.class).putExtra("user", selfie.getUser());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        final GridView grid = (GridView) profile.findViewById(R.id.selfiesGridView);
        // The author has exactly one selfie.
        TestBackend.idleUntil(() -> grid.getChildCount() == grid.getNumColumns() + 1);
        assertEquals("prof_author", text(profile, R.id.usernameTextView));
        // There is no drawer layout in this mode.
        assertNull(profile.findViewById(R.id.drawer_root));
        assertEquals(0, shadowOf(profile).getOptionsMenu().size());

        // Up arrives as android.R.id.home and finishes the activity.
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.isFinishing());
    }

    /** The picture shows even when the selfie grid reloads while the picture loads. */
    @Test
    public void pictureLoadsWhileGridReloads() throws Exception {
        JSONObject me = TestBackend.signUp("prof_pic");
        // The frame URLs are reused below as a profile picture URL; each frame is an 8-pixel JPEG.
        List<String> frames = TestBackend.postSelfie(app, me, "{\"selfie_type\":\"selfie\"}", 2).getUrls().getUrls();
        // An 8x8 JPEG, so showsPhoto can tell it from the placeholder by its width.
        File picture = File.createTempFile("picture", ".jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final String[] answer = new String[1];
        // Uploads the picture with an empty Profile through the app's edit request; answer holds
        // either the response or the error text, so the wait ends either way.
        VolleySingleton.getInstance(app).getRequestQueue().add(new SelfieUserEditRequest(
                "https://api.example/profile?access_token=" + me.getString("access_token"), new Profile(), picture,
                response -> answer[0] = response, error -> answer[0] = error.toString()));
        // Only completion is awaited; the answer's content is not checked.
        TestBackend.idleUntil(() -> answer[0] != null);
        TestBackend.logIn(app, me);

        final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        final GridView grid = (GridView) profile.findViewById(R.id.selfiesGridView);
        TestBackend.idleUntil(() -> grid.getChildCount() == grid.getNumColumns() + 1);
        final ImageView pictureView = (ImageView) profile.findViewById(R.id.profile_picture);
        // The uploaded picture shows first.
        TestBackend.idleUntil(() -> showsPhoto(pictureView));
        // a new picture, and the grid reloaded before it arrives, as loadSelfies' answer does
        profile.showProfileInfos(frames.get(1), "prof_pic", me.getInt("id"));
        // An empty adapter stands for a grid reload that lands before the new picture does.
        grid.setAdapter(new ProfileGridViewAdapter(profile, new ArrayList<Selfie>()));
        // The view must still end up showing a photo.
        TestBackend.idleUntil(() -> showsPhoto(pictureView));
    }

    /** Whether the view shows one of the test's 8-pixel photos, not the placeholder or nothing. */
    static boolean showsPhoto(ImageView view) {
        // Any drawable that is not a BitmapDrawable, or no drawable at all, counts as no photo.
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        // Width 8 holds only for the test's own images.
        return bitmap != null && bitmap.getWidth() == 8;
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
