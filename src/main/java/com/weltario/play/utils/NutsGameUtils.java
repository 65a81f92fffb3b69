/*
 * Keeps a Gson for parsing JSON into beans, a single static progress dialog that each show
 * replaces, and a shortcut that posts text to the server log.
 */
package com.weltario.play.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.gson.Gson;
import com.weltario.play.support.NutsGameSDK;

/** Small helpers of the SDK: JSON to bean, the progress dialog and the server log. */
public class NutsGameUtils {
    private static NutsGameUtils instance;
    private static ProgressDialog progressDialog;
    private final Gson gson = new Gson();

    public static synchronized NutsGameUtils getInstance() {
        if (instance == null) {
            instance = new NutsGameUtils();
        }
        return instance;
    }

    /**
     * Returns Object, so the caller casts to clazz; malformed JSON throws Gson's unchecked
     * exception.
     */
    public Object StringToBaen(String json, Class<?> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static void showProgrssDialog(Activity activity, boolean cancelable, String msg) {
        // Dismisses any earlier dialog first, so at most one is held at a time.
        hideProgressDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(cancelable);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog is not showing, so the field never keeps an old
            // activity's dialog.
            progressDialog = null;
        }
    }

    /** Sends msg to the server log once the SDK is initialised; the answer is ignored. */
    public static void pushLog(String msg) {
        if (NutsGameSDK.getInstance() != null) {
            NutsGameSDK.getInstance().PushLog(null, msg);
        }
    }
}
