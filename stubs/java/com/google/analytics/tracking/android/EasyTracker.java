/*
 * Stand-in for Google Analytics v3's EasyTracker, an analytics service that can't be had here: it
 * keeps the events it is sent and the activities started, and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;

    private final List<Map<String, String>> mSent = new ArrayList<Map<String, String>>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /**
     * Empty here, like activityStop; the library's pair tracks the session and sends screen views.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void send(Map<String, String> params) {
        mSent.add(params);
    }

    /** The events sent so far, oldest first. */
    public List<Map<String, String>> getSentEvents() {
        return mSent;
    }
}
