/*
 * Lets the user pick a timer length from a dialog and launches TimerActivity with it. onCreate
 * keeps any location passed in the launching intent. The set button opens a number picker whose
 * entries come from a string-array resource, and confirming converts the chosen entry from minutes
 * to milliseconds and forwards it together with the kept location.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.valmetix.BaseActivity;
import com.valmetix.R;

import net.simonvt.numberpicker.NumberPicker;

import roboguice.inject.InjectView;

public class TimerSetupActivity extends BaseActivity {

	@InjectView(R.id.timer_setup_set) Button setButton;
	/**
	 * Stays null when the intent has no extras; it is forwarded as is, and TimerActivity reads its
	 * coordinates.
	 */
	Location currentLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  //Set the action bar title for this activity
	  ActionBar ab = getSupportActionBar();
	  ab.setTitle(R.string.incident_title_timer);
	  ab.setDisplayHomeAsUpEnabled(true);
	  ab.show();
	  setContentView(R.layout.timer_setup);
	  
	  setupSetButton();
	  
	  Bundle extras = getIntent().getExtras();
      if (extras != null) {
        currentLocation = (Location)extras.getParcelable("currentLocation"); 
      }
	}

	private void setupSetButton() {
		setButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				showTimerDialog();
			}
		});
	}
	
	private void showTimerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ValmetixAlert));
		
		// Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_timer_set, null);
        NumberPicker picker = (NumberPicker)dialogView.findViewById(R.id.timer_dialog_picker);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // chosen by scrolling rather than typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        // Every entry must parse as a whole number of minutes, because the confirm handler passes
        // it to Integer.parseInt.
        final String[] timerValues = getResources().getStringArray(R.array.timer_length_values);
        
        picker.setDisplayedValues(timerValues);
        picker.setMinValue(0);
        // With a min of 0 and a max of length minus one, the picker's value is an index into
        // timerValues.
        picker.setMaxValue(timerValues.length - 1);
        
        builder.setView(dialogView)
        	   .setPositiveButton(getString(R.string.timer_dialog_confirm), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                 // After tracking, the chosen entry is converted to milliseconds, so "30" becomes
                 // 30 * 60000 = 1800000.
                 trackEvent(getString(R.string.timer_dialog_confirm), "Virtual Escort - Timer Dialog", "Click", null);
                 //Convert minutes to millis
                 long selectedValueMilli =  Integer.parseInt(timerValues[picker.getValue()]) * 60000;
                 
                 //Start Timer Activity
                 startTimerActivity(selectedValueMilli);
                 
               }
           })
           .setNegativeButton(getString(R.string.timer_dialog_cancel), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 // Only tracks the click; no timer is started.
                 trackEvent(getString(R.string.timer_dialog_cancel), "Virtual Escort - Timer Dialog", "Click", null);
               }
           });


		builder.create().show();
	}
	
	private void startTimerActivity(long durationInMillis) {
	  Intent timerIntent = new Intent(this,TimerActivity.class);
	  // The extra keys "millis" and "currentLocation" must match the ones TimerActivity reads.
	  timerIntent.putExtra("millis", durationInMillis);
	  timerIntent.putExtra("currentLocation", currentLocation);
	  this.startActivity(timerIntent);
	}

	@Override
	public String getScreenName() {
		return "Settings";
	}
}
