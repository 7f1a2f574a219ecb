package com.valmetix.api.model;

/**
 * Answer to a password change: the message shown to the user.
 */
public class ChangePasswordResponse {
    public String message;
}
