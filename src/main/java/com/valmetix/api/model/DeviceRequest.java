package com.valmetix.api.model;

/**
 * Body of the device registration POST.
 */
public class DeviceRequest {
    public String user_uuid;

    public DeviceRequest(String userUuid) {
        this.user_uuid = userUuid;
    }
}
