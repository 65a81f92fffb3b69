/*
 * Holds the server address and sends every SDK request as a form POST on its own background
 * thread, handing answers back on the main thread through a Handler. NotifyGoogle, PushLog and
 * tracking all go through post, which calls request and then, if given a callback, delivers the
 * body or the error. init must run first: it sets the instance that other classes check for null,
 * and it opens the database. Tracking events are built here from key/value pairs and passed to
 * NutsTracking.
 */
package com.weltario.play.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.weltario.play.bean.TrackingBean;
import com.weltario.play.callback.JsonCallback;
import com.weltario.play.callback.NutsPayCallback;
import com.weltario.play.db.DBManager;
import com.weltario.play.utils.Installations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Entry point of the SDK: a game calls init once with its server address, then sets its pay
 * callback. Requests to the server are form POSTs on a background thread; their answers come
 * back on the main thread.
 */
public class NutsGameSDK {
    private static NutsGameSDK instance;
    /**
     * Static and not tied to the instance, so it can be set before or after init.
     */
    private static NutsPayCallback nutsPayCallback;
    private final String serverUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NutsGameSDK(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Each call replaces both the instance and the database manager.
     */
    public static void init(Context context, String serverUrl) {
        instance = new NutsGameSDK(serverUrl);
        DBManager.init(context);
    }

    /** Null before init. */
    public static NutsGameSDK getInstance() {
        return instance;
    }

    public static NutsPayCallback getNutsPayCallback() {
        return nutsPayCallback;
    }

    public static void setNutsPayCallback(NutsPayCallback callback) {
        nutsPayCallback = callback;
    }

    /** Sends a purchase, as JSON, to the server for verification and delivery. */
    public void NotifyGoogle(JsonCallback callback, String purchaseJson) {
        post("/notifyGoogle", purchaseJson, callback);
    }

    public void PushLog(JsonCallback callback, String msg) {
        post("/pushLog", msg, callback);
    }

    /** Tracks an event; keyValues are pairs of key and value, sent as one JSON object. */
    public static void NutsEventTracking(Context context, String event, String... keyValues) {
        // Pairs are read in order, and a last key without a value is dropped, so ("level", "3",
        // "mode") gives {"level":"3"}.
        JsonObject trackData = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            trackData.addProperty(keyValues[i], keyValues[i + 1]);
        }
        TrackingBean bean = new TrackingBean();
        bean.setActionId(UUID.randomUUID().toString());
        bean.setTime(System.currentTimeMillis() / 1000);
        bean.setMachineId(Installations.id(context));
        bean.setUserid(NutsSDKConfig.getUserid());
        bean.setTrackData(trackData.toString());
        bean.setAction(event);
        NutsTracking.tracking(bean);
    }

    /**
     * POSTs the form fields userid and data to serverUrl + path. A null callback ignores the
     * answer; else it gets the body, or onFailure on an I/O error or a status other than 2xx.
     */
    void post(final String path, final String data, final JsonCallback callback) {
        // A new thread for each request, with no queue, so answers can arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                Exception error = null;
                try {
                    body = request(path, data);
                } catch (Exception e) {
                    error = e;
                }
                // The request has already been sent, so a null callback only skips delivering the
                // answer.
                if (callback == null) return;
                final String answer = body;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onFailure(failure);
                        }
                    }
                });
            }
        }).start();
    }

    private String request(String path, String data) throws IOException {
        // Paths start with '/', so a serverUrl without a trailing slash gives exactly one.
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // 15 s to connect and 15 s per read; a timeout is an IOException, which post passes to
            // onFailure.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Only data is encoded, since userid is an int; null data is sent as empty, and
            // {"a":1} becomes %7B%22a%22%3A1%7D.
            String form = "userid=" + NutsSDKConfig.getUserid() + "&data=" + URLEncoder.encode(data == null ? "" : data, "UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // This call sends the form and waits for the status line.
            int status = conn.getResponseCode();
            // For example, 204 passes, while 404 or 500 throws.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + path);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the server names.
            return buffer.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            conn.disconnect();
        }
    }
}
