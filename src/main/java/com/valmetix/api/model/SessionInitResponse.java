package com.valmetix.api.model;

/**
 * Answer to session_init: a fresh CSRF token.
 */
public class SessionInitResponse {
    public String csrf_token;
}
