/*
 * Thin wrappers over the default SharedPreferences with fixed fallbacks: strings fall back to "",
 * and the resource-key boolean falls back to false.
 */
package ru.milavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences, the store the settings screen uses too.
 */
public class PrefsUtils {

    private static SharedPreferences prefs(Context context) {
        // Fetched on each call rather than cached in a field.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing key gives "".
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static String getString(Context context, int keyResId) {
        // A key given as a string resource is resolved to its text first, so settings XML and code
        // read the same entry.
        return getString(context, context.getString(keyResId));
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and saves to disk in the background, so an immediate read
        // sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * A missing key gives false.
     */
    public static boolean getBoolean(Context context, int keyResId) {
        return getBoolean(context, context.getString(keyResId), false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
