package com.valmetix.api.model;

/**
 * Answer to unsubscribing: type says what to do with android_uri or value.
 */
public class UnsubscribeResponse {
    public String type;
    public String android_uri;
    public String value;
}
