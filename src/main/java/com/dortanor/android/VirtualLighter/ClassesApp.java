package com.dortanor.android.VirtualLighter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings, kept in the default shared preferences.
 */
class ClassesApp {

    private final SharedPreferences prefs;

    /**
     * Returns the string stored under key, or defaultValue when nothing is stored there.
     */
    public ClassesApp(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String read(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
}
