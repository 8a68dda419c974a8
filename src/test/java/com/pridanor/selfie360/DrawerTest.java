/*
 * Drives the feed screen's navigation drawer under Robolectric. The tests check that the drawer
 * opens by itself on the first launch only, and that its entries start the capture, invite,
 * profile and home screens. They also check that the invite screen hands a filled-in text to the
 * SMS app and that the settings screen shows its title. Started screens are never launched: each
 * intent is read back from the activity's shadow, and a real activity is built from it when
 * needed. FeedTest.frames advances the main looper and draws the window, so the drawer's slide has
 * ended before its state is read.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.CaptureModeSelectActivity;
import com.pridanor.selfie360.view.InviteFriendsActivity;
import com.pridanor.selfie360.view.main.SettingsActivity;
import com.pridanor.selfie360.view.main.gallery.ImageDetailActivity;
import com.pridanor.selfie360.view.main.profile.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer, inviting friends and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Reads the DrawerLayout's own state on the start edge. The first test checks it together with
     * the activity's isDrawerVisible, so both must agree.
     */
    private static boolean drawerOpen(Activity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START);
    }

    /** Clicks a drawer item and returns the screen it starts. */
    private static Intent click(Activity activity, int id) {
        // The click must be read back at once, because getNextStartedActivity hands out recorded
        // intents oldest first. It returns null when nothing started, and the callers'
        // getComponent would then throw.
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerOpensOnceByItselfAndItsItemsNavigate() {
        TestBackend.get();
        ImageDetailActivity feed = Robolectric.buildActivity(ImageDetailActivity.class).setup().get();
        // On a first launch the drawer opens with no user action. frames lets its slide finish so
        // both checks see it open.
        FeedTest.frames(feed);
        assertTrue(drawerOpen(feed) && feed.isDrawerVisible());

        feed.findViewById(R.id.drawer_home_wrap).performClick();
        FeedTest.frames(feed);
        // Home closes the drawer and stays on the feed, so no intent is read here.
        assertFalse(drawerOpen(feed) || feed.isDrawerVisible());
        // The action bar's up item (android.R.id.home) opens the drawer again.
        shadowOf(feed).clickMenuItem(android.R.id.home);
        FeedTest.frames(feed);
        assertTrue(drawerOpen(feed));

        Intent capture = click(feed, R.id.drawer_capture_wrap);
        assertEquals(CaptureModeSelectActivity.class.getName(), capture.getComponent().getClassName());
        // The default of false makes a missing openCaptureView extra fail the check.
        assertTrue(capture.getBooleanExtra("openCaptureView", false));
        assertEquals(InviteFriendsActivity.class.getName(), click(feed, R.id.inviteContactsButton).getComponent().getClassName());
        Intent profile = click(feed, R.id.drawer_profile_wrap);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Going to the profile finishes the feed rather than keeping it underneath.
        assertTrue(feed.isFinishing());

        // The profile screen is built from the intent the drawer sent, so it gets the extras the
        // drawer set.
        Activity profileScreen = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        assertEquals(ImageDetailActivity.class.getName(), click(profileScreen, R.id.drawer_home_wrap).getComponent().getClassName());
        assertTrue(profileScreen.isFinishing());

        // A second launch in the same test must not open the drawer again.
        ImageDetailActivity again = Robolectric.buildActivity(ImageDetailActivity.class).setup().get();
        FeedTest.frames(again);
        assertFalse(drawerOpen(again));
    }

    @Test
    public void inviteSendsTheTextThroughTheSmsApp() {
        TestBackend.get();
        // Marks the drawer as already shown so the feed does not open it by itself, leaving the up
        // item to open it.
        PreferencesUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), PreferencesUtils.PreferencesEnum.DRAWER_OPENED_ONCE, true);
        ImageDetailActivity feed = Robolectric.buildActivity(ImageDetailActivity.class).setup().get();
        shadowOf(feed).clickMenuItem(android.R.id.home);
        FeedTest.frames(feed);
        Activity invite = Robolectric.buildActivity(InviteFriendsActivity.class, click(feed, R.id.inviteContactsButton)).setup().get();

        // The invite screen starts the SMS app and finishes as soon as it is set up, so no button
        // is pressed on it.
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // smsto: with no number leaves the choice of recipient to the user.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Take a look at my 360 selfies!", sms.getStringExtra("sms_body"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void settingsScreenOpens() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first child of the content view is a TextView holding the screen's title.
        TextView content = (TextView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content.isShown());
        assertEquals("Settings", content.getText().toString());
    }
}
