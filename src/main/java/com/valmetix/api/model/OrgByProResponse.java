package com.valmetix.api.model;

/**
 * The organisation found for a pro code.
 */
public class OrgByProResponse {
    public String uuid;
}
