package com.valmetix.api.model;

/**
 * The timer created on the service.
 */
public class TimerResponse {
    public String uuid;
}
