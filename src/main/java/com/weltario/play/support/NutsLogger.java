/*
 * Sends debug, warning and error lines to logcat under the one tag NutsSDK, so filtering by that
 * tag shows them together.
 */
package com.weltario.play.support;

import android.util.Log;

/** The SDK's log, written to android.util.Log. */
public class NutsLogger {
    private final static String TAG = "NutsSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
