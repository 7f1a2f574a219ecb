package com.valmetix.api.model;

/**
 * Body of the timer POST: where the user is and how many minutes the timer runs.
 */
public class TimerRequest {
    public String user_uuid;
    public float lat;
    public float lng;
    public long minutes;

    public TimerRequest(String userUuid, float lat, float lng, long minutes) {
        this.user_uuid = userUuid;
        this.lat = lat;
        this.lng = lng;
        this.minutes = minutes;
    }
}
