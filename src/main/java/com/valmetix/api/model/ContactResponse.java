package com.valmetix.api.model;

import java.util.List;

/**
 * The user's contacts (results); create and update answers are read only for being non-null.
 */
public class ContactResponse {
    public List<Contact> results;
}
