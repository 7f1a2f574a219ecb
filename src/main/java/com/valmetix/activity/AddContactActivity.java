/*
 * Collects one contact (first name, last name, email, phone) from the user and posts it to the
 * server after Contact.isValidContact accepts it. The fields can be typed or prefilled from a
 * contact picked in the device address book. Each time the screen starts it asks the server for
 * the user's contacts, and while none exist the back and up actions are refused. A save runs under
 * the cache key "con", which onCreate rejoins if the activity is recreated mid-request, and the
 * requestPending flag lets only one save run at a time. On success it finishes with result code 3
 * if the add-another button started the save, otherwise 2.
 */
package com.valmetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ContactPost;
import com.valmetix.api.SpiceRequests.ContactsGet;
import com.valmetix.api.model.Contact;
import com.valmetix.api.model.ContactResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * mustAddContact starts true, so back is refused until the first contacts reply reports at least
 * one contact; addAnotherRequested is set by whichever control starts a save and is read only when
 * that save succeeds.
 */
public class AddContactActivity extends BaseActivity {
	/**Logger */
	private static final String TAG = "AddContactActivity";

	/* Data */
	/** Contact Data store */
	@Inject DataStore mDatastore;

	/* UI */
	/** new contact first name field */
	@InjectView(R.id.add_contact_first_name) EditText firstNameField;
	/** new contact last name field */
	@InjectView(R.id.add_contact_last_name) EditText lastNameField;
	/** new contact email field */
	@InjectView(R.id.add_contact_email) EditText emailField;
	/** new contact phone field */
	@InjectView(R.id.add_contact_phone) EditText phoneField;
	/** auto-fill from phone contacts button */
	@InjectView(R.id.add_contact_auto_fill) Button autoFillButton;
	/** divider before 'add more' button */
	@InjectView(R.id.add_contact_add_another_divider) View addAnotherDivider;
	/** add another button */
	@InjectView(R.id.add_contact_add_another) Button addAnotherButton;

	/* Control */
	/** flag to track if a request is pending */
	boolean requestPending = false;
	/** flag to track if add-another was requested */
	boolean addAnotherRequested = false;
	/** cached flag for if the user must add a contact */
	private boolean mustAddContact = true;

	/* Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getString(R.string.add_contact_title));

		setContentView(R.layout.add_contact);

		/* hook into the 'add contact' request if there's one in-flight */
		getSpiceManager().addListenerIfPending(ContactResponse.class,
				"con", new ContactSaveListener());

		setupListeners();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only an intent carrying the "add another" extra as true reveals the divider and second
		// button; without it their visibility is left as the layout sets it.
		if (getIntent().getBooleanExtra("add another", false)) {
			addAnotherDivider.setVisibility(View.VISIBLE);
			addAnotherButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		/* check if we have contacts already */
		loadContacts();
	}

	/* Utility */

	private void pickContact() {
		// Create an intent to "pick" a contact, as defined by the content
		// provider URI
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult: code:" + requestCode + " result:"
				+ resultCode);
		
		// A cancelled pick or any other request code leaves the fields untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// get data
				fillFromContact(data);
				break;
			}
		}
		
	}
	
	private void clearFields() {
		firstNameField.setText("");
		lastNameField.setText("");
		emailField.setText("");
		phoneField.setText("");
	}
	
	private void fillFromContact(Intent data) {
		// Fields are blanked first so a value missing from the picked contact does not keep what
		// was typed before.
		clearFields();
		String phoneNumber = null;
		String email = null;

		Uri contactData = data.getData();
		// The last segment of the picked contact URI is its contact id, used below to filter the
		// email and phone tables by CONTACT_ID.
		String id = contactData.getLastPathSegment();
		Cursor cemails = null;
		Cursor cphones = null;
		Cursor c = getContentResolver().query(contactData, null, null, null,
				null);
		if (c.moveToFirst()) {
			String name = c.getString(c
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			// read email addresses
			cemails = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
					new String[] { id }, null);
			
			// Only the first email row is used; with none, email stays null and the email field
			// stays blank.
			if (cemails.moveToFirst()) {
				int emailIdx = cemails.getColumnIndex(
						ContactsContract.CommonDataKinds.Email.DATA);
				email = cemails.getString(emailIdx);
			}

			// read phone numbers
			List<String> allNumbers = new ArrayList<String>();

			cemails.close();
			// get phone numbers
			cphones = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					new String[] { id }, null);
			int phoneIdx = cphones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			// Every number of the contact is gathered, but only the first one fills the phone
			// field.
			if (cphones.moveToFirst()) {
				while (cphones.isAfterLast() == false) {
					String tempNumber = cphones.getString(phoneIdx);
					allNumbers.add(tempNumber);
					cphones.moveToNext();
				}
				phoneNumber = allNumbers.get(0);
			}
			cphones.close();
			// Splits at the first space only: "Ana Maria Lopez" gives first name "Ana" and last
			// name "Maria Lopez", while a single word fills just the first name and leaves the
			// last name blank.
			String[] splitName = name.split(" ", 2);
			if (splitName.length == 1) {
				firstNameField.setText(splitName[0]);
			} else {
				firstNameField.setText(splitName[0]);
				lastNameField.setText(splitName[1]);
			}
			if (email != null) {
				emailField.setText(email);
			}
			if (phoneNumber != null) {
				phoneField.setText(phoneNumber);
			}
		} else {
			// An empty cursor means the URI matched no contact, so nothing is filled.
			showError("Invalid contact specified");
		}
		c.close();
		
	}


	/* Save Instance */

	/** {@inheritDoc} */
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The four keys here must match those read back in onRestoreInstanceState.
		bundle.putString("first", firstNameField.getText().toString());
		bundle.putString("last", lastNameField.getText().toString());
		bundle.putString("phone", phoneField.getText().toString());
		bundle.putString("email", emailField.getText().toString());
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		firstNameField.setText(savedInstanceState.getString("first"));
		lastNameField.setText(savedInstanceState.getString("last"));
		phoneField.setText(savedInstanceState.getString("phone"));
		emailField.setText(savedInstanceState.getString("email"));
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
			// Up goes through onBackPressed, so it is refused the same way while no contact
			// exists.
			onBackPressed();
			break;
		case R.id.confirm:
			// Confirm clears the add-another flag so a successful save finishes with result code
			// 2.
			addAnotherRequested = false;
			submitContact();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* Back Handler */
	@Override
	public void onBackPressed() {
		// mustAddContact is true until a contacts reply shows at least one contact, including
		// before the first reply arrives.
		if (mustAddContact) {
			/* if it's the first contact, don't let the user go back */
			showError("You must add at least one contact");
			// Reloading gives a later back press the chance to succeed once the server reports a
			// contact.
			loadContacts();
		} else {
			super.onBackPressed();
		}
	}

	/* Contact Requests */
	/** ContactRequest listener for loading contacts to check if there are any */
	private final class ContactsLoadListener implements RequestListener<ContactResponse> {

		@Override
		public void onRequestSuccess(ContactResponse result) {
			updateHasContacts(result);
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			showError(getErrorMessage(spiceException));
		}
		
		public void updateHasContacts(ContactResponse result) {
			// Null or empty results keep the user on this screen; one or more contacts release the
			// back button. A failed load leaves the flag as it was.
			if (result == null) {
				mustAddContact = true;
			} else if (result.results.size() < 1) {
				mustAddContact = true;
			} else {
				mustAddContact = false;
			}
		}
	}

	/**
	 * Loads the current available contacts for the user and updates the
	 * mustAddContact boolean
	 */
	private void loadContacts() {
		// Runs without a cache key, so each call is its own request whose reply goes to a fresh
		// ContactsLoadListener.
		ContactsGet request = new ContactsGet(mDatastore.getAuthToken());
		getSpiceManager().execute(request, new ContactsLoadListener());
	}

	private void submitContact() {
		Log.d(TAG, "addContact() called");
		// Taps while a save is in flight are ignored; the flag is cleared only in
		// ContactSaveListener.
		if (!requestPending) {
			Contact contact = buildContact();
			StringBuilder errorMessage = new StringBuilder();
			// isValidContact fills errorMessage with the text shown when validation fails.
			if (Contact.isValidContact(contact, errorMessage)) {
				// The "con" key is the one onCreate reattaches to, so a save that is still running
				// after a restart reports back here.
				ContactPost request = new ContactPost(contact, mDatastore.getAuthToken());
				// The flag is set before execute so a second tap during the request cannot start
				// another save.
				requestPending = true;
				// start request
				getSpiceManager().execute(request, "con",
						-1L,
						new ContactSaveListener());
			} else {
				/*
				 * display validation error when one of the fields aren't
				 * correct
				 */
				showError(errorMessage.toString());
			}
		}
	}

	/**
	 * RoboSpice request listener
	 */
	private class ContactSaveListener implements RequestListener<ContactResponse> {
		@Override
		public void onRequestSuccess(ContactResponse result) {
			Log.d(TAG, "addContact-onRequestSuccess()");
			// Only a non-null reply records that the user has contacts, drops the cached "con"
			// entry and finishes the screen.
			if (result != null) {
				requestPending = false;
				mDatastore.setHasContacts(true);
				getSpiceManager().removeDataFromCache(ContactResponse.class,
						"con");
				handleContactResponse(result);
			}
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// On failure the flag is cleared so the user can retry, and the cached "con" entry is
			// dropped.
			requestPending = false;
			getSpiceManager().removeDataFromCache(ContactResponse.class,
					"con");
			showError(getErrorMessage(spiceException));
		}

	}

	private void handleContactResponse(ContactResponse response) {
		Log.d(TAG, "handleContactResponse()");
		
		// The caller can tell the two outcomes apart: 3 after the add-another button, 2 after
		// confirm.
		if (addAnotherRequested) {
			this.setResult(3);
		} else {
			this.setResult(2);			
		}
		finish();
	}

	private Contact buildContact() {
		// The contact carries the signed-in user's uuid and the four field texts exactly as typed,
		// with no trimming.
		Contact newContact = new Contact(
				mDatastore.getUserUuid(),
				firstNameField.getText().toString(),
				lastNameField.getText().toString(),
				emailField.getText().toString(),
				phoneField.getText().toString());
		return newContact;
	}

	private void setupListeners() {
		autoFillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button reports its own label as the tracked event name before acting.
				trackEvent(autoFillButton.getText().toString(), "Add Contact", "Click", null);
				pickContact();
			}
		});
		addAnotherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trackEvent(addAnotherButton.getText().toString(), "Add Contact", "Click", null);
				// The flag must be set before submitContact so that handleContactResponse picks
				// result code 3.
				addAnotherRequested = true;
				submitContact();
			}
			
		});
	}

	@Override
	public String getScreenName() {
		return "Add Contact";
	}

}
