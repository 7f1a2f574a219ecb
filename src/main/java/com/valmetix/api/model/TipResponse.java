package com.valmetix.api.model;

/**
 * Answer to a tip; only its arrival is used.
 */
public class TipResponse {
}
