/*
 * Signs the user in and then runs a chain of three service calls, each started by the previous
 * one's success. Submit posts a LoginRequest built from the fields. onLoginSuccess stores the
 * uuid, the cookie and the typed credentials, then posts a DeviceRequest. onDeviceRegistered
 * stores the device uuid, asks GCM for a registration if the device has none, and fetches
 * contacts. The contacts listener records whether any contacts exist and finishes with RESULT_OK.
 * The submit button stays disabled from the tap until the device step answers or the login or
 * device step fails.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ContactsGet;
import com.valmetix.api.SpiceRequests.DevicePost;
import com.valmetix.api.SpiceRequests.LoginPost;
import com.valmetix.api.model.ContactResponse;
import com.valmetix.api.model.DeviceRequest;
import com.valmetix.api.model.DeviceResponse;
import com.valmetix.api.model.LoginRequest;
import com.valmetix.api.model.LoginResponse;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.inject.InjectView;

/**
 * This class represents the login screen.
 */
public class LoginActivity extends BaseActivity {

    /** The email edit field. */
    @InjectView(R.id.login_edit_email)
    EditText emailField;

    /** The password edit field. */
    @InjectView(R.id.login_edit_password)
    EditText passwordField;

    /** The submit button. */
    @InjectView(R.id.login_button_submit)
    Button submitButton;

     /** The password reset button. */
    @InjectView(R.id.login_button_forgot_password)
    Button forgotPasswordButton;

    /** The data store. */
    @Inject
    DataStore mDatastore;

    
    private final String screenName = "Sign In";
    
    /** The login request cache key. */
    private final String loginCacheKey = "login";

    /** The device request cache key. */
    private final String deviceCacheKey = "dev";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.login_title));
        setContentView(R.layout.login);

        // A saved state means the activity was recreated, for example after rotation. New
        // listeners are hooked onto login or device requests still in flight under the same class
        // and key, so their answers are not lost.
        if (savedInstanceState != null) {
            getSpiceManager().addListenerIfPending(LoginResponse.class, loginCacheKey,
                    new LoginRequestListener());
            getSpiceManager().addListenerIfPending(DeviceResponse.class, deviceCacheKey,
                    new DeviceRequestListener());
        }

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	trackEvent(submitButton.getText().toString(), getScreenName(), "Click", null);
                // The button stays disabled while a login is in flight so that repeated taps
                // cannot start duplicate logins.
                LoginActivity.this.submitButton.setEnabled(false); // disable
                                                                   // button
                                                                   // while
                                                                   // loading
                LoginPost request =
                        new LoginPost(buildLoginRequest());
                // The fixed "login" key is what lets addListenerIfPending find this request after
                // recreation.
                getSpiceManager().execute(request, loginCacheKey,
                        -1L, new LoginRequestListener());
            }
        });
    	
        this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	trackEvent(forgotPasswordButton.getText().toString(), getScreenName(), "Click", null);
            	openForgotPassword();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The field contents are saved under "email" and "pass", the same keys
        // onRestoreInstanceState reads back.
        savedInstanceState.putString("email", this.emailField.getText()
                .toString());
        savedInstanceState.putString("pass", this.passwordField.getText()
                .toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.emailField.setText(savedInstanceState.getString("email"));
        this.passwordField.setText(savedInstanceState.getString("pass"));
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

    /**
     * Builds login request object.
     * 
     * @return the login request
     */
    public LoginRequest buildLoginRequest() {
        // The text is sent exactly as typed, without trimming, and empty fields are sent too.
        String email = this.emailField.getText().toString();
        String password = this.passwordField.getText().toString();
        return new LoginRequest(email, password);
    }

    /**
     * Called on login requests success.
     * 
     * @param response
     *            the response
     */
    public void onLoginSuccess(LoginResponse response) {
        // The cookie must be stored first, because the device request below reads it back from
        // DataStore.
        this.mDatastore.setUserUuid(response.user_uuid);
        this.mDatastore.setCookie(response.cookie);
        // The credentials are read from the fields when the login succeeds, not when submit was
        // tapped.
        this.mDatastore.setUsername(this.emailField.getText().toString());
        this.mDatastore.setPassword(this.passwordField.getText().toString());

        DevicePost request =
                new DevicePost(new DeviceRequest(
                        this.mDatastore.getUserUuid()), this.mDatastore.getCookie());
        getSpiceManager().execute(
                request,
                deviceCacheKey,
                -1L,
                new DeviceRequestListener());
    }

    /**
     * This method is called on successful device registration.
     * 
     * @param response
     *            the response
     */
    public void onDeviceRegistered(DeviceResponse response) {
        this.mDatastore.setDeviceUuid(response.uuid);
        // checkDevice throws on devices without GCM support. That exception is swallowed so that
        // login still continues to the contacts step.
        try {
            GCMRegistrar.checkDevice(this);
        } catch (Exception e) {
            // failures of this check are ignored
        }

        GCMRegistrar.checkManifest(this);
        String regId = GCMRegistrar.getRegistrationId(this);
        // An empty registration id means this device has no GCM registration yet, so one is
        // requested. Otherwise the existing id is kept.
        if (regId.equals("")) {
            GCMRegistrar.register(this,
                    "YOUR_GCM_SENDER_ID");
        } else {
            Log.v("Registration", "Already Registered");
        }

        // Contacts are fetched whatever the GCM outcome, and their answer is what ends this
        // activity.
        fetchContacts();
    }

    /**
     * Finish activity with result.
     */
    public void finishWithResult() {
        // Reports success to the activity that started this screen, then closes it.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fetch contacts.
     */
    private void fetchContacts() {
        ContactsGet request =
                new ContactsGet(this.mDatastore.getCookie());
        // This request has no cache key, so unlike login and device it cannot be reattached after
        // recreation.
        getSpiceManager().execute(request, new ContactsRequestListener());
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * This class is an internal listener for login request callback.
     */
    public final class LoginRequestListener implements RequestListener<LoginResponse> {

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
         */
        @Override
        public void onRequestSuccess(LoginResponse result) {
            handleResult(result);
        }

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Re-enabling the button lets the user retry, and the key's cached data is removed so
            // that no leftover entry remains under "login".
            LoginActivity.this.submitButton.setEnabled(true);
            getSpiceManager().removeDataFromCache(LoginResponse.class, loginCacheKey);
            LoginActivity.this.showError(LoginActivity.this.getErrorMessage(spiceException));
        }

        public void handleResult(LoginResponse result) {
            if (result != null) {
                // The cached response is removed before it is used, so nothing from this sign-in
                // stays stored under the key.
                getSpiceManager().removeDataFromCache(LoginResponse.class, loginCacheKey);
                LoginActivity.this.onLoginSuccess(result);
            }
        }
    }

    /**
     * This class is an internal listener for device register callback.
     */
    public final class DeviceRequestListener implements RequestListener<DeviceResponse> {

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
         */
        @Override
        public void onRequestSuccess(DeviceResponse result) {
            handleResult(result);
        }

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            LoginActivity.this.submitButton.setEnabled(true);
            getSpiceManager().removeDataFromCache(DeviceResponse.class, deviceCacheKey);
            LoginActivity.this.showError(LoginActivity.this.getErrorMessage(spiceException));
        }

        public void handleResult(DeviceResponse result) {
            // The button is re-enabled even when the result is null, in which case the chain stops
            // here without finishing the activity.
            LoginActivity.this.submitButton.setEnabled(true);
            if (result != null) {
                getSpiceManager().removeDataFromCache(DeviceResponse.class, deviceCacheKey);
                LoginActivity.this.onDeviceRegistered(result);
            }
        }
    }

    /**
     * This class is an internal listener for get contacts request callback.
     */
    private final class ContactsRequestListener implements RequestListener<ContactResponse> {

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
         */
        @Override
        public void onRequestSuccess(ContactResponse result) {
            handleResult(result);
        }

        /**
         * (non-Javadoc)
         * 
         * @see com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException)
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            LoginActivity.this.showError(LoginActivity.this.getErrorMessage(spiceException));
            // A failed contacts fetch still completes the sign-in, and it marks the user as having
            // contacts.
            LoginActivity.this.mDatastore.setHasContacts(true);
            LoginActivity.this.finishWithResult();
        }

        public void handleResult(ContactResponse result) {
            // A null result or one with an empty results list sets hasContacts to false. For
            // example, zero results gives false and one or more gives true.
            if (result == null) {
                LoginActivity.this.mDatastore.setHasContacts(false);
            } else if (result.results.size() < 1) {
              LoginActivity.this.mDatastore.setHasContacts(false);
            } else {
                LoginActivity.this.mDatastore.setHasContacts(true);
            }
            LoginActivity.this.finishWithResult();
        }

    }

	/**
	 * The fixed "Sign In" label this screen reports.
	 */
	@Override
	public String getScreenName() {
		return screenName;
	}
}
