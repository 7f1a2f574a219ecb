/*
 * Links the user to an organization by pro code in two requests: the typed code is looked up on
 * the server, and the uuid it returns is sent with the same code in an organization link request.
 * The lookup runs under cache key "vid" and the link under "aff", and each listener drops its
 * cached entry once its reply arrives. A failed lookup shows a not-found message, a failed link
 * shows the server error, and only a successful link finishes the screen with RESULT_OK.
 */
package com.valmetix.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.OrgByProCodeGet;
import com.valmetix.api.SpiceRequests.OrganizationPut;
import com.valmetix.api.model.AffiliateResponse;
import com.valmetix.api.model.OrgByProResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.inject.InjectView;

public class AddProOrganizationActivity extends BaseActivity {

	/* Data */
	@Inject DataStore mDatastore;

	/* Requests */
	private final String affiliateCacheKey = "aff";
	private final String orgCacheKey = "vid";

	/* UI */
	@InjectView(R.id.add_pro_code_edit) EditText codeField;
	
	/* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getString(R.string.add_pro_title));
		setContentView(R.layout.add_pro);
	}

	/* Options Menu */

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.confirm, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handler for clicking menu items.
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.confirm:
			// The code field text is sent as typed; no local check runs first.
			submitCode();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	
	private void submitCode() {
		OrgByProCodeGet request = new OrgByProCodeGet(codeField.getText().toString(),
				mDatastore.getAuthToken());
		// The listener keeps its own copy of the code, so the link request uses the code that was
		// looked up even if the field is edited meanwhile.
		getSpiceManager().execute(request, orgCacheKey,
				-1L,
				new OrgByProListener(codeField.getText().toString()));
	}
	
	private void linkOrganization(String uuid, String requestCode) {
		OrganizationPut request = new OrganizationPut(uuid, mDatastore.getAuthToken(), requestCode);

		getSpiceManager().execute(request, affiliateCacheKey, -1L,
				new AffiliateListener());
	}
	
	/* request listeners */
	
	public final class OrgByProListener implements RequestListener<OrgByProResponse> {
		String requestCode;
		
		public OrgByProListener (String requestcode) {
			requestCode = requestcode;
		}
		
	    @Override
	    public void onRequestFailure(SpiceException spiceException) {
	    	getSpiceManager().removeDataFromCache(OrgByProResponse.class, orgCacheKey);
	      // Any lookup failure, whatever its cause, is reported as code not found.
	      showError(getString(R.string.add_pro_error_not_found));
	    }

	    @Override
	    public void onRequestSuccess(OrgByProResponse result) {
	    	onOrgFound(result);
	    }

	    public void onOrgFound(OrgByProResponse result) {
	    	// A null reply does nothing: no link request starts and the screen stays open.
	    	if (result != null) {
	    		getSpiceManager().removeDataFromCache(OrgByProResponse.class, orgCacheKey);
	    		
	    		linkOrganization(result.uuid, requestCode);
	    	}
	    }
	}
	
	public final class AffiliateListener implements RequestListener<AffiliateResponse> {
	
	    @Override
	    public void onRequestFailure(SpiceException spiceException) {
	    	// A failed link shows the server's message and leaves the screen open so the code can
	    	// be sent again.
	    	getSpiceManager().removeDataFromCache(AffiliateResponse.class, affiliateCacheKey);
	      showError(getErrorMessage(spiceException));
	    }
	
	    @Override
	    public void onRequestSuccess(AffiliateResponse result) {
	    	onAffiliateLinked(result);
	    }
	
	    public void onAffiliateLinked(AffiliateResponse result) {
	    	getSpiceManager().removeDataFromCache(AffiliateResponse.class, affiliateCacheKey);
	    	// AddOrganizationActivity takes RESULT_OK as a reason to finish as well.
	    	setResult(RESULT_OK);
	    	finish();
	    }
	}

	@Override
	public String getScreenName() {
		return "Organization - Add Pro Code";
	}
}
