package com.valmetix.api.model;

import java.util.List;

/**
 * The user's history: incidents and broadcasts.
 */
public class IncidentListResponse {
    public List<IncidentResponse> results;
}
