package com.valmetix.api.model;

/**
 * Answer to a password reset request: the message shown to the user.
 */
public class ForgotPasswordResponse {
    public String message;
}
