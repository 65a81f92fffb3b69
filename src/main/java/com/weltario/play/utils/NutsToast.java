/*
 * Shows SDK toasts from a singleton without state; ToastShows is always long, and ToastShow picks
 * the length from seconds.
 */
package com.weltario.play.utils;

import android.content.Context;
import android.widget.Toast;

/** Toasts of the SDK. */
public class NutsToast {
    private static NutsToast instance;

    public static synchronized NutsToast getInstence() {
        if (instance == null) {
            instance = new NutsToast();
        }
        return instance;
    }

    public void ToastShows(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** Android shows a toast short (about 2 s) or long (about 3.5 s): the nearer is taken. */
    public void ToastShow(Context context, String msg, int seconds) {
        // For example, 3 or 5 gives LENGTH_LONG, and 2, 1, 0 or less gives LENGTH_SHORT.
        Toast.makeText(context, msg, seconds > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
