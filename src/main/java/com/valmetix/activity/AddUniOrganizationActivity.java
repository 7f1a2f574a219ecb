/*
 * Lets the user find a university by name and link to it. Each autocomplete listener remembers the
 * search text it was created for, so only the reply for the current text fills the list. Rows come
 * from OrgListAdapter, and the empty view switches between a prompt, a searching message and a
 * no-results message as requests start and finish. Tapping a row sends an organization link
 * request with that row's uuid under cache key "aff".
 */
package com.valmetix.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.OrgAutocompleteGet;
import com.valmetix.api.SpiceRequests.OrganizationPut;
import com.valmetix.api.model.AffiliateResponse;
import com.valmetix.api.model.OrgAutocompleteCollection;
import com.valmetix.api.model.OrgAutocompleteResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Search-as-you-type list of universities. Tapping a row links that organization, and the screen
 * finishes with RESULT_OK only once the link succeeds.
 */
public class AddUniOrganizationActivity extends BaseActivity {

	
	/* UI */
	@InjectView(R.id.add_uni_list)
	ListView resultsList;
	@InjectView(R.id.add_uni_search)
	EditText searchBox;
	@InjectView(R.id.add_uni_empty)
	TextView emptyText;

	OrgListAdapter resultAdapter;

	/* Data */
	@Inject
	DataStore mDatastore;

	private final String screenName = "Organization - Add University";

	/* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_uni);

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getString(R.string.add_uni_title));

		// The adapter starts on an empty list of its own, and the list shows the add_uni_empty
		// view whenever the adapter has no rows.
		resultAdapter = new OrgListAdapter(new ArrayList<OrgAutocompleteResponse>());
		resultsList.setAdapter(resultAdapter);
		resultsList.setEmptyView(findViewById(R.id.add_uni_empty));
		
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each non-empty edit starts its own request, with no cache key. Clearing the box sends no
				// request, empties the list and brings the prompt back.
				if (s.toString().length() > 0) {
					OrgAutocompleteGet request = new OrgAutocompleteGet(s.toString(),
							mDatastore.getAuthToken());

					// start request
					getSpiceManager().execute(request, new AutocompleteListener());
					// The empty view reads as searching until a reply replaces the text.
					emptyText.setText(R.string.add_uni_empty_searching);
				} else {
					emptyText.setText(R.string.add_uni_empty_search);
					resultAdapter.clearOrgs();
				}
			}
		});
		
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				trackEvent("University Clicked", screenName, "Click", null);
				// position indexes the adapter's current list, so the tapped row's organization is
				// the one linked.
				linkOrganization(resultAdapter.getOrg(position));
			}
		});
		
	}

	/* Options Menu */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* Requests */

	private void linkOrganization(OrgAutocompleteResponse org) {
		// Unlike the pro code flow, this link request carries only the uuid and token.
		OrganizationPut request = new OrganizationPut(org.uuid, mDatastore.getAuthToken());

		getSpiceManager().execute(request, "aff", -1,
				new AffiliateListener());
	}
	

	/* Listeners */

	public final class AutocompleteListener implements RequestListener<OrgAutocompleteCollection> {
		/**
		 * Captured when the listener is built, which is just after the edit that started its
		 * request, so it holds the query this reply belongs to.
		 */
		final String text = searchBox.getText().toString();

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSpiceManager().removeDataFromCache(OrgAutocompleteCollection.class, "list");
			// A failed request empties the list and shows the no-results text, whichever query it
			// was for.
			resultAdapter.clearOrgs();
			emptyText.setText(R.string.add_uni_empty_list);
		}

		@Override
		public void onRequestSuccess(OrgAutocompleteCollection result) {
			onAutocompleteResult(result);
		}

		public void onAutocompleteResult(OrgAutocompleteCollection result) {
			if (!text.equals(searchBox.getText().toString())) return; // a reply to an earlier text, which may come last
			getSpiceManager().removeDataFromCache(OrgAutocompleteCollection.class, "list");
			// The adapter takes the reply's list itself rather than copying it.
			resultAdapter.setOrgs(result.collection);
			emptyText.setText(R.string.add_uni_empty_list);
		}
		
	}

	public final class AffiliateListener implements RequestListener<AffiliateResponse> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// A failed link leaves the screen open with the server's error so another row can be
			// tapped.
			getSpiceManager().removeDataFromCache(AffiliateResponse.class, "aff");
	      showError(getErrorMessage(spiceException));
		}

		@Override
		public void onRequestSuccess(AffiliateResponse result) {
	    	onAffiliateLinked(result);
		}

		public void onAffiliateLinked(AffiliateResponse result) {
	    	getSpiceManager().removeDataFromCache(AffiliateResponse.class, "aff");
	    	setResult(RESULT_OK);
	    	finish();
		}
	}

	@Override
	public String getScreenName() {
		return screenName;
	}

	/* List Adapter */

	private class ResultViewHolder {
		TextView nameText;
	}

	/**
	 * Holds the rows shown in resultsList; positions double as item ids.
	 */
	class OrgListAdapter extends BaseAdapter {

		List<OrgAutocompleteResponse> orgs;
		/**
		 * One holder field is reused by each getView call and only points at the holder of the
		 * view being bound.
		 */
		ResultViewHolder holder;

		public Object getItem(int position) {
			return getOrg(position);
		}

		public OrgListAdapter(List<OrgAutocompleteResponse> orgList) {
			orgs = orgList;
		}

		public void setOrgs(List<OrgAutocompleteResponse> orgList) {
			orgs = orgList;
			notifyDataSetChanged();
		}

		public void clearOrgs() {
			// Empties the current list in place, which after setOrgs is the list taken from the
			// last reply.
			orgs.clear();
			notifyDataSetChanged();
		}

		public int getCount() {
			return orgs.size();
		}

		public OrgAutocompleteResponse getOrg(int position) {
			return orgs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// A new row view is inflated with its holder stored as tag; a recycled one gives its
			// holder back from the tag, saving the findViewById lookup.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.add_uni_list_item,
						null);
				holder = new ResultViewHolder();
				holder.nameText = (TextView) v
						.findViewById(R.id.add_uni_list_item_name);
				v.setTag(holder);
			} else {
				holder = (ResultViewHolder) v.getTag();
			}

			holder.nameText.setText(getOrg(position).name);

			return v;
		}
	}
}
