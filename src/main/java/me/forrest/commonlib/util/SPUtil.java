package me.forrest.commonlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept across starts in the app's SharedPreferences.
 */
public class SPUtil {

    private static final String NAME = "common_sp";
    private final SharedPreferences sp;

    private SPUtil(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** A light wrapper; Android caches the SharedPreferences behind it. */
    public static SPUtil getInstance(Context context) {
        return new SPUtil(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }
}
