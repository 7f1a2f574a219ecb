package com.valmetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.valmetix.BaseActivity;
import com.valmetix.R;

import roboguice.inject.InjectView;

/**
 * Offers a pro code, a university, or no organization. Choosing none, or any child flow that
 * returns a result other than RESULT_CANCELED, finishes this screen with RESULT_OK.
 */
public class AddOrganizationActivity extends BaseActivity {

	/* UI */
	@InjectView(R.id.add_org_pro) LinearLayout proOption;
	@InjectView(R.id.add_org_uni) LinearLayout uniOption;
	@InjectView(R.id.add_org_none) LinearLayout noneOption;

	/* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar bar = getSupportActionBar();
		bar.setTitle(getString(R.string.add_org_title));

		setContentView(R.layout.add_organization);

		setupOptionClicks();

	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent bundle) {
		// RESULT_CANCELED means the child was cancelled, so this screen stays open for another
		// choice. Request codes 0 and 1 are handled alike.
		if (resultCode != RESULT_CANCELED) {
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
	
	/* Utility */
	
	private void startProFlow() {
		Intent i = new Intent(this, AddProOrganizationActivity.class);
		startActivityForResult(i, 0);
	}
	
	private void startUniFlow() {
		Intent i = new Intent(this, AddUniOrganizationActivity.class);
		startActivityForResult(i, 1);
	}

	/**
	 * set up click listeners to handle the different organization options
	 */
	private void setupOptionClicks() {
		proOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent("Add Pro Code", "Register - Add Organization", "Click", null);
				startProFlow();
			}
		});
		
		uniOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent("Add University", "Register - Add Organization", "Click", null);
				startUniFlow();
			}
		});
		noneOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("No Organization", "Register - Add Organization", "Click", null);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public String getScreenName() {
		return "Register - Add Organization";
	}

}
