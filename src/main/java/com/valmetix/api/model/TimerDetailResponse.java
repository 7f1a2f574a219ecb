package com.valmetix.api.model;

/**
 * Answer to a timer update; only its arrival is used.
 */
public class TimerDetailResponse {
}
