/*
 * Serialises a TrackingBean with Gson and posts it to /tracking without a callback.
 */
package com.weltario.play.support;

import com.google.gson.Gson;
import com.weltario.play.bean.TrackingBean;

/** Sends tracking events to the SDK's server; the answer is ignored. */
public class NutsTracking {
    public static void tracking(TrackingBean bean) {
        // Before init the instance is null and the event is dropped.
        if (NutsGameSDK.getInstance() != null) {
            NutsGameSDK.getInstance().post("/tracking", new Gson().toJson(bean), null);
        }
    }
}
