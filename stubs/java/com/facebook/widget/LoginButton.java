/*
 * Stand-in for the Facebook SDK's LoginButton, a sign-in service that can't be had here: a press
 * opens no session and reports no user (null) to the callback.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.model.GraphUser;

/**
 * Facebook's login button; a click tells the callback that no user was fetched.
 */
public class LoginButton extends Button {

    /** Told the user fetched after a login, or null. */
    public interface UserInfoChangedCallback {
        public void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback mUserInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The callback fires at once on the click; the SDK's button calls it only after its login
        // and user request finish.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserInfoChangedCallback != null) {
                    mUserInfoChangedCallback.onUserInfoFetched(null);
                }
            }
        });
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        mUserInfoChangedCallback = callback;
    }
}
