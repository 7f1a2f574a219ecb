package com.valmetix.api.model;

import java.util.List;
import java.util.Map;

/**
 * Answer to the registration. errors is null on success and then the cookie holds the session
 * cookie (name=value) set by ValmetixApi.submitRegistration; otherwise errors maps each field to its
 * messages.
 */
public class RegisterResponse {
    public String uuid;
    public String cookie;
    public Map<String, List<String>> errors;
}
