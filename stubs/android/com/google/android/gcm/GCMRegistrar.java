/*
 * Stand-in for the old GCM client library's com.google.android.gcm.GCMRegistrar, which no package
 * registry serves. It keeps the calls the app makes: the device and manifest checks, and a
 * registration that hands out an id at once (no push service is reached) and keeps it in
 * SharedPreferences, as the real client does.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Like the real check: GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/** Checks that the application's package is installed and readable. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
		}
	}

	/** The stored registration id, or "" when the app has not registered yet. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Hands out a registration id for the given senders and keeps it. */
	public static void register(Context context, String... senderIds) {
		String regId = "standin-" + UUID.randomUUID();
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
