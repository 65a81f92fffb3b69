package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Facebook's app-events logger, an ad-measurement service that is served only as an
 * Android AAR and needs Facebook's app id and network. It writes each event to android.util.Log.
 */
public class AppEventsLogger {
    private AppEventsLogger() {
    }

    /**
     * Context is ignored here; Facebook's version reads the app id from it.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i("AppEventsLogger", eventName + " " + valueToSum + " " + parameters);
    }
}
