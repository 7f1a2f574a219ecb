/*
 * Acts as the subscription step of the registration chain: subscribe opens the purchase screen for
 * a result, and dismiss finishes this screen with RESULT_CANCELED. When the purchase screen
 * returns, its outcome is passed on to the caller as RESULT_CANCELED or RESULT_OK and this screen
 * finishes.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.MainApp;
import com.valmetix.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class SubscribeFirstTimeActivity extends BaseActivity {
	@InjectView(R.id.subscribe_first_time_subscribe) Button subscribeButton;
	@InjectView(R.id.subscribe_first_time_dismiss) Button dismissButton;
	@Inject DataStore mDatastore;

	private final int startStep = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.splash_title);

		Log.i(MainApp.TAG, "onCreate");
		setContentView(R.layout.subscribe_first_time_notify);

		subscribeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(subscribeButton.getText().toString(), "Register - Subscribe", "Click", null);
				Intent intent = new Intent(SubscribeFirstTimeActivity.this, SubscriptionPurchaseActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(dismissButton.getText().toString(), "Register - Subscribe", "Click", null);
				dismiss();
			}
		});


	}
	
	public void dismiss()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		// Any purchase result other than cancel becomes RESULT_OK. Other request codes are
		// ignored, and the screen stays open.
		if(requestCode == 1)
		{
			if(resultCode == RESULT_CANCELED)
				setResult(RESULT_CANCELED);
			else
				setResult(RESULT_OK);

			finish();
		}
	}
	
	@Override
	public String getScreenName() {
		return "Register - Subscribe";
	}
}
