package com.valmetix;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.util.Date;

/**
 * What the app keeps between screens and restarts, all in one SharedPreferences file. The session
 * cookie is also read as the auth token that requests carry.
 */
public class DataStore {
	private static final int SUBSCRIBED = 2;

	private final SharedPreferences prefs;

	@Inject
	public DataStore(Context context) {
		prefs = context.getSharedPreferences("valmetix", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		if (value == null) {
			prefs.edit().remove(key).apply();
		} else {
			prefs.edit().putString(key, value).apply();
		}
	}

	public void setCookie(String cookie) {
		put("cookie", cookie);
	}

	public String getCookie() {
		return prefs.getString("cookie", null);
	}

	public String getAuthToken() {
		return getCookie();
	}

	public void setUserUuid(String uuid) {
		put("user_uuid", uuid);
	}

	public String getUserUuid() {
		return prefs.getString("user_uuid", null);
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public String getUsername() {
		return prefs.getString("username", null);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getPassword() {
		return prefs.getString("password", null);
	}

	public void setDeviceUuid(String uuid) {
		put("device_uuid", uuid);
	}

	public void setHasContacts(boolean hasContacts) {
		prefs.edit().putBoolean("has_contacts", hasContacts).apply();
	}

	public boolean hasContacts() {
		return prefs.getBoolean("has_contacts", false);
	}

	/** 0 video, audio and location; 1 photos, audio and location; 2 audio and location; 3 video and location. */
	public int getIncidentOption() {
		return prefs.getInt("incident_option", 0);
	}

	public void setIncidentOption(int option) {
		prefs.edit().putInt("incident_option", option).apply();
	}

	public boolean isAutoStart() {
		return prefs.getBoolean("auto_start", false);
	}

	public void setAutoStart(boolean autoStart) {
		prefs.edit().putBoolean("auto_start", autoStart).apply();
	}

	/** 2 subscribed, 0 not subscribed. */
	public void setSubscriptionStatus(int status) {
		prefs.edit().putInt("subscription_status", status).apply();
	}

	public void setLastSubscriptionCheck(Date date) {
		prefs.edit().putLong("last_subscription_check", date.getTime()).apply();
	}

	/** True unless a subscription check has been made and found the user subscribed. */
	public boolean shouldAskToSubscribe() {
		return prefs.getLong("last_subscription_check", 0L) == 0L
				|| prefs.getInt("subscription_status", 0) != SUBSCRIBED;
	}

	public String getTimerUuid() {
		return prefs.getString("timer_uuid", null);
	}

	public void setTimerUuid(String uuid) {
		put("timer_uuid", uuid);
	}

	public void setTimerExpiration(long expiration) {
		prefs.edit().putLong("timer_expiration", expiration).apply();
	}
}
