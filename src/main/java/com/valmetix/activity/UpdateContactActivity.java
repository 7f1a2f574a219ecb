/*
 * Lets the user edit one contact that arrives as JSON in the launching intent, optionally refill
 * its fields from a device contact chosen in the system picker, and then save or delete it through
 * RoboSpice requests. On each resume the user's contact list is fetched, and the delete menu item
 * is shown only when that list holds more than one contact. Confirming the delete dialog fetches
 * the list again, and DeleteCheckListener repeats the count check before calling deleteContact.
 * Saves and deletes both run under the cache key "con" with SaveListener, which clears that entry
 * and finishes the screen on a non-null result. Every edit goes through the single contact field,
 * which buildContactFromFields overwrites from the text fields.
 */
package com.valmetix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.DateFormatter;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ContactDelete;
import com.valmetix.api.SpiceRequests.ContactPut;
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

public class UpdateContactActivity extends BaseActivity {

    /**
     * RoboGuice injects these views once setContentView runs in onCreate, so they can be used from
     * setupAutoFillButton onward.
     */
    @InjectView(R.id.edit_contact_auto_fill) Button autoFillButton;
    @InjectView(R.id.edit_contact_first_name) EditText firstNameField;
    @InjectView(R.id.edit_contact_last_name) EditText lastNameField;
    @InjectView(R.id.edit_contact_email) EditText emailField;
    @InjectView(R.id.edit_contact_phone) EditText phoneField;

    @Inject DataStore mDatastore;

    /**
     * Deserialized from the intent in onCreate. buildContactFromFields mutates and returns this
     * same instance, so the save and delete requests both carry it, and a flag set by one path
     * stays on it.
     */
    Contact contact;

    /**
     * True only when the latest contact-list fetch reported more than one contact. It is read by
     * onPrepareOptionsMenu for the menu and by deleteContact as its gate.
     */
    boolean showDelete = false;

    @Override
    public String getScreenName() {
        return "Edit Contact";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.edit_contact_title));

        setContentView(R.layout.edit_contact);
        // Reattaches a SaveListener to any save or delete request still pending under "con", for
        // example one started before a rotation, so its result can still close this screen.
        getSpiceManager().addListenerIfPending(ContactResponse.class, "con", new SaveListener());

        setupAutoFillButton();

        Gson gson = new Gson();
        // The contact comes from the "json contact" extra. On recreation, onRestoreInstanceState
        // runs after onCreate and replaces these values with the saved field text.
        contact = gson.fromJson(getIntent().getStringExtra("json contact"), Contact.class);
        populateFields(contact);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides delete until a fresh count arrives, so a true value left over from before the
        // pause is not shown.
        showDelete = false;
        fetchDeleteVisibility();
    }

    private void fetchDeleteVisibility() {
        ContactsGet request = new ContactsGet(mDatastore.getCookie());
        getSpiceManager().execute(request, new VisibilityListener());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The listeners call supportInvalidateOptionsMenu after changing showDelete, which makes
        // this run again with the new value.
        menu.findItem(R.id.delete).setVisible(showDelete);
        return super.onPrepareOptionsMenu(menu);
    }

    private void fetchContactsThenDelete() {
        ContactsGet request = new ContactsGet(mDatastore.getCookie());
        getSpiceManager().execute(request, new DeleteCheckListener());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the four field texts under the keys that onRestoreInstanceState reads back.
        bundle.putString("first", firstNameField.getText().toString());
        bundle.putString("last", lastNameField.getText().toString());
        bundle.putString("phone", phoneField.getText().toString());
        bundle.putString("email", emailField.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        firstNameField.setText(savedInstanceState.getString("first"));
        lastNameField.setText(savedInstanceState.getString("last"));
        phoneField.setText(savedInstanceState.getString("phone"));
        emailField.setText(savedInstanceState.getString("email"));
    }

    private void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Request code 0 is matched in onActivityResult to send the picked contact to
        // fillFromPickedContact.
        startActivityForResult(contactPickerIntent, 0);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, meaning any result other than RESULT_OK, leaves the fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    fillFromPickedContact(data);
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

    private void fillFromPickedContact(Intent data) {
        // Clearing first means that anything the picked contact lacks, such as an email, ends up
        // empty instead of keeping the previous value.
        clearFields();

        String displayName = null;
        String phoneNumber = null;
        String contactEmail = null;


        Uri result = data.getData();
        // The last path segment of the picked contact's URI is its contact id, which filters the
        // email and phone queries below.
        String id = result.getLastPathSegment();

        Cursor cursor = getContentResolver().query(result, null, null, null, null);
        // Only the first row's display name is read.
        if (cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        cursor.close();

        cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                new String[]{id}, null);
        // Only the first email row is used.
        if (cursor.moveToFirst()) {
            int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            contactEmail = cursor.getString(emailIdx);
        }

        List<String> allNumbers = new ArrayList<String>();
        cursor.close();
        cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{id}, null);
        int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
        // Walks every phone row into allNumbers, but only the first number is put in the field.
        if (cursor.moveToFirst()) {
           while (cursor.isAfterLast() == false) {
              String tempNumber = cursor.getString(phoneIdx);
               allNumbers.add(tempNumber);
               cursor.moveToNext();
           }
            phoneNumber = allNumbers.get(0);
        }
        cursor.close();

        // Splits at the first space with a limit of 2. "Mary Ann Lee" gives first "Mary" and last
        // "Ann Lee". "Cher" fills only the first name, and the last name stays cleared.
        String[] partialName = displayName.split(" ", 2);
        if (partialName.length == 1) {
            firstNameField.setText(partialName[0]);
        } else {
            firstNameField.setText(partialName[0]);
            lastNameField.setText(partialName[1]);
        }

        if (contactEmail != null) {
            emailField.setText(contactEmail);
        }

        if (phoneNumber != null) {
            phoneField.setText(phoneNumber);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are always inflated. Whether delete shows is decided afterwards in
        // onPrepareOptionsMenu.
        getSupportMenuInflater().inflate(R.menu.delete, menu);
        getSupportMenuInflater().inflate(R.menu.confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.delete:
                trackEvent("Delete Option", "Edit Contact - Delete Dialog", "Click", null);
                showDeleteDialog();
                break;
            case R.id.confirm:
                trackEvent("Confirm Option", "Edit Contact - Delete Dialog", "Click", null);
                saveContact();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ValmetixAlert));

        // The positive button does not delete directly. It re-fetches the contact list so the
        // count check runs on current data.
        alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_delete_contact, null))
                .setPositiveButton(getString(R.string.edit_contact_dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        trackEvent(getString(R.string.edit_contact_dialog_confirm), "Edit Contact - Delete Dialog", "Click", null);
                        fetchContactsThenDelete();
                    }
                })
                .setNegativeButton(getString(R.string.edit_contact_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        trackEvent(getString(R.string.edit_contact_dialog_cancel), "Edit Contact - Delete Dialog", "Click", null);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    // Deletion is only allowed while the user has more than one contact
    private void deleteContact() {
        // The showDelete tested here was just set by DeleteCheckListener from the fresh count.
        Contact contact = buildContactFromFields();
        contact.is_active = false;
        if (showDelete) {
            ContactDelete request = new ContactDelete(contact, mDatastore.getCookie());
            // Shares the "con" key and SaveListener with saving, so a successful delete also
            // closes the screen.
            getSpiceManager().execute(request, "con", -1L,  new SaveListener());
        } else {
            // With one contact, no request is sent and this error is shown instead.
            showError("You must have at least one contact");
        }
    }

    private void saveContact() {
        Contact contact = buildContactFromFields();
        // A refused or failed delete leaves the shared contact marked inactive; a save keeps it.
        contact.is_active = true;
        StringBuilder errors = new StringBuilder();
        // When isValidContact returns false, its messages collected in errors are shown as a
        // single error.
        if (Contact.isValidContact(contact, errors)) {
            // buildContactFromFields returns the same instance again, so this sends the contact
            // that was just validated, with is_active true.
            ContactPut request = new ContactPut(buildContactFromFields(), mDatastore.getCookie());
            getSpiceManager().execute(request, "con", -1L,  new SaveListener());
        } else {
            showError(errors.toString());
        }
    }

    private void closeOnSuccess(ContactResponse response) {
        // The response content is not inspected. Any non-null result ends the screen.
        finish();
    }

    private void populateFields(Contact contactToFill) {
        firstNameField.setText(contactToFill.first_name);
        lastNameField.setText(contactToFill.last_name);
        emailField.setText(contactToFill.email);
        phoneField.setText(contactToFill.phone);
    }

    private Contact buildContactFromFields() {
        contact.first_name = firstNameField.getText().toString();
        contact.last_name = lastNameField.getText().toString();
        contact.email = emailField.getText().toString();
        // Only the phone text is normalized through DateFormatter.normalizePhone. Names and email
        // are stored as typed.
        contact.phone = DateFormatter.normalizePhone(phoneField.getText().toString());

        return contact;
    }

    private void setupAutoFillButton() {
        autoFillButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trackEvent(autoFillButton.getText().toString(), "Edit Contact", "Click", null);
                        pickContact();
                    }
        });
    }

    /**
     * Handles the list fetched after the delete is confirmed. It recomputes showDelete, refreshes
     * the menu, then calls deleteContact, which sends the delete only with more than one contact.
     * A null result clears the flag and sends nothing, with no message.
     */
    private final class DeleteCheckListener implements RequestListener<ContactResponse> {
        @Override
        public void onRequestSuccess(ContactResponse result) {
            handleContactsForDelete(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(getErrorMessage(spiceException));
        }

        public void handleContactsForDelete(ContactResponse result) {
            if (result == null) {
                showDelete = false;
            } else {
                // Two or more contacts are required, so deleting one still leaves at least one.
                if (result.results.size() > 1) {
                    showDelete = true;
                } else {
                    showDelete = false;
                }
                Log.d("Edit Contact", "show delete? " + showDelete);
                supportInvalidateOptionsMenu();
                deleteContact();
            }
        }
    }


    /**
     * Applies the same count rule as DeleteCheckListener but only updates the menu. It is started
     * from onResume.
     */
    private final class VisibilityListener implements RequestListener<ContactResponse> {
        @Override
        public void onRequestSuccess(ContactResponse result) {
            handleContactsForVisibility(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showError(getErrorMessage(spiceException));
        }

        public void handleContactsForVisibility(ContactResponse result) {
            if (result == null) {
                showDelete = false;
            } else {
                if (result.results.size() > 1) {
                    showDelete = true;
                } else {
                    showDelete = false;
                }
                Log.d("Edit Contact", "show delete? " + showDelete);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shared by save and delete. It is also reattached in onCreate to a request still pending
     * under "con".
     */
    class SaveListener implements RequestListener<ContactResponse> {

        @Override
        public void onRequestSuccess(ContactResponse result) {
            handleResult(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the "con" cache entry is removed as on success, the error is shown, and
            // the screen stays open.
            getSpiceManager().removeDataFromCache(ContactResponse.class, "con");
            showError(getErrorMessage(spiceException));
        }

        public void handleResult(ContactResponse result) {
            // A null result neither clears the cache nor closes the screen.
            if (result != null) {
                getSpiceManager().removeDataFromCache(ContactResponse.class, "con");
                closeOnSuccess(result);
            }

        }
    }
}
