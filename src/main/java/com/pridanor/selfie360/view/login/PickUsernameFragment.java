/*
 * First step of sign-up, where the user picks a username. The name must pass a local format check
 * and be unused on the profiles endpoint before the flow moves on. Each edit runs the format check
 * and, if it passes, an availability query that enables or disables the Next button. Pressing
 * Next, or the keyboard action, runs the same query again; on an empty answer it stores the
 * username through LoginInterface and swaps in EnterUserDataFragment. Each new query cancels the
 * fragment's earlier pending ones, so only the latest answer is applied.
 */
package com.pridanor.selfie360.view.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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

import org.json.JSONArray;

public class PickUsernameFragment extends Fragment {
    private Button mNextButton;
    private EditText mUsernameEditText;

    private LoginInterface mLoginInterface;

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, so each edit that passes the format check sends a new query,
            // cancelling the one before it.
            if(usernameFormatIsCorrect(s.toString())) {
                usernameIsAvailable(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    View.OnClickListener mNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Final so the response callback stores exactly the text that was checked, even if the
            // field changes before the answer arrives.
            final String username = mUsernameEditText.getText().toString();
            if(usernameFormatIsCorrect(username)) {
                // Queries again instead of trusting the button state, so the name is confirmed
                // free at the moment of the press; this also cancels any pending keystroke query.
                checkUsernameRequest(username, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        if (jsonArray.length() == 0) {
                            System.out.println("username does not exists");
                            mNextButton.setEnabled(true);
                            mUsernameEditText.setError(null);
                            // Moving on happens only inside the success callback, after the server
                            // has returned no profile for the name.
                            if (mLoginInterface != null) {
                                mLoginInterface.setUsername(username);
                                mLoginInterface.replaceForFragment(new EnterUserDataFragment());
                            }
                        } else {
                            System.out.println("username already exists");
                            mNextButton.setEnabled(false);
                            mUsernameEditText.setError(getString(R.string.login_activity_username_already_used));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        System.err.println("Error: " + volleyError.getMessage());
                        // A network error stops progress: Next is disabled and no username is
                        // stored.
                        mNextButton.setEnabled(false);
                        mUsernameEditText.setError(getString(R.string.login_activity_network_error));
                    }
                });
            }
        }
    };

    /**
     * Any editor action on the username field acts as a Next press; null is passed because onClick
     * never reads its View, and returning false leaves the action unconsumed.
     */
    TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            mNextButtonListener.onClick(null);
            return false;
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
    public void onDetach() {
        // Cancels pending queries tagged with this fragment before super.onDetach, while
        // getActivity still returns the activity.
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
        View rootView = inflater.inflate(R.layout.login_pick_username_fragment, container, false);

        mNextButton = (Button) rootView.findViewById(R.id.buttonNext);
        mNextButton.setOnClickListener(mNextButtonListener);
        // Starts disabled; only an empty answer from an availability query enables it.
        mNextButton.setEnabled(false);

        mUsernameEditText = (EditText) rootView.findViewById(R.id.editTextUsername);
        // Caps the field at 50 characters, the same limit usernameFormatIsCorrect checks and
        // passes as the argument of its too-long message.
        mUsernameEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        mUsernameEditText.addTextChangedListener(mTextWatcher);
        mUsernameEditText.setImeActionLabel(getString(R.string.next), KeyEvent.KEYCODE_ENTER);
        mUsernameEditText.setOnEditorActionListener(mOnEditorActionListener);

        return rootView;
    }

    /**
     * An empty array enables Next and clears the error; any returned profile or a network error
     * disables Next and shows the matching message.
     */
    private void usernameIsAvailable(String username) {
        checkUsernameRequest(username, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                if (jsonArray.length() == 0) {
                    mNextButton.setEnabled(true);
                    mUsernameEditText.setError(null);
                } else {
                    mNextButton.setEnabled(false);
                    mUsernameEditText.setError(getString(R.string.login_activity_username_already_used));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                System.err.println("Error: " + volleyError.getMessage());
                mNextButton.setEnabled(false);
                mUsernameEditText.setError(getString(R.string.login_activity_network_error));
            }
        });
    }

    /**
     * Checks in order: empty, longer than 50, then the character set. For example, "" hits the
     * empty branch first, "jo doe" fails the pattern because of the space, and "jo.doe_1" passes.
     * A failure disables Next and sets the error; a pass leaves both for the availability answer.
     */
    private boolean usernameFormatIsCorrect(String username) {
        if (username.isEmpty()) {
            mNextButton.setEnabled(false);
            mUsernameEditText.setError(getString(R.string.login_activity_username_empty));
        } else if(username.length() > 50) {
            mNextButton.setEnabled(false);
            mUsernameEditText.setError(getString(R.string.login_activity_username_too_long, 50));
        } else if (!username.matches("[A-Za-z0-9\\-\\_\\.]+")) {
            mNextButton.setEnabled(false);
            mUsernameEditText.setError(getString(R.string.login_activity_username_incorrect));
        } else {
            return true;
        }
        return false;
    }

    private void checkUsernameRequest(String username,
                                      Response.Listener<JSONArray> successListener,
                                      Response.ErrorListener errorListener) {
        RequestQueue requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();

        // The username is added without encoding; both callers run usernameFormatIsCorrect first,
        // which limits it to letters, digits, '-', '_' and '.'.
        String url = "https://profiles-service.example/profiles?username=" + username;

        JsonArrayRequest checkUsernameRequest = new JsonArrayRequest(url, successListener, errorListener);
        // Caching is off so each check reflects the server's current profiles rather than an
        // earlier answer.
        checkUsernameRequest.setShouldCache(false);
        // Tagged with this fragment: a newer check cancels an older one still pending, and
        // leaving the fragment cancels them all, so no answer lands on stale text or a detached
        // fragment.
        checkUsernameRequest.setTag(this);
        requestQueue.cancelAll(this);
        requestQueue.add(checkUsernameRequest);
        requestQueue.start();
    }
}
