/*
 * Collects the email and password on the last sign-up screen and hands them to the hosting
 * activity to create the account. Each edit of the email field runs a local format check. If that
 * passes, a network query runs, and the sign-up button is enabled only when the profiles endpoint
 * returns an empty array for that email. The password field is checked only for length. Pressing
 * the button, or the keyboard action on the password field, checks both fields again, stores them
 * through LoginInterface and calls createUser. The host activity must implement LoginInterface,
 * because onAttach casts it.
 */
package com.pridanor.selfie360.view.login;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pridanor.selfie360.R;
import com.pridanor.selfie360.model.VolleySingleton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.json.JSONArray;

public class EnterUserDataFragment extends Fragment {
    /**
     * Host activity, set in onAttach; the listeners still check it for null before use.
     */
    private LoginInterface mLoginInterface;

    private Button mSignUpButton;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;


    /**
     * Logs a Google Analytics button event first, so every press is counted whether or not the
     * input is valid.
     */
    View.OnClickListener mSignUpButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            if (easyTracker != null) {
                easyTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                "button_press",  // Event action (required)
                                "sign_up_button",   // Event label
                                null)            // Event value
                        .build()
                );
            }

            String email = mEmailEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();

            // The checks short-circuit left to right: an invalid email stops before the password
            // is looked at, so only the email error appears in that case.
            if(emailFormatIsCorrect(email) && passwordFormatIsCorrect(password) && mLoginInterface != null) {
                // createUser takes no arguments, so the password and email are stored on the host
                // before it is called.
                mLoginInterface.setPassword(password);
                mLoginInterface.setEmail(email);

                mLoginInterface.createUser();
            }
        }
    };

    /**
     * Treats any editor action on the password field as a sign-up press; onClick never reads its
     * View argument, so null is passed. Returning false leaves the action unconsumed, so the
     * default handling still runs.
     */
    TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            mSignUpButtonListener.onClick(null);
            return false;
        }
    };

    TextWatcher mEmailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, so each edit that passes the format check sends a fresh
            // availability query; checkEmailRequest cancels the previous one still pending.
            if(emailFormatIsCorrect(s.toString())) {
                emailIsAvailable(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher mPasswordTextlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The return value is unused; the call is made for the too-short error it sets on the
            // field. Unlike the email watcher, it does not change the sign-up button.
            passwordFormatIsCorrect(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here makes a host without LoginInterface fail at attach time rather than on the
        // first button press.
        try {
            mLoginInterface = (LoginInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginInterface");
        }
    }

    @Override
    public void onDetach() {
        // Drops pending availability queries tagged with this fragment, so their callbacks do not
        // touch views after detach; it runs before super.onDetach, while getActivity still returns
        // the activity.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signup_fragment, container, false);

        mSignUpButton = (Button) rootView.findViewById(R.id.buttonSignUp);
        // The listeners and watchers are attached only here, so the format helpers and callbacks
        // that use these view fields cannot run before the view exists.
        mSignUpButton.setOnClickListener(mSignUpButtonListener);
        mEmailEditText = (EditText) rootView.findViewById(R.id.editTextEmail);
        mEmailEditText.addTextChangedListener(mEmailTextWatcher);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.editTextPassword);
        mPasswordEditText.addTextChangedListener(mPasswordTextlWatcher);

        // Hint for IME
        mPasswordEditText.setImeActionLabel(getString(R.string.login_activity_signup_button), KeyEvent.KEYCODE_ENTER);
        mPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);


        return rootView;
    }

    /**
     * An empty JSON array means no profile uses this email, which enables sign-up and clears the
     * error; any entry disables the button. A network failure also disables it. This callback is
     * the only place in the file that enables the button.
     */
    private void emailIsAvailable(String email) {
        checkEmailRequest(email, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                if (jsonArray.length() == 0) {
                    mSignUpButton.setEnabled(true);
                    mEmailEditText.setError(null);
                } else {
                    mSignUpButton.setEnabled(false);
                    mEmailEditText.setError(getString(R.string.login_activity_email_already_used));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                System.err.println("Error: " + volleyError.getMessage());
                mSignUpButton.setEnabled(false);
                mEmailEditText.setError(getString(R.string.login_activity_network_error));
            }
        });
    }

    /**
     * Returns true only for a non-empty string matching Android's EMAIL_ADDRESS pattern. On
     * failure it disables the button and sets the matching error: "" gets the empty message, "a@"
     * the incorrect-format one. A pass leaves the error and button as they are, for the
     * availability answer to set.
     */
    private boolean emailFormatIsCorrect(String email) {
        if (email.isEmpty()) {
            mSignUpButton.setEnabled(false);
            mEmailEditText.setError(getString(R.string.login_activity_email_empty));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mSignUpButton.setEnabled(false);
            mEmailEditText.setError(getString(R.string.login_activity_email_incorrect));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only length is checked: "abcde" (5 characters) fails and sets the too-short error, while
     * "abcdef" passes.
     */
    private boolean passwordFormatIsCorrect(String password) {
        if(password.length() < 6) {
            mPasswordEditText.setError(getString(R.string.login_activity_password_too_short));
        } else {
            return true;
        }
        return false;
    }

    private void checkEmailRequest(String email,
                                          Response.Listener<JSONArray> successListener,
                                          Response.ErrorListener errorListener) {
        RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();

        // Uri.encode percent-encodes the email, so characters such as '+' and '@' reach the server
        // as part of the query value.
        String url = "https://profiles-service.example/profiles?email=" + Uri.encode(email);

        JsonArrayRequest checkEmailRequest = new JsonArrayRequest(url, successListener, errorListener);
        // Caching is off so each check reflects the server's current profiles rather than an
        // earlier answer.
        checkEmailRequest.setShouldCache(false);
        // Tagged with this fragment: a newer check cancels an older one still pending, and
        // leaving the fragment cancels them all, so no answer lands on stale text or a detached
        // fragment.
        checkEmailRequest.setTag(this);
        requestQueue.cancelAll(this);
        requestQueue.add(checkEmailRequest);
        requestQueue.start();
    }
}
