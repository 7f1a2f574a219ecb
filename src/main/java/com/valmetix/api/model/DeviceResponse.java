package com.valmetix.api.model;

/**
 * Answer to the device registration.
 */
public class DeviceResponse {
    public String uuid;
}
