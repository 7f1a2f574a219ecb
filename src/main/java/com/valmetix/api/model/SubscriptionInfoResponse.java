package com.valmetix.api.model;

/**
 * The subscription state; expiration is a date string from the service.
 */
public class SubscriptionInfoResponse {
    public Boolean subscribed;
    public String expiration;
}
