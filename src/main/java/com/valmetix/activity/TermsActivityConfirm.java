/*
 * Every exit path sets a result before finishing, so the caller always gets a definite answer.
 * Decline reuses the back handling, so the two stay in step.
 */
package com.valmetix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valmetix.BaseActivity;
import com.valmetix.R;

import roboguice.inject.InjectView;

/**
 * Shows the terms before sign-in or registration. Accept returns RESULT_OK; Decline and Back
 * return RESULT_CANCELED.
 */
public class TermsActivityConfirm extends BaseActivity {
	@InjectView(R.id.terms_confirm_accept) Button acceptButton;
	@InjectView(R.id.terms_confirm_decline) Button declineButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.terms_title);
		setContentView(R.layout.terms_confirm);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(acceptButton.getText().toString(), getScreenName(), "Click", null);
				setResult(RESULT_OK);
				finish();
			}
		});
		declineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(declineButton.getText().toString(), getScreenName(), "Click", null);
				// Goes through onBackPressed, so decline and back share one cancel path.
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result must be set before finish for it to reach the caller. super is not called,
		// because finishing here replaces the default back behaviour.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public String getScreenName() {
		return "Terms - Confirm";
	}
}
