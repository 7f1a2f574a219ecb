/*
 * Counts down a chosen duration on screen while registering a timer with a server and handing the
 * countdown to a background location service. onCreate reads the duration and location from the
 * launching intent, shows the starting time and posts a timer request. On success the returned
 * uuid is stored in the DataStore, the location service is started and bound, and once it connects
 * the binder is asked to track location for the duration, with this activity as its listener. Back
 * or the cancel button opens a confirmation dialog whose terminate choice sends a closing update,
 * clears the stored timer and opens IncidentActivity. The start button and a finished timer both
 * open IncidentActivity with the stored uuid.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.TimerDetailPut;
import com.valmetix.api.SpiceRequests.TimerPost;
import com.valmetix.api.model.TimerDetailRequest;
import com.valmetix.api.model.TimerDetailResponse;
import com.valmetix.api.model.TimerRequest;
import com.valmetix.api.model.TimerResponse;
import com.valmetix.service.LocationService;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.joda.time.Period;

import roboguice.inject.InjectView;

public class TimerActivity extends BaseActivity implements LocationService.LocationListener {

	PowerManager.WakeLock wakeLock;
    /**
     * onCreate posts the timer request only while this is false, and onDestroy resets it.
     */
    boolean timerStarted = false;
    /**
     * Set once from the "millis" extra; both the minute count sent to the server and the duration
     * handed to the location binder are taken from it.
     */
    long durationMillis;
    /**
     * Stays null until startLocationService runs, which only happens after a successful timer
     * post; onDestroy unbinds it.
     */
    private ServiceConnection locationConnection;
    private Location currentLocation;
    /**
     * Set when the service connects and cleared on disconnect; startTimer reads it, which is why
     * startTimer is only called from onServiceConnected.
     */
    private LocationService.LocationBinder locationBinder = null;
    /**
     * Key for the cached result of the closing detail request; TimerDetailListener removes that
     * entry on both success and failure.
     */
    private final String cacheKey = "timerDetail";
    @Inject DataStore mDatastore;
	@InjectView(R.id.timer_clock) TextView clockView;
	@InjectView(R.id.timer_start_button) Button startButton;
	@InjectView(R.id.timer_cancel_button) Button cancelButton;
	AlertDialog cancelDialog;
	CancelCallback cancelCallback;
	PeriodFormatter durationFormatter;
	
	
	//This is a listener interface for the cancel dialog
	public interface CancelCallback {
		public void onCancel();
	}
	
	/**
	 * The callback is built here, before injection has filled mDatastore, but it only reads the
	 * DataStore when it is invoked later.
	 */
	public TimerActivity() {
		cancelCallback = new CancelCallback() {
			@Override
			public void onCancel() {
			    String timer_uuid = mDatastore.getTimerUuid();
			    // A uuid is only stored after a successful timer post; without one, choosing
			    // terminate does nothing beyond closing the dialog.
			    if (timer_uuid != null) {
			      TimerDetailRequest timerDetail = new TimerDetailRequest("Closed By User", -1L);
			      TimerDetailPut request = new TimerDetailPut(timerDetail, timer_uuid, mDatastore.getAuthToken());
                  getSpiceManager().execute(request, cacheKey, -1L, new TimerDetailListener());
			      // Runs as soon as the request is queued, without waiting for the reply; the
			      // reply only affects the cache and an error toast.
			      endTimerAndOpenIncident();
			    }
			}
		};
		
		// Prints hours, minutes and seconds, each padded to two digits and printed even when zero,
		// so 3725000 ms becomes "01:02:05".
		durationFormatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":").appendMinutes().appendSeparator(":").appendSeconds().toFormatter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Timer");
	  
	  ActionBar ab = getSupportActionBar();
	  ab.setTitle(R.string.incident_title_timer);
	  ab.setDisplayHomeAsUpEnabled(true);
	  ab.hide();
	  setContentView(R.layout.timer);
	  
	  setupButtonListeners();
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  
      Bundle extras = getIntent().getExtras();
      // The launching intent must carry a "currentLocation" extra, because its coordinates are
      // read without a null check below.
      if (extras != null && !timerStarted) {
        timerStarted = true;
        durationMillis = extras.getLong("millis");
        currentLocation = (Location)extras.getParcelable("currentLocation"); 
        clockView.setText(formatDuration(durationMillis));
               
        //Send server request for setting timer
        TimerRequest timer = new TimerRequest(
        	mDatastore.getUserUuid(),
            (float) currentLocation.getLatitude(),
            (float) currentLocation.getLongitude(),
            durationMillis/60/1000);
        
        // The request above carries the duration in whole minutes by integer division, so 900000
        // ms sends 15 and 90000 ms sends 1.
        TimerPost timerRequest = new TimerPost(timer, mDatastore.getAuthToken());
        getSpiceManager().execute(timerRequest, new TimerPostListener());
      }
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override 
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		timerStarted = false;
		try {
		  Log.w("TimerActivity", "LocationService has been unbound");
		  // If startLocationService never ran, locationConnection is null, the unbind call fails,
		  // and the catch only logs it.
		  unbindService(locationConnection);
		} catch(Exception e) {
		  Log.w("TimerActivity", "Service cannot be unbound.");
		}

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back never leaves the screen directly; leaving goes through the dialog's terminate
		// choice.
		showCancelDialog();
	}

	/**
	 * On failure only a toast appears, so no service is started and the clock keeps showing its
	 * starting value.
	 */
	public final class TimerPostListener implements RequestListener<TimerResponse> {
      @Override
      public void onRequestFailure(SpiceException spiceException) {
        Log.d("blah", "Blah");
        showToast(getString(R.string.timer_set_failed));
      }

      @Override
      public void onRequestSuccess(TimerResponse response) {
        handleTimerResponse(response);
      }
      
      public void handleTimerResponse(final TimerResponse result) {
          if (result != null) {
            // The uuid must be stored before startLocationService, because startTimer reads it
            // back from the DataStore.
            mDatastore.setTimerUuid(result.uuid);
            Log.w("TimerResponseListener", "Timer_UUID: " + result.uuid);
            showToast(getString(R.string.timer_set_success));
            startLocationService();
          }
        }
    }

	public final class TimerDetailListener implements RequestListener<TimerDetailResponse> {
      @Override
      public void onRequestFailure(SpiceException spiceException) {
        getSpiceManager().removeDataFromCache(TimerDetailResponse.class, cacheKey);
        showToast("Unable to connect to server, check your data/wifi connection and try again");
      }

      @Override
      public void onRequestSuccess(TimerDetailResponse response) {
        handleDetailResponse(response);
      }
      
      public void handleDetailResponse(final TimerDetailResponse result) {
          if (result != null) {
            getSpiceManager().removeDataFromCache(TimerDetailResponse.class, cacheKey);
          }
        }
    }

	@Override
	public String getScreenName() {
		return "Settings";
	}
	
	/**
	 * Starting the service and then binding with BIND_AUTO_CREATE lets it run independently of
	 * this binding, while the binding supplies the binder.
	 */
	public void startLocationService() {
	  Intent backgroundLocationIntent = new Intent(this, LocationService.class);
	  this.startService(backgroundLocationIntent);

	  this.locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
          locationBinder = (LocationService.LocationBinder) iBinder;
          startTimer();
        }
  
        @Override
        public void onServiceDisconnected(ComponentName name) {
          locationBinder = null;
        }
      };
      bindService(backgroundLocationIntent, locationConnection, Context.BIND_AUTO_CREATE);	  
	}
	
	public void startTimer() {
	  String timerUUID = mDatastore.getTimerUuid();
      // Passes the token, the full duration and the stored uuid; this activity receives onTick,
      // onTimerFinished and onServiceStopped.
      locationBinder.startUpdatingLocationForDuration(
         mDatastore.getAuthToken(),
         durationMillis,
         timerUUID,
         this);
	}

	private String formatDuration(long millis) {
        return durationFormatter.print(new Period(millis));
	}
	
	/**
	 * Unlike endTimerAndOpenIncident, this leaves the stored timer in the DataStore and passes its
	 * uuid to IncidentActivity, along with an expiration of 0 and the widgetStartIncident flag.
	 */
	private void openIncident() {
	    Intent incidentIntent = new Intent(this, IncidentActivity.class);
	    incidentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    incidentIntent.putExtra("TimerUUID", mDatastore.getTimerUuid()); 
	    incidentIntent.putExtra("TimerExpiration", 0);
	    incidentIntent.putExtra("widgetStartIncident", true);
	    startActivity(incidentIntent);
	}
	
	private void endTimerAndOpenIncident() {
	  // The stored uuid and expiration are cleared before launching, so IncidentActivity gets no
	  // timer extras from here.
	  mDatastore.setTimerUuid(null);
      mDatastore.setTimerExpiration(-1L);
	  Intent incidentIntent = new Intent(this, IncidentActivity.class);
	  incidentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  startActivity(incidentIntent);
	}
	
	private void showCancelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ValmetixAlert));
		
		// A new dialog is built on each call and kept in cancelDialog so the resume button can
		// dismiss it.
		cancelDialog = builder.setTitle(getString(R.string.timer_cancel_prompt_title))
		.setMessage(getString(R.string.timer_cancel_prompt_message))
		.setPositiveButton(getString(R.string.timer_cancel_prompt_terminate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				trackEvent(getString(R.string.timer_cancel_prompt_terminate), "Settings - Timer Dialog", "Click", null);
				cancelCallback.onCancel();
				cancelDialog = null;
			}
		}).setNegativeButton(getString(R.string.timer_cancel_prompt_resume), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				trackEvent(getString(R.string.timer_cancel_prompt_resume), "Settings - Timer Dialog", "Click", null);
				cancelDialog.dismiss();
				cancelDialog = null;
			}
		}).create();
		cancelDialog.show();
	}
	
	private void setupButtonListeners() {		
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openIncident();
			}
		});
	    
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showCancelDialog();
			}
		});	
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		  // Redraws the clock with the remaining time, for example 59000 ms shows "00:00:59".
		  clockView.setText(formatDuration(millisUntilFinished));
	}

	@Override
	public void onTimerFinished(Location loc) {
		Log.w("TimerActivity", "Finished Timer!");
		openIncident();
	}

	@Override
	public void onServiceStopped() {
	}

}
