package com.valmetix.api.model;

/**
 * One history item. type is "incident" or "broadcast"; created is ISO 8601
 * (yyyy-MM-dd'T'HH:mm:ssZZ).
 */
public class IncidentResponse {
    public String type;
    public String message;
    public String browsable_url;
    public String status;
    public String status_message;
    public String created;
}
