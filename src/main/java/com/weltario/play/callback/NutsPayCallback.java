/*
 * Reports how a payment ended: success with a Bundle, failure with a text, or cancel.
 */
package com.weltario.play.callback;

import android.os.Bundle;

/** The game's pay callback, set with NutsGameSDK.setNutsPayCallback. */
public interface NutsPayCallback {
    void onSuccess(Bundle bundle);

    void onFail(String msg);

    void onCancel();
}
