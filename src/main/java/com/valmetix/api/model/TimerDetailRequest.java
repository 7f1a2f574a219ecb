package com.valmetix.api.model;

/**
 * Body of the timer update PUT, e.g. ("Closed By User", -1).
 */
public class TimerDetailRequest {
    public String status;
    public long expiration;

    public TimerDetailRequest(String status, long expiration) {
        this.status = status;
        this.expiration = expiration;
    }
}
