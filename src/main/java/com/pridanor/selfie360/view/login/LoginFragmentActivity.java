/*
 * Fragments call in through LoginInterface. setUsername, setEmail and setPassword fill the fields
 * here, and createUser or loginUser later send them, so the setters must run first. Both successes
 * end in connected(), which reads the starting intent to choose between opening
 * ImageDetailActivity and returning a result. replaceForFragment swaps the fragment in
 * R.id.loginFragment with a back-stack entry. onStart and onStop report the activity to
 * EasyTracker.
 */
package com.pridanor.selfie360.view.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.SelfieUserRequest;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.Profile;
import com.pridanor.selfie360.model.VolleySingleton;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.pridanor.selfie360.model.utils.PreferencesUtils;
import com.pridanor.selfie360.view.main.gallery.ImageDetailActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

/**
 * The launcher. It hosts the login and sign-up fragments, keeps what they collect and runs the
 * account actions. After a login or sign-up it opens the feed, or, when started with the extra
 * "OpenFeedAfterConnect" set to false, returns RESULT_OK to its caller.
 */
public class LoginFragmentActivity extends Activity implements LoginInterface {
    /**
     * These are filled from the fragments and stay null until their setter runs.
     */
    private String mUsername;
    private String mEmail;
    private String mPassword;

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.loginFragment, new LoginOrSignUpFragment())
                    .commit();
        }
    }

    @Override
    public void replaceForFragment(Fragment fragment) {
        // addToBackStack lets Back undo the swap and show the previous fragment again.
        getFragmentManager().beginTransaction()
                .replace(R.id.loginFragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    public void setEmail(String email) {
        mEmail = email;
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Creates the account from the kept username, email and password, then keeps its access
     * token the way LoginHelper does, so the new user is logged in.
     */
    @Override
    public void createUser() {
        Profile profile = new Profile();
        profile.setUsername(mUsername);
        profile.setEmail(mEmail);
        profile.setPassword(mPassword);

        SelfieUserRequest request = new SelfieUserRequest(Request.Method.POST, "https://api.example/profiles", profile,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString falls back to null, so a response without access_token stores
                        // null and connected() still runs.
                        PreferencesUtils.setStringPreference(LoginFragmentActivity.this,
                                PreferencesUtils.PreferencesEnum.ACCESS_TOKEN, response.optString("access_token", null));
                        connected();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed creation is only printed, and the activity stays on the current
                        // fragment.
                        System.err.println("error creating user: " + error.getMessage() + " / " + error.getClass());
                    }
                });
        // setShouldCache(false) keeps Volley from caching this response.
        request.setShouldCache(false);
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    @Override
    public void loginUser(Response.ErrorListener errorListener) {
        // Failures go to the caller's errorListener; success only moves on through connected().
        LoginHelper.loginUser(this, mEmail, mPassword, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                connected();
            }
        }, errorListener);
    }

    @Override
    public void logoutUser() {
        LoginHelper.logoutUser(this);
    }

    @Override
    public void skipLogin() {
        // Opens the feed with no login and ignores OpenFeedAfterConnect.
        startActivity(new Intent(this, ImageDetailActivity.class));
        finish();
    }

    /** Opens the feed, or reports RESULT_OK when the caller asked not to, and closes. */
    private void connected() {
        // A missing extra counts as true.
        if (getIntent().getBooleanExtra("OpenFeedAfterConnect", true)) {
            startActivity(new Intent(this, ImageDetailActivity.class));
        } else {
            // No data Intent goes with the result.
            setResult(RESULT_OK);
        }
        finish();
    }
}
