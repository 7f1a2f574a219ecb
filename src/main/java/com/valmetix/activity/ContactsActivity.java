/*
 * Lists the user's contacts fetched from the server, lets the user edit one, and lets them add one
 * while fewer than three exist. Each onStart sends a contacts request with the stored auth token,
 * and the listener hands a non-null result to updateContacts. That method swaps the adapter's list
 * and may switch on the add flag. The add item is created hidden and shown only by
 * onPrepareOptionsMenu when that flag is set. onResume clears the flag, so the item stays hidden
 * until a fresh response turns it back on. Tapping a row passes that contact to the edit screen as
 * JSON.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ContactsGet;
import com.valmetix.api.model.Contact;
import com.valmetix.api.model.ContactResponse;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class ContactsActivity extends BaseActivity {
	private final String contactsKey = "contacts";
	@InjectView(R.id.contacts_list) ListView contactsList;
	
	@Inject DataStore mDatastore;
	ContactAdapter adapter;
	
	/**
	 * Read by onPrepareOptionsMenu; set only by updateContacts and cleared on each resume.
	 */
	boolean addMenuVisible = false;
	boolean loaded = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.contacts_title));
		
		this.setContentView(R.layout.contacts);

		// Starting with an empty list lets getCount return 0 before the first response arrives.
		adapter = new ContactAdapter(new ArrayList<Contact>());
		contactsList.setAdapter(adapter);
		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Row position indexes straight into the adapter's list, matching getItemId.
				openEditContact(adapter.getContact(position));
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start refreshes the list after returning from the add or edit
		// screens.
		loadContacts();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		addMenuVisible = false;
		// Forces onPrepareOptionsMenu to run again with the cleared flag.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    switch(itemId) {
	    	case R.id.add:
	    		openAddContact();
	    		break;
	    	case android.R.id.home:
	    		this.onBackPressed();
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.add, menu);
		MenuItem addContact = menu.findItem(R.id.add);
		// Hidden by default; only onPrepareOptionsMenu ever makes it visible.
		addContact.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This branch only shows the item and never hides it.
		if (addMenuVisible) {
			menu.findItem(R.id.add).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void openAddContact() {
		Intent i = new Intent(this, AddContactActivity.class);
		startActivity(i);
	}
	
	private void loadContacts() {
		ContactsGet request = new ContactsGet(mDatastore.getAuthToken());
		getSpiceManager().execute(request, new ContactsLoadListener());
	}
	
	/**
	 * Open update contact activity
	 * @param contactToEdit Contact object for editing
	 */
	private void openEditContact(Contact contactToEdit) {
		Intent intent = new Intent(this, UpdateContactActivity.class);
		// The extra key, space included, must match the key the edit screen reads to rebuild the
		// contact.
		intent.putExtra("json contact", new Gson().toJson(contactToEdit));
		startActivity(intent);
	}
	
	/**
	 * Handle Contacts Request Result
	 */
	public final class ContactsLoadListener implements RequestListener<ContactResponse> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			showError(getErrorMessage(spiceException));
		}
		
		@Override
		public void onRequestSuccess(ContactResponse response) {
			handleResult(response);
		}
		
		public void handleResult(ContactResponse result) {
			if (result != null) {
				updateContacts(result);
			}
		}
	}
	
	private void updateContacts(ContactResponse response) {
		// The adapter keeps the response's list itself as its data, replacing the previous one.
		adapter.setContacts(response.results);
		try {
			// If the refresh throws, the screen shows a message, closes, and skips the add-item
			// check below.
			adapter.notifyDataSetInvalidated();
		} catch (Exception e) {
			showMessage("Unable to retrieve contacts. Please try again later.");
			this.finish();
			return;
		}
		// Contacts can only be added while fewer than three exist
		if (response.results.size() < 3) {
			// For example, two contacts make the item appear, while three leave it hidden from the
			// last resume.
			addMenuVisible = true;
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Analytics category for this screen
	 */
	@Override
	public String getScreenName() {
		// A fixed analytics name, separate from the action bar title resource.
		return "Settings - Contact";
	}
	
	/**
	 * Custom contact adapter
	 */
	class ContactAdapter extends BaseAdapter {
		/**
		 * Holds the row holder from the most recent getView call; it is reassigned on every call.
		 */
		ContactViewHolder holder;
		List<Contact> contacts;
		
		public ContactAdapter(List<Contact> contacts) {
			this.contacts = contacts;
		}
		
		public void setContacts(List<Contact> contacts) {
			this.contacts = contacts;
		}
		
		@Override
		public Object getItem(int position) {
			return getContact(position);
		}
		
		@Override
		public int getCount() {
			return contacts.size();
		}
		
		public Contact getContact(int position) {
			// A position outside the current list throws IndexOutOfBoundsException.
			return contacts.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are not stable when the list is replaced.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// A new row is inflated without a parent, and its holder is stored as the tag for
				// later reuse.
				row = getLayoutInflater().inflate(R.layout.contacts_list_item, null);
				holder = new ContactViewHolder();
				holder.nameView = (TextView)row.findViewById(R.id.contact_list_name);
				row.setTag(holder);
			} else {
				// A recycled row reuses its cached holder instead of looking the view up again.
				holder = (ContactViewHolder)row.getTag();
			}
			
			// First and last names are joined by one space; a null part is rendered as the text
			// "null" by string concatenation.
			holder.nameView.setText(getContact(position).first_name + " " + getContact(position).last_name);
			return row;
		}
	}

	
	/**
	 * Caches the name TextView so findViewById runs once per inflated row.
	 */
	private class ContactViewHolder {
		TextView nameView;
	}
}
