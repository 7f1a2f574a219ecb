package com.valmetix.api.model;

/**
 * Body of the tip POST. lat and lng are 0 when the user does not share the location.
 */
public class Tip {
    public String geofence_uuid;
    public float lat;
    public float lng;
    public boolean anonymous;
    public String description;
    public String names;

    public Tip(String geofenceUuid, float lat, float lng, boolean anonymous, String description, String names) {
        this.geofence_uuid = geofenceUuid;
        this.lat = lat;
        this.lng = lng;
        this.anonymous = anonymous;
        this.description = description;
        this.names = names;
    }
}
