/*
 * Shows a swipeable pager of four splash images with login and register buttons, and both buttons
 * first open the terms confirmation screen for a result. onActivityResult chains the next screens
 * by request code: register runs terms (0), register (1), organization (3), subscribe prompt (6),
 * then add contact (4), which can repeat; login runs terms (5) then login (2). The
 * currentlyRegistering flag is saved and restored with contactCount, and it keeps onResume from
 * leaving this screen while the registration chain runs. Once a token, username and password are
 * stored and no registration is running, onResume moves on to the incident screen, or to add
 * contact when the login screen has returned and no contacts are stored.
 */
package com.valmetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.MainApp;
import com.valmetix.R;
import com.valmetix.fragment.ImageFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SplashActivity extends BaseActivity {
	@InjectView(R.id.splash_login) Button loginButton;
	@InjectView(R.id.splash_register) Button registerButton;
	@Inject DataStore mDatastore;
	@InjectView(R.id.splash_vp) ViewPager pager;

	ImagePagerAdapter pagerAdapter;
	boolean currentlyRegistering;
	int contactCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.splash_title);

		currentlyRegistering = false;

		Log.i(MainApp.TAG, "onCreate");
		setContentView(R.layout.splash_page);

		pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pagerAdapter.addImage(R.drawable.splash);
		pagerAdapter.addImage(R.drawable.splash1);
		pagerAdapter.addImage(R.drawable.splash2);
		pagerAdapter.addImage(R.drawable.splash3);
		// A negative page margin pulls neighbouring pages 30dp closer so they overlap; on a screen
		// with density 2.0, applyDimension gives 60px and the margin becomes -60.
		int marginDp = 30;
		int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, this.getResources().getDisplayMetrics());
		pager.setPageMargin(-marginPx);
		// With four pages, a limit of three on each side keeps every page's fragment alive
		// whichever page is showing.
		pager.setOffscreenPageLimit(3);

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(loginButton.getText().toString(), "Introduction", "Click", null);
				Intent intent = new Intent(SplashActivity.this, TermsActivityConfirm.class);
				// Request code 5 marks the login path, so when the terms screen returns,
				// onActivityResult opens login rather than registration (code 0).
				startActivityForResult(intent, 5);
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(registerButton.getText().toString(), "Introduction", "Click", null);
				Intent intent = new Intent(SplashActivity.this, TermsActivityConfirm.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	public void onResume() {
		super.onResume();
		Log.d("SplashActivity", "onResume() called");

		// All three stored credentials must be present. The currentlyRegistering check stops the
		// screen from jumping to the incident screen between steps of the registration chain, each
		// of which resumes this activity.
		if (!currentlyRegistering &&
				mDatastore.getAuthToken() != null &&
				mDatastore.getUsername() != null &&
				mDatastore.getPassword() != null) {
			Log.d("SplashActivity", "openIncident in onResume");
			checkSubscriptionStatusAndOpenIncident();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onRestoreInstanceState, including the space in "contact
		// count".
		outState.putInt("contact count", contactCount);
		outState.putBoolean("currentlyRegistering", currentlyRegistering);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		contactCount = savedInstanceState.getInt("contact count");
		currentlyRegistering = savedInstanceState.getBoolean("currentlyRegistering");
	}

	/**
	 * Set only when the login screen returns (request code 2). It is not saved in instance state,
	 * so a recreated activity starts with it false.
	 */
	private boolean loggedIn = false;

	public void checkSubscriptionStatusAndOpenIncident() {
		Log.d("checkSubscriptionStatusAndOpenIncident() should ask to subscribe: ", mDatastore.shouldAskToSubscribe() + "");
		// Add contact opens only after a login with no stored contacts. In that case this activity
		// is not finished and stays beneath it, whereas the incident path finishes it.
		if (!mDatastore.hasContacts() && loggedIn) {
			Log.d("Splash Activity", "has contacts = false. Opening AddContact Activity");
			openAddContact();
		} else {
			Log.d("Splash Activity", "Opening Incident Activity");
			Intent i = new Intent(this, IncidentActivity.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// For the terms screen on the register path, any result other than cancel starts
		// registration and raises the flag before the register screen opens.
		if (requestCode == 0) {
			// Register Task
			if (resultCode != Activity.RESULT_CANCELED) {
				currentlyRegistering = true;
				Intent intent = new Intent(SplashActivity.this, RegisterActivity.class);
				startActivityForResult(intent, 1);
			}
		} else {
			if (requestCode == 1) {
				if (resultCode == Activity.RESULT_CANCELED) {
					// Backing out of the form ends the registration chain.
					currentlyRegistering = false;
					return;
				}
				currentlyRegistering = true;
				Intent intent = new Intent(SplashActivity.this, AddOrganizationActivity.class);
				startActivityForResult(intent, 3);
			}
			// The result code of the organization screen is not checked, so the subscribe prompt
			// opens whether or not that step was cancelled; the same holds for the prompt at
			// request code 6.
			if (requestCode == 3) {
				Intent intent = new Intent(SplashActivity.this, SubscribeFirstTimeActivity.class);
				startActivityForResult(intent, 6);
			}
			if (requestCode == 6) {
				currentlyRegistering = true;
				Intent intent = new Intent(SplashActivity.this, AddContactActivity.class);
				intent.putExtra("add another", true);
				// Counts contact screens opened in this chain, starting at one for the screen
				// about to open.
				contactCount = 1;
				startActivityForResult(intent, 4);
			}
			// Add contact Result
			if (requestCode == 4) {
				// Cancel and result 2 end the chain, result 3 opens one more contact screen, and
				// any other result leaves the flag as it is. Trace: count 1, result 3 → count 2
				// and the extra is set; another result 3 → count stays 2 and the next screen gets
				// no "add another" extra.
				if (resultCode == Activity.RESULT_CANCELED) {
					currentlyRegistering = false;
				} else if (resultCode == 2) {
					currentlyRegistering = false;
				} else if (resultCode == 3) {
					currentlyRegistering = true;
					Intent intent = new Intent(SplashActivity.this, AddContactActivity.class);
					if (contactCount < 2) {
						contactCount++;
						intent.putExtra("add another", true);
					}
					startActivityForResult(intent, 4);
				}
			}
			if (requestCode == 5) {
				// Cancelling the terms screen on the login path returns to the splash without
				// opening login.
				if (resultCode == Activity.RESULT_CANCELED) return;
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivityForResult(intent, 2);
			}
			if (requestCode == 2) {
				Log.d("SplashActivity", "login requestCode");
				// Set whatever the login result code is; the following onResume uses it to choose
				// between add contact and incident.
				loggedIn = true;
			}
		}
	}

	private void openAddContact() {
		Log.d("SplashActivity", "openAddContact()");
		Intent i = new Intent(this, AddContactActivity.class);
		// SINGLE_TOP delivers the intent to an AddContactActivity already at the top of the task
		// instead of stacking a second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	@Override
	public String getScreenName() {
		return "Introduction";
	}

	/**
	 * Holds its page fragments in a list, so getItem returns the stored instance for a position
	 * and getCount is the list size.
	 */
	class ImagePagerAdapter extends FragmentPagerAdapter {
		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		List<Fragment> fragments = new ArrayList<Fragment>();

		public void addImage(int image) {
			fragments.add(new ImageFragment(image));
			// Images are added after the adapter is attached to the pager, so the pager must be
			// told the page count changed.
			this.notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int i) {
			return fragments.get(i);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
