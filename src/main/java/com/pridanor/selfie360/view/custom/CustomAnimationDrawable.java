/*
 * Retimes the frame changes that AnimationDrawable schedules on itself. setDuration stores one
 * interval, and scheduleSelf replaces each next-frame deadline with now plus that interval.
 */
package com.pridanor.selfie360.view.custom;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;

/**
 * An AnimationDrawable whose frames can all be given one new duration, also while it runs.
 */
public class CustomAnimationDrawable extends AnimationDrawable {
    /** Duration of every frame in ms; 0 keeps the durations the frames were added with. */
    private int mDuration;

    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Only the drawable's own frame runnable is retimed; other runnables keep their time. A new
     * duration applies from the next frame change, because the change already pending keeps its
     * deadline.
     */
    @Override
    public void scheduleSelf(Runnable what, long when) {
        // AnimationDrawable schedules itself to show the next frame once the current frame's
        // duration has passed.
        if (what == this && mDuration > 0) {
            when = SystemClock.uptimeMillis() + mDuration;
        }
        super.scheduleSelf(what, when);
    }
}
