package com.valmetix.api.model;

import java.util.List;

/**
 * Organisations whose name matches the typed text.
 */
public class OrgAutocompleteCollection {
    public List<OrgAutocompleteResponse> collection;
}
