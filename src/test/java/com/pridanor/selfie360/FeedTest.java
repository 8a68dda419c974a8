/*
 * Exercises the feed screen, ImageDetailActivity, against TestBackend. The tests cover posting
 * selfies, opening on the editors' picks or the latest list, paging, pull to refresh, likes, admin
 * moderation, and going to the author's profile or the viewer. The geocoder is replaced by
 * DeviceGeocoder, whose static answer a test sets before opening the feed. Each test gets a new
 * Volley queue in realSpinner, and online restores the server address afterwards, so an offline or
 * hanging server set in one test does not reach the next. Helpers send touches, draw frames so
 * pager scrolls advance, and read the queue's pending requests to wait until given URLs have
 * settled.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pridanor.selfie360.model.Selfie;
import com.pridanor.selfie360.model.User;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.SelfieViewerActivity;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;
import com.pridanor.selfie360.view.main.gallery.ImageDetailActivity;
import com.pridanor.selfie360.view.main.profile.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The feed against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedTest.DeviceGeocoder.class)
public class FeedTest {
    /**
     * Set before each test and cleared after it, so other test classes keep Robolectric's default.
     */
    private static final String SPINNER = "robolectric.useRealSpinnerSelection";
    /**
     * Static, so it keeps counting across tests and separates names made within one clock tick.
     */
    private static int count;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openOn, so a test opened that way can recreate its activity.
     */
    private ActivityController<ImageDetailActivity> controller;

    /** The device's geocoder: one answer for every lookup. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so a test sets it before the feed looks up a place. Nothing here resets it, so
         * later tests see the last value set.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present on every call.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Gives the same list for any coordinates and ignores max.
            return addresses;
        }
    }

    /** The spinner tells its selection once laid out, as on a device, not at once as well. */
    @Before
    public void realSpinner() {
        System.setProperty(SPINNER, "true");
        // A new queue: an earlier test's requests, whose answers went to that test's main looper,
        // never end, and a request of this test for the same URL would wait behind them.
        VolleySingleton.getInstance(app).getRequestQueue().stop();
        // Clearing the singleton's static field makes the next getInstance build a new queue,
        // after the old one has been stopped.
        ReflectionHelpers.setStaticField(VolleySingleton.class, "instance", null);
    }

    @After
    public void fakeSpinner() {
        System.clearProperty(SPINNER);
    }

    @After
    public void online() {
        // Restores the default server after tests that pointed the app at a hanging or unreachable
        // address.
        TestBackend.server(null);
    }

    private static String unique(String name) {
        // The modulo keeps at most eight digits of nanoTime, and the counter tells apart calls in
        // the same tick. For example, "b1u" with nanoTime 123456789012 and count 0 gives "b1u" +
        // 56789012 + 0, that is b1u567890120.
        return name + System.nanoTime() % 100000000 + count++;
    }

    private Selfie post(JSONObject owner, String json, int frames) throws Exception {
        return TestBackend.postSelfie(app, owner, json, frames);
    }

    /** Opens the feed and waits for its first list. */
    private static ImageDetailActivity open(Intent intent) {
        ImageDetailActivity feed = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        // The first list has come once the pager has a page or the empty-feed text shows.
        TestBackend.idleUntil(() -> pager(feed).getAdapter().getCount() > 0 || shown(feed, R.id.noSelfieTextView));
        return feed;
    }

    private static ViewPager pager(ImageDetailActivity feed) {
        return (ViewPager) feed.findViewById(R.id.pager);
    }

    private static boolean shown(ImageDetailActivity feed, int id) {
        return feed.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The view of the page on screen. */
    private static View page(ImageDetailActivity feed) {
        List<Fragment> fragments = feed.getSupportFragmentManager().getFragments();
        // getFragments may return null in this support library, hence the empty-list fallback. The
        // pager keeps neighbouring pages' fragments resumed too, so the user-visible hint singles
        // out the one on screen.
        for (Fragment f : fragments != null ? fragments : Collections.<Fragment>emptyList()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null && f.isResumed()) {
                return f.getView();
            }
        }
        // null while no page is shown yet, which is why onPage and openOn check for it.
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void skipOpensPicksThenLatestIsRemembered() throws Exception {
        String description = unique("latest");
        post(TestBackend.signUp(unique("b1u")), "{\"selfie_type\":\"360\",\"description\":\"" + description + "\"}", 1);
        LoginFragmentActivity login = Robolectric.buildActivity(LoginFragmentActivity.class).setup().get();
        // Skip on the login screen starts the feed. The same intent is used for both opens below.
        login.findViewById(R.id.buttonSkip).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        ImageDetailActivity feed = open(intent);
        // A logged-out user gets two lists and starts on the picks (index 0).
        assertEquals(0, feed.getActionBar().getSelectedNavigationIndex());
        assertEquals(2, feed.getActionBar().getNavigationItemCount());

        // Choosing latest (index 1) shows the selfie just posted.
        feed.getActionBar().setSelectedNavigationItem(1);
        TestBackend.idleUntil(() -> onPage(feed, description));

        // The second open starts on latest, so the choice was stored.
        ImageDetailActivity again = open(intent);
        assertEquals(1, again.getActionBar().getSelectedNavigationIndex());
        assertEquals(description, text(page(again), R.id.descriptionTextView));
    }

    /** Posts a selfie and opens the feed on latest, where that selfie is the first page. */
    private ImageDetailActivity openOn(JSONObject owner, String description, String fields, int frames) throws Exception {
        // fields is raw JSON placed after the description, so it must begin with a quoted key and
        // carry no trailing comma.
        post(owner, "{\"description\":\"" + description + "\"," + fields + "}", frames);
        // Stores latest (item 1) as the last list chosen, so the feed opens on it.
        PreferencesUtils.setIntPreference(app, PreferencesUtils.PreferencesEnum.FEED_LAST_NAVIGATION_ITEM, 1);
        // Marks the drawer as shown so it does not cover the page on this launch.
        PreferencesUtils.setBooleanPreference(app, PreferencesUtils.PreferencesEnum.DRAWER_OPENED_ONCE, true);
        // The controller is kept so likeUnlikeAndDoubleTapReachTheServer can recreate the
        // activity.
        controller = Robolectric.buildActivity(ImageDetailActivity.class).setup();
        ImageDetailActivity feed = controller.get();
        // The selfie just posted is the newest, so it is the first page of latest.
        TestBackend.idleUntil(() -> page(feed) != null && text(page(feed), R.id.descriptionTextView).equals(description));
        return feed;
    }

    private static void touch(View view, int action, long time, float y) {
        // x stays at the view's middle so only y changes; down time 0 and meta state 0 for every
        // event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, view.getWidth() / 2f, y, 0));
    }

    /** A finger moving vertically over the view, from y to y + distance. */
    private static void swipe(View view, float y, float distance) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, y);
        // Five moves of a fifth of the distance, 10 ms apart, then the up 10 ms after the last.
        // For y 400 and distance -300 the moves pass 340, 280, 220, 160 and 100, and the gesture
        // lasts 60 ms.
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, t + 10 * i, y + distance * i / 5);
        }
        touch(view, MotionEvent.ACTION_UP, t + 60, y + distance);
    }

    /** Lets a second pass, drawing the screen as it goes (scrolls advance when drawn). */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Ten rounds of 100 ms on the main looper, each followed by drawing the whole window into
        // a bitmap of its size: one second in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Pulls the first page down to refresh. */
    private static void pull(ImageDetailActivity feed) throws Exception {
        // Drags from y 100 down 300 pixels over the first page.
        swipe(feed.getWindow().getDecorView(), 100, 300);
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) feed.findViewById(R.id.swipe_container);
        // The spinner starts as soon as the gesture ends.
        assertTrue(swipeLayout.isRefreshing());
        // The widget tells its listener when its spinner animation ends, which Robolectric never draws.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private to SwipeRefreshLayout, so it is read by reflection and tied to that
        // field name.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeLayout)).onRefresh();
    }

    /** The requests sent and not yet answered (the filter cancels none). */
    private static Set<Request<?>> requests(RequestQueue queue) {
        Set<Request<?>> requests = new HashSet<Request<?>>();
        // cancelAll runs the filter on every request the queue holds. add returns true for a new
        // request, so the filter returns false and nothing is cancelled.
        queue.cancelAll(request -> !requests.add(request));
        return requests;
    }

    /**
     * Starts a pull or the next page while the server hangs, chooses the editors' picks, waits for
     * their count, then lets the stand-in's answer to the path arrive late.
     */
    private static void chooseFeedWhileSlow(ImageDetailActivity feed, boolean pull, String path, int picks) throws Exception {
        // Port 0 lets the system pick a free port. The socket takes the connection but sends
        // nothing until the end, so the request hangs.
        try (ServerSocket slow = new ServerSocket(0)) {
            TestBackend.server("http://127.0.0.1:" + slow.getLocalPort());
            if (pull) {
                pull(feed);
            } else {
                // Page 15 of 20 starts loading the next page, as the paging test shows.
                pager(feed).setCurrentItem(15);
            }
            try (Socket hung = slow.accept()) {
                // Once the hung connection is taken, the address is reset so the picks request
                // that follows reaches TestBackend.
                TestBackend.server(null);
                frames(feed);
                feed.getActionBar().setSelectedNavigationItem(0);
                // The pager must show exactly the picks before the hung answer arrives.
                TestBackend.idleUntil(() -> pager(feed).getAdapter().getCount() == picks);
                // Fetches the real answer for the path now and strips its status prefix, to send
                // it late as the hung request's body.
                byte[] body = TestBackend.call("GET", path, null).substring(4).getBytes("UTF-8");
                // Content-Length is the byte length of the UTF-8 body, so Volley reads the whole
                // answer.
                hung.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes("UTF-8"));
                hung.getOutputStream().write(body);
                // For "/selfies?offset=20&limit=20" this waits on "offset=20&limit=20", so the
                // late answer has been handled before the caller checks the pager.
                settled(path.substring(path.indexOf("offset")));
            }
        }
    }

    /** Waits until no request whose URL holds the text is in flight. */
    private static void settled(String url) {
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // The set is rebuilt on every poll, and building it cancels nothing.
        TestBackend.idleUntil(() -> requests(queue).stream().noneMatch(request -> request.getUrl().contains(url)));
    }

    private static boolean onPage(ImageDetailActivity feed, String description) {
        return page(feed) != null && text(page(feed), R.id.descriptionTextView).equals(description);
    }

    @Test
    public void pagingLoadsNextPageAndPullRefreshesFromStart() throws Exception {
        JSONObject owner = TestBackend.signUp(unique("b2u"));
        String tag = unique("p");
        // 25 older selfies plus new0 make 26, so a first page of 20 leaves 6 for the next.
        for (int i = 0; i < 25; i++) {
            post(owner, "{\"selfie_type\":\"360\",\"description\":\"" + tag + i + "\"}", 1);
        }
        ImageDetailActivity feed = openOn(owner, tag + "new0", "\"selfie_type\":\"360\"", 1);
        ViewPager pager = pager(feed);
        // The feed loads 20 selfies at a time.
        assertEquals(20, pager.getAdapter().getCount());

        // Swiping up 300 pixels turns to the next page; the pager moves vertically.
        swipe(feed.getWindow().getDecorView(), 400, -300);
        frames(feed);
        assertEquals(1, pager.getCurrentItem());
        // Newest first: page 0 is new0 and page 1 is tag24.
        assertTrue(onPage(feed, tag + 24));

        // Page k holds tag(25-k), so page 20, loaded with the second batch, is tag5.
        pager.setCurrentItem(15);
        TestBackend.idleUntil(() -> pager.getAdapter().getCount() > 20);
        pager.setCurrentItem(20);
        assertTrue(onPage(feed, tag + 5));

        // A pull reloads from offset 0: new1 comes first and the count drops back to 20.
        post(owner, "{\"selfie_type\":\"360\",\"description\":\"" + tag + "new1\"}", 1);
        pager.setCurrentItem(0);
        pull(feed);
        TestBackend.idleUntil(() -> onPage(feed, tag + "new1"));
        assertEquals(20, pager.getAdapter().getCount());
        // A pull while the next page loads reloads from the start, and the spinner stops.
        pager.setCurrentItem(15);
        pager.setCurrentItem(0);
        pull(feed);
        TestBackend.idleUntil(() -> !((SwipeRefreshLayout) feed.findViewById(R.id.swipe_container)).isRefreshing());
        // The next-page request started at page 15 must end without adding pages.
        settled("offset=20");
        assertEquals(20, pager.getAdapter().getCount());
        pager.setCurrentItem(15);
        TestBackend.idleUntil(() -> pager.getAdapter().getCount() > 20);
        // new1 now leads, so every selfie moves down one and tag5 is at 21.
        pager.setCurrentItem(21);
        assertTrue(onPage(feed, tag + 5));

        // Another feed chosen while the next page is slow to come shows that feed alone.
        int picks = new JSONArray(TestBackend.call("GET", "/selfies/editors-picks?offset=0&limit=20", null).substring(4)).length();
        pager.setCurrentItem(0);
        pull(feed);
        // A fresh pull puts the feed back at 20 pages before the slow cases.
        TestBackend.idleUntil(() -> pager.getAdapter().getCount() == 20);
        // The late next page must not be added to the picks.
        chooseFeedWhileSlow(feed, false, "/selfies?offset=20&limit=20", picks);
        assertEquals(picks, pager.getAdapter().getCount());
        feed.getActionBar().setSelectedNavigationItem(1);
        TestBackend.idleUntil(() -> onPage(feed, tag + "new1"));
        // and so does one chosen while a pull is slow to come
        chooseFeedWhileSlow(feed, true, "/selfies?offset=0&limit=20", picks);
        assertEquals(picks, pager.getAdapter().getCount());
        feed.getActionBar().setSelectedNavigationItem(1);
        TestBackend.idleUntil(() -> onPage(feed, tag + "new1"));

        // Offline, a refresh empties the feed and stops the spinner.
        TestBackend.server("http://127.0.0.1:1");
        pager.setCurrentItem(0);
        pull(feed);
        // The feed empties and the spinner stops once the failed pull is handled.
        TestBackend.idleUntil(() -> pager.getAdapter().getCount() == 0);
        assertFalse(((SwipeRefreshLayout) feed.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void pageShowsFramesAuthorTimeLikesAndPlace() throws Exception {
        Address address = new Address(Locale.US);
        // Every lookup now answers Lyon, France, whatever the selfie's coordinates.
        address.setLocality("Lyon");
        address.setCountryName("France");
        DeviceGeocoder.addresses = Collections.singletonList(address);
        String username = unique("b3u");
        String description = unique("frames");
        // A selfie-type post with 4 frames, speed 5 and coordinates, so the page shows the
        // animation and the place.
        ImageDetailActivity feed = openOn(TestBackend.signUp(username), description,
                "\"selfie_type\":\"selfie\",\"speed\":5,\"latitude\":45.76,\"longitude\":4.83", 4);
        View page = page(feed);
        // The animation and the place arrive separately, so both are awaited.
        TestBackend.idleUntil(() -> ((ImageView) page.findViewById(R.id.imageView)).getDrawable() instanceof AnimationDrawable
                && !text(page, R.id.locationTextView).isEmpty());

        AnimationDrawable animation = (AnimationDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable();
        // 0, 1, 2, 3, then back through 2 and 1
        assertEquals(6, animation.getNumberOfFrames());
        // Each frame lasts 200 ms for this post.
        assertEquals(200, animation.getDuration(0));
        assertTrue(animation.isRunning());
        assertEquals(username, text(page, R.id.usernameTextView));
        // The time is shown relative to now.
        assertTrue(text(page, R.id.timeTextView).endsWith("ago"));
        assertEquals("0", text(page, R.id.numberLikesTextView));
        assertEquals("Lyon, France", text(page, R.id.locationTextView));
    }

    @Test
    public void likeUnlikeAndDoubleTapReachTheServer() throws Exception {
        JSONObject liker = TestBackend.signUp(unique("b4l"));
        JSONObject owner = TestBackend.signUp(unique("b4o"));
        TestBackend.logIn(app, liker);
        ImageDetailActivity feed = openOn(owner, unique("like"), "\"selfie_type\":\"360\"", 1);
        View page = page(feed);
        // Lists the owner's selfies; a like shows up as the liker's id in the likes array.
        String likes = "/selfies?user_id=" + owner.getInt("id");
        String mine = "\"likes\":[" + liker.getInt("id") + "]";

        page.findViewById(R.id.likeButton).performClick();
        // The count changes at once, before the server answers.
        assertEquals("1", text(page, R.id.numberLikesTextView));
        TestBackend.idleUntil(() -> TestBackend.call("GET", likes, null).contains(mine));
        page.findViewById(R.id.likeButton).performClick();
        assertEquals("0", text(page, R.id.numberLikesTextView));
        TestBackend.idleUntil(() -> TestBackend.call("GET", likes, null).contains("\"likes\":[]"));

        View image = page.findViewById(R.id.imageView);
        for (int i = 0; i < 2; i++) {
            // Two taps whose downs are 150 ms apart, each 50 ms long, make a double tap. Doing it
            // twice shows a double tap only likes: the count stays 1.
            long t = SystemClock.uptimeMillis();
            touch(image, MotionEvent.ACTION_DOWN, t, 100);
            touch(image, MotionEvent.ACTION_UP, t + 50, 100);
            touch(image, MotionEvent.ACTION_DOWN, t + 150, 100);
            touch(image, MotionEvent.ACTION_UP, t + 200, 100);
            assertEquals("1", text(page, R.id.numberLikesTextView));
            TestBackend.idleUntil(() -> TestBackend.call("GET", likes, null).contains(mine));
        }

        // Offline, an unlike fails and the page shows the like again.
        TestBackend.server("http://127.0.0.1:1");
        page.findViewById(R.id.likeButton).performClick();
        assertEquals("0", text(page, R.id.numberLikesTextView));
        // When the unlike fails, the count goes back to 1 and the button is selected again.
        TestBackend.idleUntil(() -> text(page, R.id.numberLikesTextView).equals("1"));
        assertTrue(page.findViewById(R.id.likeButton).isSelected());

        // Turned while offline, the feed loads no list but keeps its page, where a like still works.
        controller.recreate();
        // The new activity's first-list request fails, and the test waits for it to end.
        frames(controller.get());
        settled("offset=0");
        // With the server back, the like from the kept page must reach /likes and finish.
        TestBackend.server(null);
        page(controller.get()).findViewById(R.id.likeButton).performClick();
        settled("/likes");
    }

    @Test
    public void hiddenBarsReadHidden() {
        TestBackend.get();
        ImageDetailActivity feed = open(null);
        // The bars move with animations, so frames runs before each read.
        feed.showBars(false);
        frames(feed);
        assertFalse(feed.areBarsVisible());
        feed.showBars(true);
        frames(feed);
        assertTrue(feed.areBarsVisible());
    }

    @Test
    public void likeLoggedOutAsksToLogIn() throws Exception {
        ImageDetailActivity feed = openOn(TestBackend.signUp(unique("b4p")), unique("prompt"), "\"selfie_type\":\"360\"", 1);
        View page = page(feed);
        page.findViewById(R.id.likeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Logged out, a like opens this prompt and the count stays at 0.
        assertEquals("Log in to like selfies.", shadowOf(dialog).getMessage().toString());
        assertEquals("0", text(page, R.id.numberLikesTextView));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(feed).getNextStartedActivity();
        assertEquals(LoginFragmentActivity.class.getName(), login.getComponent().getClassName());
        // The default of true makes a missing OpenFeedAfterConnect extra fail the check.
        assertFalse(login.getBooleanExtra("OpenFeedAfterConnect", true));
    }

    @Test
    public void adminThumbsPickAndReject() throws Exception {
        JSONObject owner = TestBackend.signUp(unique("b5u"));
        String down = unique("down");
        String up = unique("up");
        post(owner, "{\"selfie_type\":\"360\",\"description\":\"" + down + "\"}", 1);
        post(owner, "{\"selfie_type\":\"360\",\"description\":\"" + up + "\"}", 1);
        // An account named admin gets a third list, awaited below.
        TestBackend.logIn(app, TestBackend.signUp("admin"));
        RequestQueue queue = VolleySingleton.getInstance(app).getRequestQueue();
        // Requests pending before the feed opens. The wait below ends once all later ones have
        // finished.
        Set<Request<?>> before = requests(queue);
        ImageDetailActivity feed = open(null);
        TestBackend.idleUntil(() -> feed.getActionBar().getNavigationItemCount() == 3);
        // The admin list, once attached, reloads the picks: let that end before choosing.
        shadowOf(Looper.getMainLooper()).idle();
        TestBackend.idleUntil(() -> before.containsAll(requests(queue)));
        // Neither selfie is picked yet, so the picks list shows its empty text.
        assertTrue(shown(feed, R.id.noSelfieTextView));

        // Item 2 is the admin list, where up, the newest, comes first.
        feed.getActionBar().setSelectedNavigationItem(2);
        TestBackend.idleUntil(() -> onPage(feed, up));
        assertTrue(page(feed).findViewById(R.id.adminBar).isShown());
        page(feed).findViewById(R.id.imageButtonThumbUp).performClick();
        // A thumb up removes the page at once, bringing down onto the screen before the server
        // answers.
        assertTrue(onPage(feed, down));
        TestBackend.idleUntil(() -> "Picked".equals(ShadowToast.getTextOfLatestToast()));
        page(feed).findViewById(R.id.imageButtonThumbDown).performClick();
        TestBackend.idleUntil(() -> "Rejected".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected selfie is gone from the server's list.
        assertFalse(TestBackend.call("GET", "/selfies", null).contains(down));

        feed.getActionBar().setSelectedNavigationItem(0);
        // The picked selfie now heads the picks.
        TestBackend.idleUntil(() -> onPage(feed, up));
        assertFalse(shown(feed, R.id.noSelfieTextView));
    }

    @Test
    public void infoPanelOpensAuthorAndShareOpensViewer() throws Exception {
        String username = unique("b6u");
        ImageDetailActivity feed = openOn(TestBackend.signUp(username), unique("share"), "\"selfie_type\":\"360\"", 1);
        // Tapping the info panel opens the author's profile, with the User passed as a
        // serializable extra.
        page(feed).findViewById(R.id.selfieInfosLayout).performClick();
        Intent profile = shadowOf(feed).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(username, ((User) profile.getSerializableExtra("user")).getUsername());

        // Share opens the viewer on the selfie of the page on screen.
        shadowOf(feed).clickMenuItem(R.id.action_share);
        Intent viewer = shadowOf(feed).getNextStartedActivity();
        assertEquals(SelfieViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(text(page(feed), R.id.descriptionTextView), ((Selfie) viewer.getSerializableExtra("selfie")).getDescription());
    }
}
