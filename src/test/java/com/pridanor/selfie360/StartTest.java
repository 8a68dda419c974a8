/*
 * Checks that LoginFragmentActivity, built with no intent, shows the email and password fields,
 * the log in, sign up and skip buttons with their labels, and the Facebook LoginButton.
 */
package com.pridanor.selfie360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.facebook.widget.LoginButton;
import com.pridanor.selfie360.view.login.LoginFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginScreen() {
        // setup() runs create, start and resume, so isShown reflects a visible window.
        LoginFragmentActivity activity = Robolectric.buildActivity(LoginFragmentActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.editTextEmail).isShown());
        assertTrue(activity.findViewById(R.id.editTextPassword).isShown());
        assertEquals("Log in", ((Button) activity.findViewById(R.id.buttonLogin)).getText().toString());
        assertEquals("Sign up", ((Button) activity.findViewById(R.id.buttonSignUp)).getText().toString());
        assertEquals("Skip", ((Button) activity.findViewById(R.id.buttonSkip)).getText().toString());
        View facebook = activity.findViewById(R.id.authButton);
        // instanceof confirms the view is the Facebook SDK's LoginButton before its visibility is
        // checked.
        assertTrue(facebook instanceof LoginButton && facebook.isShown());
    }
}
