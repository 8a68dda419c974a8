/*
 * Wraps the app's default SharedPreferences, so callers read and write by enum constant rather
 * than by string key. Every getter fetches the preferences afresh. Every setter applies its one
 * change, which updates the values in memory at once and writes to disk in the background.
 */
package com.pridanor.selfie360.model.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's shared preferences, keyed by PreferencesEnum.
 */
public class PreferencesUtils {

    /** The stored preferences; each is kept under its name. */
    public enum PreferencesEnum {
        /**
         * Each constant's name is its stored key, so renaming a constant loses the value kept
         * under the old name.
         */
        CAPTURE_MODE,
        DRAWER_OPENED_ONCE,
        FEED_LAST_NAVIGATION_ITEM,
        ACCESS_TOKEN
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Null when not set. */
    public static String getStringPreference(Context context, PreferencesEnum preference) {
        return getPreferences(context).getString(preference.name(), null);
    }

    /** A null value removes the preference. */
    public static void setStringPreference(Context context, PreferencesEnum preference, String value) {
        // SharedPreferences treats a null string as removal, so a later get returns null.
        getPreferences(context).edit().putString(preference.name(), value).apply();
    }

    public static boolean getBooleanPreference(Context context, PreferencesEnum preference, boolean defaultValue) {
        return getPreferences(context).getBoolean(preference.name(), defaultValue);
    }

    public static void setBooleanPreference(Context context, PreferencesEnum preference, boolean value) {
        getPreferences(context).edit().putBoolean(preference.name(), value).apply();
    }

    /** 0 when not set. */
    public static int getIntPreference(Context context, PreferencesEnum preference) {
        // A stored 0 and an unset value read the same.
        return getPreferences(context).getInt(preference.name(), 0);
    }

    public static void setIntPreference(Context context, PreferencesEnum preference, int value) {
        getPreferences(context).edit().putInt(preference.name(), value).apply();
    }
}
