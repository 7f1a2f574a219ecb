/*
 * Shows the user's current organization and lets them add a professional or university
 * organization or remove the current one. Every onResume reloads the profile detail using the
 * stored user uuid and cookie, so coming back from the add screens refreshes the name.
 * showProfileDetail keeps the detail and makes the remove controls visible when an organization
 * name is present. Removing sends UnaffiliatePut with that detail's organization uuid, then
 * reloads the detail and hides the remove controls. Both requests use fixed keys, "detail" and
 * "unaffiliate", and the cached data for each key is removed after every answer.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ProfileDetailGet;
import com.valmetix.api.SpiceRequests.UnaffiliatePut;
import com.valmetix.api.model.ProfileDetail;
import com.valmetix.api.model.UnaffiliateResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.inject.InjectView;

/**
 * This class is for managing user's organization options.
 */
public class OrganizationSettingsActivity extends BaseActivity {

    /** The add professional organization button. */
    @InjectView(R.id.settings_organizations_add_pro)
    TextView addProButton;

    /** The associate university scan button. */
    @InjectView(R.id.settings_organizations_add_uni)
    TextView addUniButton;

    @InjectView(R.id.settings_organizations_associated_name)
    TextView associatedNameView;

    @InjectView(R.id.settings_organization_remove_divider)
    View removeDivider;

    /** The remove organization association button. */
    @InjectView(R.id.settings_organization_remove_org)
    ImageView removeOrgButton;

    /** The data store. */
    @Inject
    DataStore mDatastore;

    /** The profile detail. */
    ProfileDetail profileDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_settings);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.settings_organizations_title));
        bindClickListeners();
    }

    /**
     * Reloading on every resume, not only on create, picks up an organization added on the screens
     * opened from here.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadProfileDetail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadProfileDetail() {
        ProfileDetailGet request =
                new ProfileDetailGet(this.mDatastore.getUserUuid(),
                        this.mDatastore.getCookie());
        getSpiceManager().execute(request, "detail",
                -1L, new ProfileDetailRequestListener());
    }

    private void openAddPro() {
        startActivity(new Intent(this, AddProOrganizationActivity.class));
    }

    private void openAddUni() {
        startActivity(new Intent(this, AddUniOrganizationActivity.class));
    }

    /**
     * profileDetail is set in showProfileDetail, which is the same step that makes the remove
     * button visible.
     */
    private void unaffiliate() {
        UnaffiliatePut request =
                new UnaffiliatePut(this.profileDetail.organization_uuid,
                        this.mDatastore.getCookie());
        getSpiceManager().execute(request, "unaffiliate",
                -1L,
                new UnaffiliateRequestListener());
    }

    private void showProfileDetail(ProfileDetail response) {
        this.profileDetail = response;
        // With no organization name the remove controls are not made visible here. They keep
        // whatever visibility they already had.
        if (this.profileDetail.organization_name != null) {
            this.associatedNameView
                    .setText(this.profileDetail.organization_name);
            this.removeDivider.setVisibility(View.VISIBLE);
            this.removeOrgButton.setVisibility(View.VISIBLE);
        } else {
            this.associatedNameView
                    .setText(R.string.settings_organizations_associated_empty);
        }
    }

    private void onUnaffiliated(UnaffiliateResponse response) {
        // The reload runs in the background while the controls are hidden straight away. INVISIBLE
        // keeps their space in the layout.
        loadProfileDetail();
        this.removeDivider.setVisibility(View.INVISIBLE);
        this.removeOrgButton.setVisibility(View.INVISIBLE);
    }

    private void bindClickListeners() {
        this.addProButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	trackEvent(addProButton.getText().toString(), getScreenName(), "Click", null);
                openAddPro();
            }
        });
        this.addUniButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	trackEvent(addUniButton.getText().toString(), getScreenName(), "Click", null);
                openAddUni();
            }
        });
        this.removeOrgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	trackEvent("Delete Org", getScreenName(), "Click", null);
                unaffiliate();
            }
        });
    }

    public final class ProfileDetailRequestListener implements RequestListener<ProfileDetail> {

        @Override
        public void onRequestSuccess(ProfileDetail result) {
            handleResult(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the previous name and controls stay on screen.
            getSpiceManager().removeDataFromCache(ProfileDetail.class, "detail");
            OrganizationSettingsActivity.this.showError(OrganizationSettingsActivity.this
                    .getErrorMessage(spiceException));
        }

        public void handleResult(ProfileDetail result) {
            // A null result changes nothing on screen.
            if (result != null) {
                getSpiceManager().removeDataFromCache(ProfileDetail.class, "detail");
                showProfileDetail(result);
            }
        }

    }

    public final class UnaffiliateRequestListener implements RequestListener<UnaffiliateResponse> {

        @Override
        public void onRequestSuccess(UnaffiliateResponse result) {
            handleResult(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            getSpiceManager().removeDataFromCache(UnaffiliateResponse.class,
                    "unaffiliate");
            OrganizationSettingsActivity.this.showError(OrganizationSettingsActivity.this
                    .getErrorMessage(spiceException));
        }

        public void handleResult(UnaffiliateResponse result) {
            if (result != null) {
                getSpiceManager().removeDataFromCache(UnaffiliateResponse.class,
                        "unaffiliate");
                onUnaffiliated(result);
            }
        }

    }

	/**
	 * The label this screen reports in its trackEvent calls.
	 */
	@Override
	public String getScreenName() {
		return "Settings - Organizations";
	}

}
