package com.valmetix.api.model;

import java.util.ArrayList;

/**
 * The geofences near a point.
 */
public class GeofenceResponse {
    public ArrayList<GeofenceModel> geofences;
}
