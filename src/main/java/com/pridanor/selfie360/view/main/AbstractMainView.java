package com.pridanor.selfie360.view.main;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.CaptureModeSelectActivity;
import com.pridanor.selfie360.view.InviteFriendsActivity;
import com.pridanor.selfie360.view.main.camera.PhotoCaptureActivity;
import com.pridanor.selfie360.view.main.gallery.ImageDetailActivity;
import com.pridanor.selfie360.view.main.profile.UserProfileActivity;

/**
 * Base for screens that share the drawer menu and the fading top bar. Subclasses set their layout
 * and call createDrawerMenu once the drawer views exist. view is used to skip navigating to the
 * screen already shown.
 */
public abstract class AbstractMainView extends FragmentActivity implements View.OnClickListener {

    // The screen this activity represents
    protected ViewEnum view = null;

    protected final String TAG = AbstractMainView.class.getSimpleName();

    // Drawer menu fields
    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;
    protected boolean isDrawerVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is derived from the concrete subclass. Any other subclass leaves view null,
        // and the open methods that guard on view call view.equals, so they need it set.
        if (this instanceof ImageDetailActivity) {
            this.view = ViewEnum.GALLERY;
        }
        else if (this instanceof PhotoCaptureActivity) {
            this.view = ViewEnum.CAPTURE;
        }
        else if (this instanceof UserProfileActivity) {
            this.view = ViewEnum.USER_PROFILE;
        }
    }

    /***************************************** Drawer Management *********************************************************/

    /*
     * Creates a drawer menu
     */
    public void createDrawerMenu() {

        // Show the "up" button on the ActionBar for the drawer
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Create the referene to the drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Assign the drawer to the OnClick listener in order to retain touch events inside the drawer, without triggering click events for child view 
        final LinearLayout drawer = (LinearLayout) findViewById(R.id.drawer);
        drawer.setOnClickListener(this);

        // Make the scrim over the content transparent
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

        // Handles ActionBar interactions for different drawer states
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                isDrawerVisible = false;
                // Rebuilds the options menu so it can reflect the new isDrawerVisible value.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                isDrawerVisible = true;
                invalidateOptionsMenu();
                // This is recorded on every open. Once it is true, onPostCreate no longer opens
                // the drawer by itself.
                PreferencesUtils.setBooleanPreference(AbstractMainView.this, PreferencesUtils.PreferencesEnum.DRAWER_OPENED_ONCE, true);
            }
        };
        // The toggle must be the drawer listener, or the open and close callbacks above never run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Start with the drawer closed
        isDrawerVisible = false;

        // Set the referenes and on click listeners for menu items
        final LinearLayout drawerHomeLayout = (LinearLayout) findViewById(R.id.drawer_home_wrap);
        final LinearLayout drawerCameraLayout = (LinearLayout) findViewById(R.id.drawer_capture_wrap);
        final LinearLayout drawerProfileLayout = (LinearLayout) findViewById(R.id.drawer_profile_wrap);
        final Button drawerInviteContactsButton = (Button) findViewById(R.id.inviteContactsButton);
        drawerHomeLayout.setOnClickListener(this);
        drawerCameraLayout.setOnClickListener(this);
        drawerProfileLayout.setOnClickListener(this);
        drawerInviteContactsButton.setOnClickListener(this);

        // Only these two screens mark a menu icon as current. Any other screen keeps the selection
        // state defined in the layout.
        if (this instanceof ImageDetailActivity) {
            ((ImageView) findViewById(R.id.home_icon)).setSelected(true);
            ((ImageView) findViewById(R.id.capture_icon)).setSelected(false);
            ((ImageView) findViewById(R.id.profile_icon)).setSelected(false);
        }
        else if (this instanceof UserProfileActivity) {
            ((ImageView) findViewById(R.id.home_icon)).setSelected(false);
            ((ImageView) findViewById(R.id.capture_icon)).setSelected(false);
            ((ImageView) findViewById(R.id.profile_icon)).setSelected(true);
        }
    }

    /*
     * The OnClick listener for this class, handles drawer menu item clicks
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     * @see createDrawerMenu()
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.drawer_home_wrap:
            openGallery();
            break;
        case R.id.drawer_capture_wrap:
            openCaptureModes();
            break;
        case R.id.drawer_profile_wrap:
            openUserProfile();
            break;
        case R.id.inviteContactsButton:
            openInviteContacts();
            break;
        }
    }

    public boolean isDrawerVisible() {
        return isDrawerVisible;
    }

    /***************************************** Gallery View Management *********************************************************/

    /**
     * Take the user to the gallery overview page
     */
    public void openGallery() {
        // Going to the gallery finishes this screen, so Back does not return to it. Nothing
        // happens when the gallery is already shown.
        if (!this.view.equals(ViewEnum.GALLERY)) {
            ((ImageView) findViewById(R.id.home_icon)).setSelected(true);
            final Intent galleryIntent = new Intent(this, ImageDetailActivity.class);
            startActivity(galleryIntent);
            finish();
        }
    }

    /**
     * Launches the camera screen directly
     */
    public void openCamera() {
        // The camera is started on top of this screen without finishing it, so Back returns here.
        if (!this.view.equals(ViewEnum.CAPTURE)) {
            final Intent cameraIntent = new Intent(this, PhotoCaptureActivity.class);
            startActivity(cameraIntent);
        }
    }

    /**
     * Launches the capture mode selection screen
     */
    public void openCaptureModes() {
        if (!this.view.equals(ViewEnum.CAPTURE)) {
            final Intent cameraIntent = new Intent(this, CaptureModeSelectActivity.class);
            cameraIntent.putExtra("openCaptureView", true);
            startActivity(cameraIntent);
        }
    }

    /***************************************** User Profile View Management *********************************************************/

    /*
     * This method is used to open the user profile view
     */
    public void openUserProfile() {
        if (!this.view.equals(ViewEnum.USER_PROFILE)) {
            ((ImageView) findViewById(R.id.profile_icon)).setSelected(true);
            final Intent userProfileIntent = new Intent(this, UserProfileActivity.class);
            // finish only marks this activity to close, so starting the profile afterwards still
            // works. As in openGallery, this screen leaves the back stack.
            finish();
            startActivity(userProfileIntent);
        }
    }

    /***************************************** Invite Contacts Management *********************************************************/

    /*
     * This method is used to open activity to invite users
     */
    public void openInviteContacts() {
        final Intent inviteFriendsIntent = new Intent(this, InviteFriendsActivity.class);
        startActivity(inviteFriendsIntent);
    }

    /***************************************** Bars Management *********************************************************/

    /*
     * Shows/hides the top and bottom bars on the App
     */
    public void showBars(boolean active) {
        // The activity's content frame is the root, and it must contain topBarBackground.
        showBars(active, getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /*
     * Shows/hides the top and bottom bars on the App
     * Used for non-root views
     */
    public void showBars(boolean active, View rootView) {
        View topBarBackground = null;
        // If the lookup throws, topBarBackground stays null.
        try {
            topBarBackground = rootView.findViewById(R.id.topBarBackground);
        } catch (Exception e) {
        }

        final ActionBar actionBar = getActionBar();

        Integer colorFrom;
        // The start color comes from areBarsVisible, which tests the view's background color.
        if (areBarsVisible(rootView)) {
            colorFrom = getResources().getColor(R.color.action_bar_background);
        } else {
            colorFrom = getResources().getColor(R.color.transparent);
        }
        Integer colorTo;
        if (active) {
            colorTo = getResources().getColor(R.color.action_bar_background);
        } else {
            colorTo = getResources().getColor(R.color.transparent);
        }
        // ArgbEvaluator blends each channel separately, including alpha, so the bar fades through
        // partly transparent shades. It works on boxed Integers, hence the Integer locals.
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

        final View finalTopBarBackground = topBarBackground;
        final Integer finalColorTo = colorTo;
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The action bar and topBarBackground get the same color on every frame.
                actionBar.setBackgroundDrawable(new ColorDrawable((Integer) animator.getAnimatedValue()));
                finalTopBarBackground.setBackgroundColor((Integer) animator.getAnimatedValue());

                // Boxed values are compared with equals, since comparing references would miss
                // most matches. Only a frame whose value equals colorTo triggers the redraw below.
                if (((Integer) animator.getAnimatedValue()).equals(finalColorTo)) {
                    // Toggle the title to force the action bar to redraw with the final color
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setDisplayShowTitleEnabled(false);
                    actionBar.setBackgroundDrawable(new ColorDrawable(finalColorTo));
                }
            }
        });
        colorAnimation.start();
    }

    /*
     * Used to check if the action bar is visible
     */
    public boolean areBarsVisible() {
        return areBarsVisible(getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /*
     * Used to check if the toplayout action bar is visible for non-root views
     */
    public boolean areBarsVisible(View rootView) {
        final View topBarBackground = rootView.findViewById(R.id.topBarBackground);

        // Any background alpha above zero counts as visible, even a nearly transparent one, as
        // showBars fades only the background color. rootView must contain topBarBackground.
        return ((ColorDrawable) topBarBackground.getBackground()).getAlpha() > 0;
    }

    /***************************************** General View Management *********************************************************/

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The home button only toggles the drawer, and only after createDrawerMenu has run.
            // Every other item is reported as unhandled without calling super.
            if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            break;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Brings the indicator in line with the drawer state restored during creation.
            mDrawerToggle.syncState();
            // Open the drawer once until the user has seen it
            if (!PreferencesUtils.getBooleanPreference(this, PreferencesUtils.PreferencesEnum.DRAWER_OPENED_ONCE, false)) {
                // The open is posted to the drawer layout with a 500 ms delay so it runs after the
                // first layout. The drawer listener then stores the flag, so this happens at most
                // until the first open.
                mDrawerLayout.postDelayed(new Runnable() {
                    public void run() {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }, 500);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the toggle adjust its indicator to the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**************************************************************************************************************************************/
    /*********************
     * INNER CLASSES
     **************************************************************************************************/
    /**************************************************************************************************************************************/

    /*
     * This enum is to reference different screens.
     */
    public enum ViewEnum {
        GALLERY, CAPTURE, USER_PROFILE
    }

}
