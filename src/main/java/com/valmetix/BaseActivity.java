package com.valmetix;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valmetix.api.ValmetixSpiceService;

import java.util.List;
import java.util.Map;

/**
 * Base of every screen: RoboGuice injection and ActionBarSherlock, the RoboSpice manager that runs
 * the service requests, the messages and the (log-only) analytics events.
 */
public class BaseActivity extends RoboSherlockFragmentActivity {

	private final SpiceManager spiceManager = new SpiceManager(ValmetixSpiceService.class);

	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
		Log.d(MainApp.TAG, "screen: " + getScreenName());
	}

	@Override
	protected void onStop() {
		if (spiceManager.isStarted()) {
			spiceManager.shouldStop();
		}
		super.onStop();
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

	/** There is no analytics service, so events go to the log. */
	public void trackEvent(String label, String category, String action, Long value) {
		Log.d(MainApp.TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public String getScreenName() {
		return getClass().getSimpleName();
	}

	public void showError(String message) {
		new AlertDialog.Builder(this).setTitle("Error").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** A toast, so that the message stays readable when its screen finishes right after. */
	public void showMessage(String message) {
		showToast(message);
	}

	public void showAlert(String message) {
		new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/** The service's text travels as the message of the exception's cause. */
	public String getErrorMessage(SpiceException spiceException) {
		for (Throwable t = spiceException.getCause(); t != null; t = t.getCause()) {
			if (t.getMessage() != null) {
				return t.getMessage();
			}
		}
		return "Unable to reach the server, check your data/wifi connection and try again";
	}

	/** One line per field, e.g. "Email: already registered". */
	public String formatErrors(Map<String, List<String>> errors) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			String field = entry.getKey().replace('_', ' ');
			sb.append(field.isEmpty() ? field : Character.toUpperCase(field.charAt(0)) + field.substring(1));
			sb.append(": ");
			List<String> messages = entry.getValue();
			if (messages != null) {
				for (int i = 0; i < messages.size(); i++) {
					sb.append(i > 0 ? ", " : "").append(messages.get(i));
				}
			}
		}
		return sb.toString();
	}
}
