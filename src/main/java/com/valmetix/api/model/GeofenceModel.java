package com.valmetix.api.model;

/**
 * One geofence. accept_tips is "true" or "false".
 */
public class GeofenceModel {
    public String uuid;
    public String name;
    public String accept_tips;
}
