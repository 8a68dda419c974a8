/*
 * Builds LoginFragmentActivity through onCreate, onStart and onResume with Robolectric. It then
 * walks its window's view tree and prints the text and hint of each shown TextView.
 */
package com.pridanor.selfie360;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridanor.selfie360.view.login.LoginFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would: its launcher under Robolectric, against the backend stand-in,
 * and prints what the first screen shows. Run with the README's start command; the test run
 * leaves it out (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("backend stand-in: " + TestBackend.get().getUrl());
        Activity activity = Robolectric.buildActivity(LoginFragmentActivity.class).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that isn't shown hides its whole subtree, so nothing below it prints.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button extend TextView, so fields and buttons print too. The hint is
        // printed only when one is set.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " (hint \"" + text.getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so every line gets the same indent.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
