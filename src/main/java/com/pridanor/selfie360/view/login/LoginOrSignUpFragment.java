/*
 * Shows the first login screen, with email and password login or logout, an entry into sign-up, a
 * skip button and a Facebook login button. The login button toggles on
 * LoginHelper.isConnectedWithSelfie. When not connected, it stores the typed credentials on the
 * host and calls loginUser; when connected, it calls logoutUser. The button's label switches
 * before any login result is known. Sign-up and skip log an analytics event and defer to the host;
 * sign-up swaps in PickUsernameFragment. The host must implement LoginInterface.
 */
package com.pridanor.selfie360.view.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.utils.LoginHelper;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class LoginOrSignUpFragment extends Fragment {
    private EditText mEmailEditText;
    private EditText mPasswordEditText;

    private Button mLoginButton;

    /**
     * Host activity, set in onAttach and null-checked before each use.
     */
    private LoginInterface mLoginInterface;

    View.OnClickListener mLoginButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Login and logout share this one button; the stored connection state, not the label,
            // decides which action runs.
            if (!LoginHelper.isConnectedWithSelfie(getActivity())) {
                if (mLoginInterface != null) {
                    // No format check here: whatever is typed, including empty text, is passed on
                    // to loginUser.
                    mLoginInterface.setEmail(mEmailEditText.getText().toString());
                    mLoginInterface.setPassword(mPasswordEditText.getText().toString());
                    // The label changes to logout before the login answer arrives; only the error
                    // callback below restores it, so a successful login leaves it as logout.
                    mLoginButton.setText(R.string.login_activity_logout_button);
                    mLoginInterface.loginUser(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            System.err.println("error login: " + error.getMessage() + " / " + error.getClass());
                            // The error is shown on the email field for any failure, since the
                            // VolleyError is only printed and not inspected.
                            mEmailEditText.setError(getString(R.string.login_activity_error_login));
                            mLoginButton.setText(R.string.login_activity_login_button);
                        }
                    });
                }
            } else if (mLoginInterface != null) {
                // logoutUser returns nothing, so the label goes back to login right after the
                // call.
                mLoginInterface.logoutUser();
                mLoginButton.setText(R.string.login_activity_login_button);
            }
        }
    };

    /**
     * Any editor action on the password field acts as a login press; null is passed because
     * onClick never reads its View. Returning false leaves the action to its default handling.
     */
    TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            mLoginButtonListener.onClick(null);
            return false;
        }
    };

    View.OnClickListener mSignUpButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            if (easyTracker != null) {
                easyTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                "button_press",  // Event action (required)
                                "begin_sign_up_button",   // Event label
                                null)            // Event value
                        .build()
                );
            }

            if (mLoginInterface != null) {
                // PickUsernameFragment begins the sign-up flow, which goes on to
                // EnterUserDataFragment once a free username is chosen.
                mLoginInterface.replaceForFragment(new PickUsernameFragment());
            }
        }
    };

    View.OnClickListener mSkipButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            if (easyTracker != null) {
                easyTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                "button_press",  // Event action (required)
                                "skip_login_button",   // Event label
                                null)            // Event value
                        .build()
                );
            }
            if (mLoginInterface != null) {
                mLoginInterface.skipLogin();
            }

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mLoginInterface = (LoginInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_signup_fragment, container, false);

        mEmailEditText = (EditText) rootView.findViewById(R.id.editTextEmail);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.editTextPassword);
        // The keyboard's action key on the password field is labelled with the log-in text;
        // pressing it goes through mOnEditorActionListener.
        mPasswordEditText.setImeActionLabel(getString(R.string.log_in), KeyEvent.KEYCODE_ENTER);
        mPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);

        mLoginButton = (Button) rootView.findViewById(R.id.buttonLogin);
        mLoginButton.setOnClickListener(mLoginButtonListener);
        Button signUpButton = (Button) rootView.findViewById(R.id.buttonSignUp);
        signUpButton.setOnClickListener(mSignUpButtonListener);

        Button skipButton = (Button) rootView.findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(mSkipButtonListener);

        // The label is chosen each time the view is built, so returning to this screen while
        // connected shows logout.
        if (LoginHelper.isConnectedWithSelfie(getActivity())) {
            // already logged in, replace by logout
            mLoginButton.setText(R.string.login_activity_logout_button);
        } else {
            // not logged in
            mLoginButton.setText(R.string.login_activity_login_button);
        }

        LoginButton authButton = (LoginButton) rootView.findViewById(R.id.authButton);
        // Facebook's LoginButton handles the session itself; this callback only reports the
        // outcome to analytics.
        authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser graphUser) {
                // The event value encodes the Facebook session state: 1 when opened, 0 when
                // closed, and -1 when there is no active session or it is neither opened nor
                // closed.
                long googleAnalyticsButtonValue = -1;
                Session session = Session.getActiveSession();
                if (session != null) {
                    if (session.isOpened()) {
                        googleAnalyticsButtonValue = 1;
                    } else if (session.isClosed()) {
                        googleAnalyticsButtonValue = 0;
                    }
                }
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                if (easyTracker != null) {
                    easyTracker.send(MapBuilder
                                    .createEvent("ui_action",     // Event category (required)
                                            "button_press",  // Event action (required)
                                            "facebook_login_button",   // Event label
                                            googleAnalyticsButtonValue)            // Event value
                                    .build()
                    );
                }
            }
        });
        return rootView;
    }
}
