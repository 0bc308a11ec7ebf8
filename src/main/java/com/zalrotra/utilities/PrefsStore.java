/*
 * Wraps one named SharedPreferences file in private mode, loading it lazily on first access and
 * writing each int, boolean or string value in its own synchronous commit.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

    private String prefsName;
    private SharedPreferences preferences = null;
    /**
     * Static, so every constructor call replaces the Context that all instances use when they
     * first load their file.
     */
    private static Context context = null;

    public PrefsStore(final Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    private SharedPreferences getPreferences() {
        // Each instance loads the file of its own prefsName once.
        if (preferences == null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        // commit() writes to storage before returning, so each put blocks the calling thread; its
        // success flag is ignored.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }
}
