/*
 * Collects a tip from the user and posts it to the server against a chosen geofence. onCreate
 * reads an optional location from the launching intent and requests the geofences for it. The
 * reply fills the geofences list and the spinner with their names in the same order, so a spinner
 * position is also a list index. Sending checks, in order, that geofences exist, that the selected
 * one accepts tips and that the description is not empty, then posts the tip, and a non-null reply
 * closes the screen. Both requests share the cache key "con", which the listeners clear after
 * failures and after a successful tip.
 */
package com.valmetix.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.ScreenProvider;
import com.valmetix.api.SpiceRequests.GeofenceGet;
import com.valmetix.api.SpiceRequests.TipPost;
import com.valmetix.api.model.GeofenceModel;
import com.valmetix.api.model.GeofenceResponse;
import com.valmetix.api.model.Tip;
import com.valmetix.api.model.TipResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class TipsActivity extends BaseActivity implements ScreenProvider {

    @Inject DataStore mDatastore;
    @InjectView(R.id.tips_remain_anon) CheckedTextView remainAnonymousBox;
    @InjectView(R.id.tips_include_location) CheckedTextView includeLocationBox;
    @InjectView(R.id.tips_description) EditText descriptionField;
    @InjectView(R.id.tips_names)
    EditText namesField;
    @InjectView(R.id.tips_send_button) Button sendButton;

    // for querying the geofences
    Location lastLocation;
    /**
     * These stay 0 when no location was passed, so the geofence query and any location-bearing tip
     * then use 0, 0.
     */
    float latitude;
    float longitude;
    float accuracy;

    // for storing the actual geofences
    public ArrayList<GeofenceModel> geofences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  ActionBar ab = getSupportActionBar();
	  ab.setDisplayHomeAsUpEnabled(true);
	  ab.setTitle(getString(R.string.tips_title));
	  setContentView(R.layout.tips);
	  
	  setupClickListeners();
	  Intent parent = getIntent();
	  Bundle extras = parent.getExtras();

	  if (extras != null) {
		  lastLocation = (Location)extras.getParcelable("currentLocation");
	  }
	  
	  if (lastLocation != null) {
		  latitude = (float) lastLocation.getLatitude();
		  longitude = (float) lastLocation.getLongitude();
		  accuracy = lastLocation.getAccuracy();
	  }

	  // Initial setup,send request for geofences for the tip
    GeofenceGet request = new GeofenceGet(mDatastore.getAuthToken(), latitude, longitude);
    // The request is sent on every onCreate, with the shared "con" cache key.
    getSpiceManager().execute(request, "con", -1L, new GeofenceListener());
  }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  return super.onCreateOptionsMenu(menu);
	}
	
	  @Override 
	  public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case android.R.id.home:
	    	  // Home is handled as back, and the item is still passed on to the superclass
	    	  // afterwards.
	    	  onBackPressed();
	          break;
	      default:
	          break;
	      }
	      return super.onOptionsItemSelected(item);
	  }
  
  @Override
  public String getScreenName() {
    return "Settings";
  }
  
  private void submitTip() {
      // The first check covers both a reply that has not arrived yet and an empty list; when the
      // list is empty the spinner shows a placeholder with no matching geofence, so this check
      // must come before the index lookup.
      Tip tip;

      // Make sure we have geofences
      if (geofences == null || geofences.size() == 0) {
          showAlert("Cannot submit a tip at this time- no geofences available");
      } else {

          // Get geofence
          Spinner spinner = (Spinner) findViewById(R.id.tips_geofence_spinner);
          int pos = spinner.getSelectedItemPosition();
          // The spinner was filled from geofences in order, so the selected position picks the
          // matching model.
          GeofenceModel chosen_geofence = geofences.get(pos);

          // Verify geofence allows tips
          if (chosen_geofence.accept_tips.equals("false")) {
              // accept_tips is compared as a string, so only the exact value "false" blocks the
              // tip.
              showAlert("Chosen geofence does not accept tips.");
          } else {

              // Get tip contents
              boolean stayAnon = remainAnonymousBox.isChecked();
              boolean includeLoc = includeLocationBox.isChecked();
              // Only an exactly empty description is rejected; text made of spaces passes.
              String tip_description = descriptionField.getText().toString();

              // Ensure tip has text
              if (tip_description.equals("")) {
                  showAlert("Message cannot be blank.");
              } else {

                  String names_involved = namesField.getText().toString();
                  // When location is not included, the tip carries 0, 0 instead of coordinates.
                  if (includeLoc) {
                      tip = new Tip(
                              chosen_geofence.uuid, latitude, longitude, stayAnon, tip_description, names_involved);
                  } else {
                      tip = new Tip(
                              chosen_geofence.uuid, 0, 0, stayAnon, tip_description, names_involved);
                  }
                  
                  TipPost request = new TipPost(tip, mDatastore.getAuthToken());
                  getSpiceManager().execute(request, "con", -1L, new TipListener());

              }
          }
      }
  }

  /**
   * A new adapter replaces the old one on each call.
   */
  private void populateGeofenceSpinner(ArrayList<String> spinnerValues) {
      Spinner spinner = (Spinner) findViewById(R.id.tips_geofence_spinner);
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
              android.R.layout.simple_spinner_dropdown_item, spinnerValues);
      spinner.setAdapter(adapter);
  }

  private void setupClickListeners() {
          remainAnonymousBox.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                  // The click handlers toggle the boxes themselves, since a CheckedTextView does
                  // not change its checked state on a plain click.
                  remainAnonymousBox.toggle();
              }
          });

          includeLocationBox.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                  includeLocationBox.toggle();
              }
          });

          sendButton.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                  submitTip();
              }
          });
  }

    public final class GeofenceListener implements RequestListener<GeofenceResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // After a failure the spinner is never filled and geofences stays null, so sending
            // shows the no-geofences alert.
            getSpiceManager().removeDataFromCache(GeofenceResponse.class, "con");
            showToast(getErrorMessage(spiceException));
        }

        @Override
        public void onRequestSuccess(GeofenceResponse response) {
            handleGeofenceResponse(response);
        }

        public void handleGeofenceResponse(final GeofenceResponse result) {
            if (result != null) {

                ArrayList<String> spinnerValues = new ArrayList<String>();

                // The list is replaced wholesale by the reply's list.
                geofences = result.geofences;
                for (int i = 0; i < geofences.size(); i++)
                    spinnerValues.add(geofences.get(i).name);

                // The placeholder has no matching list entry, which is why submitTip checks the
                // list size before indexing.
                if (geofences.size() == 0)
                    spinnerValues.add("No geofences available");

                // Populate the spinner
                populateGeofenceSpinner(spinnerValues);
            }
        }
    }


    private class TipListener implements RequestListener<TipResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            getSpiceManager().removeDataFromCache(TipResponse.class, "con");
            showToast(getErrorMessage(spiceException));
        }

        @Override
        public void onRequestSuccess(TipResponse response) {
            handleTipResponse(response);
        }

        public void handleTipResponse(final TipResponse result) {
            if (result != null) {
                getSpiceManager().removeDataFromCache(TipResponse.class, "con");
                String successString = "Your tip was successfully submitted!";
                showToast(successString);
                // The screen closes only after a non-null reply; failures leave the form filled so
                // it can be sent again.
                finish();
            }
        }
    }
}
