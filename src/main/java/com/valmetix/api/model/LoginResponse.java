package com.valmetix.api.model;

/**
 * Answer to the login POST. The cookie is not part of the JSON: LoginPost sets it from the
 * response's first Set-Cookie header, as its name=value pair.
 */
public class LoginResponse {
    public String user_uuid;
    public String cookie;
}
