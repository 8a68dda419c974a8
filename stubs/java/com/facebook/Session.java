/*
 * Stand-in for the Facebook SDK's Session, a sign-in service that can't be had here: no session
 * ever opens.
 */
package com.facebook;

/**
 * A Facebook session; the stand-in never has an active one.
 */
public class Session {

    /**
     * Always null here; the SDK returns whatever session was last set active.
     */
    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }

    public boolean isClosed() {
        return true;
    }
}
