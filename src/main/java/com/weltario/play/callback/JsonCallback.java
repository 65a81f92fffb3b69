/*
 * Receives either the answer body or the exception that ended the request.
 */
package com.weltario.play.callback;

/** Answer of a request to the SDK's server, delivered on the main thread. */
public interface JsonCallback {
    void onSuccess(String msg);

    void onFailure(Exception e);
}
