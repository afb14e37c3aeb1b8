package com.meldelia.tls.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes text values in the default shared preferences, the same store where
 * JobDetailFragment keeps the current "jobId".
 */
public class SPHelper {
    private Context context;

    public SPHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the stored text, or "" when the key has no value.
     */
    public String loadText(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, "");
    }

    public void saveText(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
