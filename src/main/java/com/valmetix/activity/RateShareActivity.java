/*
 * Each of the two buttons logs a click event labelled with its own text and then leaves the app:
 * Rate opens a market URI for this package, and Share offers a plain-text message to any app that
 * accepts one.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valmetix.BaseActivity;
import com.valmetix.R;

import roboguice.inject.InjectView;

/**
 * Rate opens the app's store page; Share sends a short text through the chooser.
 */
public class RateShareActivity extends BaseActivity {
	@InjectView(R.id.rate_share_rate) Button rateButton;
	@InjectView(R.id.rate_share_share) Button shareButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.rate_share_title);
		setContentView(R.layout.rate_share);

		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(rateButton.getText().toString(), getScreenName(), "Click", null);
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Uses this app's own package name, so the link follows whatever package the app
				// is built as.
				i.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(i);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(shareButton.getText().toString(), getScreenName(), "Click", null);
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, getString(R.string.rate_share_share_text));
				// The chooser is shown on every share, even when the user has set a default app
				// for plain text.
				startActivity(Intent.createChooser(send, getString(R.string.rate_share_chooser_title)));
			}
		});
	}

	@Override
	public String getScreenName() {
		return "Rate and Share";
	}
}
