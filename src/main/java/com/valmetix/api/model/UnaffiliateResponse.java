package com.valmetix.api.model;

/**
 * Answer to removing the organisation link; only its arrival is used.
 */
public class UnaffiliateResponse {
}
