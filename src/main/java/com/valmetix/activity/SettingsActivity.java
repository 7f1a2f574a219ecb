/*
 * Shows a list of settings rows and sends each tap to its destination. setupClickListeners runs
 * once from onCreate, after the layout is set, and attaches a listener to every row. Each listener
 * first logs an analytics event with a label and this screen's name, then calls a small open
 * method. Most open methods start an activity in the app. The help and privacy rows reuse one text
 * viewer, passing a title and body as extras, and the attribution and accuracy rows open a URL in
 * an outside viewer through ACTION_VIEW.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.R;
import com.valmetix.BaseActivity;

import roboguice.inject.InjectView;

public class SettingsActivity extends BaseActivity
{

	/**
	 * Each view below is one tappable row; for the text rows, the displayed text also serves as
	 * the analytics label.
	 */
	@InjectView(R.id.settings_contacts)
	TextView contactsView;

	@InjectView(R.id.settings_help)
	TextView helpView;

	@InjectView(R.id.settings_incident_options)
	TextView incidentOptionsView;

	@InjectView(R.id.settings_organizations)
	TextView organizationsView;

	@InjectView(R.id.settings_privacy)
	TextView privacyView;

	@InjectView(R.id.settings_profile)
	TextView profileView;

	@InjectView(R.id.settings_tou)
	TextView termsView;
	
	@InjectView(R.id.settings_attribution)
	ImageView attributionView;
	
	@InjectView(R.id.settings_subscription)
	TextView subscriptionView;

	@InjectView(R.id.settings_rate_share)
	TextView rateShareView;

	@InjectView(R.id.settings_accuracy)
	TextView accuracyView;

	@InjectView(R.id.settings_history)
	TextView historyView;
	
	@InjectView(R.id.settings_tutorial)
	TextView tutorialView;

	/**
	 * setupClickListeners must come after setContentView, because the injected views exist only
	 * once the layout is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.settings_title));
		setContentView(R.layout.settings);

		setupClickListeners();
	}

	/**
	 * Adds no menu items of its own; the action bar keeps the home arrow enabled in onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home arrow acts like the back button, and every item is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Opens the contacts screen with a plain intent. The other in-app targets below are started
	 * the same way, except help and privacy.
	 */
	private void openContacts()
	{
		Intent i = new Intent(this, ContactsActivity.class);
		startActivity(i);
	}

	/**
	 * Help and privacy share ViewTextActivity, which receives the body under the "text" extra and
	 * the heading under "title".
	 */
	private void openHelp()
	{
		Intent i = new Intent(this, ViewTextActivity.class);
        i.putExtra("text", getResources().getString(R.string.lorem_ipsum));
        i.putExtra("title", getResources().getString(R.string.help_title));
        startActivity(i);
	}

	private void openIncidentOptions()
	{
		Intent i = new Intent(this, IncidentOptionsActivity.class);
		startActivity(i);
	}

	private void openOrganizations()
	{
		Intent i = new Intent(this, OrganizationSettingsActivity.class);
		startActivity(i);
	}

	private void openPrivacy()
	{
		Intent i = new Intent(this, ViewTextActivity.class);
        i.putExtra("text", getString(R.string.privacy));
        i.putExtra("title", getResources().getString(R.string.privacy_view_title));
        startActivity(i);
	}

	private void openProfile()
	{
		Intent i = new Intent(this, EditProfileActivity.class);
		startActivity(i);
	}
	
	private void openSubscription()
	{
		Intent i = new Intent(this, SubscriptionInfoActivity.class);
		startActivity(i);
	}

	private void openTerms()
	{
		Intent i = new Intent(this, TermsActivity.class);
		startActivity(i);
	}
	
	/**
	 * ACTION_VIEW lets the system pick an app that can open the URL.
	 */
	private void openAttributionWebsite()
	{
		String url = "http://www.developer.example/";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	private void openAccuracyTips()
	{
		// The address comes from a string resource, so it can change without touching this code.
		String url = getString(R.string.accuracy_tips_url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void openRateShare()
	{
		Intent i = new Intent(this, RateShareActivity.class);
		startActivity(i);
	}

	private void openIncidentHistory()
	{
		Intent i = new Intent(this, IncidentHistoryActivity.class);
		startActivity(i);
	}
	
	private void openTutorial() {
	    Intent i = new Intent(this, TutorialActivity.class);
	    startActivity(i);
	}

	/**
	 * Each listener logs before it navigates. For text rows the label is the row's displayed text,
	 * so changing a row's wording also changes its logged label.
	 */
	private void setupClickListeners()
	{
		contactsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(contactsView.getText().toString(), getScreenName(), "Click", null);
				openContacts();
			}
		});

		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(helpView.getText().toString(), getScreenName(), "Click", null);
				openHelp();
			}
		});

		incidentOptionsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(incidentOptionsView.getText().toString(), getScreenName(), "Click", null);
				openIncidentOptions();
			}
		});

		organizationsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(organizationsView.getText().toString(), getScreenName(), "Click", null);
				openOrganizations();
			}
		});

		privacyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(privacyView.getText().toString(), getScreenName(), "Click", null);
				openPrivacy();
			}
		});

		profileView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(profileView.getText().toString(), getScreenName(), "Click", null);
				openProfile();
			}
		});

		termsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(termsView.getText().toString(), getScreenName(), "Click", null);
				openTerms();
			}
		});

		// The attribution row is an image with no text, so its event uses a fixed label.
		attributionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent("Attribution", getScreenName(), "Click", null);
				openAttributionWebsite();
			}
		});
		
		subscriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				trackEvent(subscriptionView.getText().toString(), getScreenName(), "Click", null);
				openSubscription();
			}
		});

		rateShareView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trackEvent(rateShareView.getText().toString(), getScreenName(), "Click", null);
				openRateShare();
			}
		});

		accuracyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trackEvent(accuracyView.getText().toString(), getScreenName(), "Click", null);
				openAccuracyTips();
			}
		});

		historyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trackEvent(historyView.getText().toString(), getScreenName(), "Click", null);
				openIncidentHistory();
			}
		});
		
		tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(tutorialView.getText().toString(), getScreenName(), "Click", null);
                openTutorial();
            }
        });

	}
	
	/**
	 * Also passed as the category in every event logged by this screen's listeners.
	 */
	@Override
	public String getScreenName() {
		return "Settings";
	}

}
