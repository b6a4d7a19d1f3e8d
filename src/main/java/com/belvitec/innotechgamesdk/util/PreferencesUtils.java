package com.belvitec.innotechgamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String and boolean values in the SDK's SharedPreferences file.
 */
public class PreferencesUtils {

    private static final String PREFERENCE_NAME = "innotech_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is not stored.
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static boolean putString(Context context, String key, String value) {
        return preferences(context).edit().putString(key, value).commit();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }

    /**
     * Returns false when the key is not stored.
     */
    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }
}
