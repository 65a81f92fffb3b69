/*
 * Carries one tracking event that NutsGameSDK.NutsEventTracking fills and NutsTracking turns into
 * JSON with Gson. Gson reads the private fields directly, so each field name is a JSON key the
 * server sees.
 */
package com.weltario.play.bean;

/** One tracking event, sent to the server as JSON. */
public class TrackingBean {
    private String actionId;
    /**
     * Seconds since the epoch, not milliseconds.
     */
    private long time;
    private String machineId;
    private int userid;
    private String trackData;
    private String action;

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
