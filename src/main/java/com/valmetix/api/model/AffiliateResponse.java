package com.valmetix.api.model;

/**
 * Answer to linking an organisation; only its arrival is used.
 */
public class AffiliateResponse {
}
