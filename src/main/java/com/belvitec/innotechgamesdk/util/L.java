/*
 * Thin wrappers over android.util.Log. The one-argument e uses the fixed InnotechSDK tag, while
 * the two-argument forms pass the caller's tag through.
 */
package com.belvitec.innotechgamesdk.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class L {

    private static final String TAG = "InnotechSDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
