package com.valmetix.api.model;

/**
 * One organisation in an autocomplete answer.
 */
public class OrgAutocompleteResponse {
    public String uuid;
    public String name;
}
