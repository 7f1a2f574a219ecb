/*
 * Sends a password reset request for the email typed on this screen once the user confirms in a
 * dialog; on success it shows the server's message and closes. When a session cookie and a user
 * uuid are both stored and the screen is not being recreated, it first fetches the profile and
 * fills the email field with profile.email. Two listeners route results into onResetResponse and
 * onProfileLoaded, each of which ignores a null result, while failures are shown as errors.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ForgotPasswordPut;
import com.valmetix.api.SpiceRequests.ProfileDetailGet;
import com.valmetix.api.model.ForgotPasswordResponse;
import com.valmetix.api.model.ProfileDetail;
import com.valmetix.DataStore;
import com.valmetix.BaseActivity;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.inject.InjectView;

public class ForgotPasswordActivity extends BaseActivity {

	@InjectView(R.id.reset_email) EditText emailEdit;
	@InjectView(R.id.reset_submit) Button submitButton;
	@Inject DataStore mDatastore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.password_reset_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.forgot_password);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent(submitButton.getText().toString(), "Forgot Password", "Click", null);
				showResetDialog();
			}
		});
		
		String session = mDatastore.getCookie();
		String uuid = mDatastore.getUserUuid();
		
		// Both values are required to fetch the profile; skipping the fetch on recreation keeps a
		// rebuilt screen from overwriting what the field holds.
		if (savedInstanceState == null && session != null && uuid != null) {
			ProfileDetailGet request = new ProfileDetailGet(uuid, session);
			getSpiceManager().execute(request, new ProfileLoadListener());
		}
	}
	
	/**
	 * Adds no items of its own and only delegates to BaseActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The inflated dialog layout is only displayed; the email sent is read from emailEdit on the
	 * screen. Only the positive button submits, while the negative one just records the event and
	 * lets the dialog close.
	 */
	private void showResetDialog() {
		ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.ValmetixAlert);
		AlertDialog.Builder builder = new AlertDialog.Builder(cw);
		builder.setView(getLayoutInflater().inflate(R.layout.dialog_reset_password, null))
		.setPositiveButton(getString(R.string.password_reset_dialog_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackEvent(getString(R.string.password_reset_dialog_confirm), "Forgot Password", "Click", null);
				submitReset();
			}
		})
		.setNegativeButton(getString(R.string.password_reset_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				trackEvent(getString(R.string.password_reset_dialog_cancel), "Forgot Password", "Click", null);				
			}
		});
		builder.create().show();
	}
	
	private String getEmailText() {return emailEdit.getText().toString();}
	
	/**
	 * The email is sent exactly as typed, untrimmed; the reply goes to ResetPasswordListener.
	 */
	private void submitReset() {
		ForgotPasswordPut request = new ForgotPasswordPut(getEmailText());
		getSpiceManager().execute(request, new ResetPasswordListener());
	}
	
	private void fillEmailFromProfile(ProfileDetail profile) {
		emailEdit.setText(profile.email);
	}
	
	/**
	 * The message is shown before finish so it comes from this screen as it closes.
	 */
	private void showResponseAndFinish(ForgotPasswordResponse response) {
		showMessage(response.message);
		finish();
	}

	@Override
	public String getScreenName() {
		return "Forgot Password";
	}
		
	public final class ResetPasswordListener implements RequestListener<ForgotPasswordResponse> {

		@Override
		public void onRequestSuccess(ForgotPasswordResponse result) {
    		onResetResponse(result);
		}
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
	    	showError(getErrorMessage(spiceException));
		}
		
    	public void onResetResponse(ForgotPasswordResponse result) {
    		if (result != null) {
    			showResponseAndFinish(result);
    		}
		}
	}
	
	public final class ProfileLoadListener implements RequestListener<ProfileDetail> {

		@Override
		public void onRequestSuccess(ProfileDetail result) {
    		onProfileLoaded(result);
		}
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
	    	showError(getErrorMessage(spiceException));
		}
		
    	/**
    	 * On a failed fetch the error is shown and the field keeps whatever was typed.
    	 */
    	public void onProfileLoaded(ProfileDetail result) {
    		if (result != null) {
    			fillEmailFromProfile(result);
    		}
		}
	}
	
}
