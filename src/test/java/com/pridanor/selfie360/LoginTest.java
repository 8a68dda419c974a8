/*
 * Drives LoginFragmentActivity under Robolectric through login, logout, skip, the two-step sign-up
 * and the Facebook button, making accounts and HTTP checks through TestBackend. Each helper acts
 * on the one activity built by launch and then runs the main looper's queued work, so a test must
 * call launch before typing or clicking. Server answers arrive later, so checks on them poll with
 * TestBackend.idleUntil rather than a single idle. Names get a nanoTime suffix so that accounts
 * already on the server don't collide with a new one.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.analytics.tracking.android.EasyTracker;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.pridanor.selfie360.view.main.gallery.ImageDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Log in and out, skip, sign up and the Facebook button, from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by launch and read by every helper below; it holds only the latest screen the test
     * built.
     */
    private LoginFragmentActivity activity;

    private void launch(Intent intent) {
        // TestBackend.get runs before the build, so whatever it prepares exists by the time the
        // screen's creation code runs.
        TestBackend.get();
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views can be found at once.
        activity = Robolectric.buildActivity(LoginFragmentActivity.class, intent).setup().get();
    }

    /**
     * The cast covers both edit fields and buttons, since both are TextView subclasses.
     */
    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void type(int id, String text) {
        view(id).setText(text);
        // Idling here lets work posted by the field's listeners run before the next assertion.
        idle();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not wait for network
        // answers, which is why later checks poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String token() {
        // Null when no token is stored, which the logged-out assertions rely on.
        return PreferencesUtils.getStringPreference(activity, PreferencesUtils.PreferencesEnum.ACCESS_TOKEN);
    }

    private void assertFeedOpened() {
        // The screen finishes when it moves on, so the wait ends there and the started activity
        // can then be read.
        TestBackend.idleUntil(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String unique(String prefix) {
        // For example, unique("a2") gives a2 followed by the nanosecond counter, so each run makes
        // a fresh name.
        return prefix + System.nanoTime();
    }

    /** Waits for the server's answer to show as this error on the field. */
    private void waitError(int field, String error) {
        // Matching the exact text keeps an earlier, different error on the field from ending the
        // wait.
        TestBackend.idleUntil(() -> view(field).getError() != null && error.equals(view(field).getError().toString()));
    }

    @Test
    public void logInOpensFeedAndWrongPasswordShowsError() throws Exception {
        String name = unique("a2");
        // The account made here later logs in with secret1, so the wrong password below must fail
        // only on that count.
        TestBackend.signUp(name);
        launch(null);
        type(R.id.editTextEmail, name + "@mail.test");
        type(R.id.editTextPassword, "wrong12");
        click(R.id.buttonLogin);
        // The wrong-password answer comes from the server, so the test polls until an error
        // appears, and it lands on the email field.
        TestBackend.idleUntil(() -> view(R.id.editTextEmail).getError() != null);
        assertEquals("Wrong email or password", view(R.id.editTextEmail).getError().toString());
        assertEquals("Log in", view(R.id.buttonLogin).getText().toString());
        // A failed login must leave no token stored.
        assertNull(token());

        type(R.id.editTextPassword, "secret1");
        click(R.id.buttonLogin);
        assertFeedOpened();
        // call answers with the status code and a space before the body, so a "200 " prefix shows
        // the stored token is accepted.
        assertTrue(TestBackend.call("GET", "/profile?access_token=" + token(), null).startsWith("200 "));
    }

    @Test
    public void logInForCallerReturnsOk() throws Exception {
        String name = unique("a2r");
        TestBackend.signUp(name);
        // With OpenFeedAfterConnect false, the screen reports RESULT_OK to its caller and starts
        // no activity.
        launch(new Intent(RuntimeEnvironment.getApplication(), LoginFragmentActivity.class)
                .putExtra("OpenFeedAfterConnect", false));
        type(R.id.editTextEmail, name + "@mail.test");
        type(R.id.editTextPassword, "secret1");
        click(R.id.buttonLogin);
        TestBackend.idleUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logOutForgetsToken() throws Exception {
        JSONObject profile = TestBackend.signUp(unique("a3"));
        // Storing the session before launch makes the screen start logged in, so the button reads
        // Log out.
        TestBackend.logIn(RuntimeEnvironment.getApplication(), profile);
        launch(null);
        assertEquals("Log out", view(R.id.buttonLogin).getText().toString());
        click(R.id.buttonLogin);
        // Checked straight after the click, so logging out must not wait on any server answer.
        assertNull(token());
        assertEquals("Log in", view(R.id.buttonLogin).getText().toString());
    }

    @Test
    public void skipOpensFeedLoggedOut() {
        launch(null);
        click(R.id.buttonSkip);
        assertFeedOpened();
        assertNull(token());
    }

    /** Signs up from the launcher to step 2 with the given free username. */
    private void toStepTwo(String name) {
        launch(null);
        click(R.id.buttonSignUp);
        type(R.id.editTextUsername, name);
        // Next turns on only once the server reports the name free, so the wait covers that round
        // trip.
        TestBackend.idleUntil(() -> view(R.id.buttonNext).isEnabled());
        click(R.id.buttonNext);
        // Step one is gone once its username field no longer exists.
        TestBackend.idleUntil(() -> activity.findViewById(R.id.editTextUsername) == null);
    }

    @Test
    public void pickUsernameRulesAndAvailability() throws Exception {
        String taken = unique("a5t");
        TestBackend.signUp(taken);
        launch(null);
        click(R.id.buttonSignUp);

        // Empty input and a space are rejected locally and checked after one idle; the taken name
        // needs the server's answer, so it is waited for.
        type(R.id.editTextUsername, "");
        assertEquals("Enter a username", view(R.id.editTextUsername).getError().toString());
        type(R.id.editTextUsername, "john doe");
        assertEquals("Use only letters, digits, - _ and .", view(R.id.editTextUsername).getError().toString());
        assertFalse(view(R.id.buttonNext).isEnabled());
        type(R.id.editTextUsername, taken);
        waitError(R.id.editTextUsername, "This username is already used");
        assertFalse(view(R.id.buttonNext).isEnabled());
        // Fifty x's follow a prefix that already holds a dot, an underscore and a hyphen, so the
        // text exceeds 50 characters and uses every allowed sign.
        String longName = unique("a5.x_-") + new String(new char[50]).replace('\0', 'x');
        type(R.id.editTextUsername, longName);
        // The field keeps only the first 50 characters, and that cut name is then found free.
        assertEquals(longName.substring(0, 50), view(R.id.editTextUsername).getText().toString());
        TestBackend.idleUntil(() -> view(R.id.buttonNext).isEnabled());
        assertNull(view(R.id.editTextUsername).getError());
        click(R.id.buttonNext);
        TestBackend.idleUntil(() -> activity.findViewById(R.id.editTextUsername) == null);
        assertTrue(view(R.id.editTextEmail).isShown() && view(R.id.editTextPassword).isShown());
    }

    @Test
    public void signUpCreatesAccountAndLogsIn() throws Exception {
        String taken = unique("a6t");
        TestBackend.signUp(taken);
        String name = unique("a6");
        toStepTwo(name);

        // A malformed address fails at once; a used one needs the server, so waitError polls for
        // it.
        type(R.id.editTextEmail, "nope");
        assertEquals("This email is not valid", view(R.id.editTextEmail).getError().toString());
        type(R.id.editTextEmail, taken + "@mail.test");
        waitError(R.id.editTextEmail, "This email is already used");
        type(R.id.editTextEmail, name + "@mail.test");
        TestBackend.idleUntil(() -> view(R.id.buttonSignUp).isEnabled());
        assertNull(view(R.id.editTextEmail).getError());
        type(R.id.editTextPassword, "abc12");
        click(R.id.buttonSignUp);
        // Five characters fail the six-character rule on click, and the empty list from /profiles
        // shows no account was made.
        assertEquals("At least 6 characters", view(R.id.editTextPassword).getError().toString());
        assertEquals("200 []", TestBackend.call("GET", "/profiles?username=" + name, null));

        type(R.id.editTextPassword, "abc123");
        click(R.id.buttonSignUp);
        assertFeedOpened();
        // substring(4) drops the "200 " status prefix before the body is parsed.
        JSONObject own = new JSONObject(TestBackend.call("GET", "/profile?access_token=" + token(), null).substring(4));
        assertEquals(name, own.getString("username"));
        assertEquals(name + "@mail.test", own.getString("email"));
    }

    /** Back, as the platform's onBackPressed does it (Robolectric's only finishes). */
    private void back() {
        // popBackStackImmediate returns true only if an entry was popped, so the assertion also
        // proves a step was on the back stack.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
    }

    /** Leaves each step while its availability check is on the way: the taken answer must not crash it. */
    @Test
    public void leavingStepWhileCheckingIsSafe() throws Exception {
        String taken = unique("a5l");
        TestBackend.signUp(taken);
        // Copy-on-write lets the polling stream read while finished requests are appended.
        List<String> done = new CopyOnWriteArrayList<String>();
        RequestQueue.RequestFinishedListener<Object> listener = request -> done.add(request.getUrl());
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // The queue comes from a singleton, so the listener sees the screen's availability
        // requests.
        queue.addRequestFinishedListener(listener);
        toStepTwo(unique("a6l"));
        // With no idle after setText, the email check is still outstanding when the step is left.
        view(R.id.editTextEmail).setText(taken + "@mail.test");
        back();
        // The @ appears as %40 in the request URL, so the match uses that form.
        TestBackend.idleUntil(() -> done.stream().anyMatch(url -> url.endsWith("email=" + taken + "%40mail.test")));
        view(R.id.editTextUsername).setText(taken);
        back();
        TestBackend.idleUntil(() -> done.stream().anyMatch(url -> url.endsWith("username=" + taken)));
        // Removed before the test ends, because the singleton's queue outlives this activity.
        queue.removeRequestFinishedListener(listener);
        // Reaching the launcher with Sign up shown means both late answers were handled without a
        // crash.
        assertTrue(view(R.id.buttonSignUp).isShown());
    }

    @Test
    public void networkErrorBlocksNext() {
        launch(null);
        click(R.id.buttonSignUp);
        // Port 1 on the loopback address, where the requests are expected to fail to connect; the
        // finally block resets the address so later tests reach the usual server.
        TestBackend.server("http://127.0.0.1:1");
        try {
            type(R.id.editTextUsername, unique("a5n"));
            waitError(R.id.editTextUsername, "Network error, try again");
        } finally {
            TestBackend.server(null);
        }
        // A failed check leaves Next disabled.
        assertFalse(view(R.id.buttonNext).isEnabled());
    }

    @Test
    public void facebookPressIsTrackedWithoutSession() {
        launch(null);
        List<Map<String, String>> events = EasyTracker.getInstance(activity).getSentEvents();
        // Events sent while the screen started are counted first, so only the press's own event is
        // checked.
        int before = events.size();
        click(R.id.authButton);
        assertEquals(before + 1, events.size());
        assertEquals("facebook_login_button", events.get(before).get("&el"));
        // &el and &ev are the label and value keys in the sent event's map.
        assertEquals("-1", events.get(before).get("&ev"));
        // A press with no session connects neither account and leaves the screen open.
        assertFalse(LoginHelper.isConnectedWithFacebook(activity) || LoginHelper.isConnectedWithSelfie(activity));
        assertFalse(activity.isFinishing());
    }
}
