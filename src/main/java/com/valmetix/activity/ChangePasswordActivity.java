/*
 * Lets the user change their password: the three inputs are read only after the submit button's
 * confirmation dialog is accepted, then sent through the spice manager with the stored user UUID
 * and auth token. A non-null success shows the response message and closes the screen, while a
 * failure shows an error built from the exception and leaves the screen open. The forgot button
 * opens a separate screen instead. Both buttons log a click event, tagged with the screen title,
 * before acting.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ChangePasswordPost;
import com.valmetix.api.model.ChangePasswordRequest;
import com.valmetix.api.model.ChangePasswordResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.inject.InjectView;

public class ChangePasswordActivity extends BaseActivity {
	/**
	 * Serves as the analytics category in trackEvent and as the screen name; the visible action
	 * bar title comes from a string resource, so editing this does not change what the user sees.
	 */
	private final String title = "Change Password";

	@InjectView(R.id.password_change_current) EditText currentPasswordInput;
	@InjectView(R.id.password_change_new) EditText newPasswordInput;
	@InjectView(R.id.password_change_confirm) EditText confirmPasswordInput;
	
	@InjectView(R.id.password_change_submit) Button submitButton;
	@InjectView(R.id.password_change_forgot) Button forgotButton;
	
	@Inject DataStore mDatastore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.password_change_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The injected views are bound once the layout is set, so setClickListeners must run after
		// this call.
		this.setContentView(R.layout.change_password);
		
		setClickListeners();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow behaves like back, and the item still reaches super afterwards.
				this.onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showConfirmDialog() {
		// Display confirmation/cancel dialog
		AlertDialog.Builder confirm = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ValmetixAlert));
		// The dialog view is inflated without a parent and only serves as the dialog body; the
		// values submitted come from the activity's own inputs.
		confirm.setView(this.getLayoutInflater().inflate(R.layout.dialog_change_password, null))
		 .setPositiveButton(getString(R.string.password_change_dialog_confirm), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		    	 submitPasswordChange();
		     }
		 }).setNegativeButton(getString(R.string.password_change_dialog_cancel), new DialogInterface.OnClickListener() {
		     // Left empty so the cancel button just dismisses the dialog without sending anything.
		     public void onClick(DialogInterface dialog, int id) {
		         
		     }
		}).create().show();
	}
	
	private ChangePasswordRequest buildRequest() {
		// Reads the fields at the moment of confirmation and sends them as typed, empty strings
		// included.
		return new ChangePasswordRequest(currentPasswordInput.getText().toString(),
				newPasswordInput.getText().toString(),
				confirmPasswordInput.getText().toString());
	}
	
	/**
	 * Submit password change request
	 */
	private void submitPasswordChange() {
		ChangePasswordPost request = new ChangePasswordPost(buildRequest(), mDatastore.getUserUuid(), mDatastore.getAuthToken());
		// The listener is an inner class so its callbacks can reach the activity's showError,
		// showMessage and finish.
		getSpiceManager().execute(request, new ChangePasswordListener());
	}
	
	/**
	 * Handle Password Change Request Result
	 */
	public final class ChangePasswordListener implements RequestListener<ChangePasswordResponse> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			showError(getErrorMessage(spiceException));
		}
		
		@Override
		public void onRequestSuccess(ChangePasswordResponse response) {
			handleResult(response);
		}
		
		public void handleResult(ChangePasswordResponse result) {
			// A null success result shows nothing and keeps the screen open.
			if (result != null) {
				handleChangeResponse(result);
			}
		}
	}
	
	private void handleChangeResponse(ChangePasswordResponse result) {
		showMessage(result.message);
		// The screen closes only on a non-null success; on failure it stays so the user can retry.
		this.finish();
	}
	
	private void openForgotPassword() {
		Intent i = new Intent(this, ForgotPasswordActivity.class);
		startActivity(i);
	}
	
	private void setClickListeners() {
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The event label is the button's visible text, so changing the string resource
				// changes what is logged.
				trackEvent(submitButton.getText().toString(), title, "Click", null);
				showConfirmDialog();
			}
		});
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trackEvent(forgotButton.getText().toString(), title, "Click", null);
				openForgotPassword();
			}
		});
	}
	
	@Override
	public String getScreenName() {
		return title;
	}
	
}
