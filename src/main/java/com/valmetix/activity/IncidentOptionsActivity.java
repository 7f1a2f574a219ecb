/*
 * Lets the user choose which media an incident sends and whether auto start is on, storing both in
 * DataStore. Four text rows behave as a radio group: the chosen index, 0 to 3, lives in DataStore.
 * Each tap stores its index and calls updateSelectedOption, which first clears every row's icon
 * and then marks the stored one. The switch gets its first state from DataStore before its
 * listener is attached. Every tap and every switch change is also reported through trackEvent
 * under this screen's name.
 */
package com.valmetix.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.google.inject.Inject;

import org.jraf.android.backport.switchwidget.Switch;

import roboguice.inject.InjectView;

/**
 * This activity displays incident send options.
 */
public class IncidentOptionsActivity extends BaseActivity {

    /** The video audio location option. */
    @InjectView(R.id.incident_options_send_video_audio_location)
    TextView videoAudioLocationOption;

    /** The photos audio location option. */
    @InjectView(R.id.incident_options_send_photos_audio_location)
    TextView photosAudioLocationOption;

    /** The audio location option. */
    @InjectView(R.id.incident_options_send_audio_location)
    TextView audioLocationOption;

    /** The video location option. */
    @InjectView(R.id.incident_options_send_video_location)
    TextView videoLocationOption;

    /** The auto start switch. */
    @InjectView(R.id.incident_options_auto_start_switch)
    Switch autoStartSwitch;

    /** The checked icon. */
    Drawable checkedIcon;

    /** The unchecked icon. */
    Drawable uncheckedIcon;

    /** The data store. */
    @Inject
    DataStore mDatastore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.incident_options_title));
        setContentView(R.layout.incident_options);
        // Both icons have to be loaded before updateSelectedOption runs, because it draws with
        // them.
        this.checkedIcon =
                this.getResources().getDrawable(R.drawable.btn_radio_active);
        this.uncheckedIcon =
                this.getResources().getDrawable(R.drawable.btn_radio_inactive);
        updateSelectedOption();
        bindOptionClicks();
        // The initial state is set before the listener is attached, so showing the stored value
        // neither records a click nor writes it back.
        this.autoStartSwitch.setChecked(this.mDatastore.isAutoStart());
        this.autoStartSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        trackEvent("Auto Start Switch", getScreenName(), "Click",
                                null);
                        // The new value is written at once; nothing else on this screen saves it.
                        IncidentOptionsActivity.this.mDatastore.setAutoStart(isChecked);
                    }
                });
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
     * Updates the selected option icon.
     */
    private void updateSelectedOption() {
        // Clearing every row first means only one row shows the checked icon. A stored value
        // outside 0 to 3 leaves all four unchecked.
        resetOptionIcons();
        switch (this.mDatastore.getIncidentOption()) {
        case 0: // video, audio and location
            // The arguments are left, top, right and bottom, so the radio icon is placed at the
            // right end of the row's text.
            this.videoAudioLocationOption.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, this.checkedIcon, null);
            break;
        case 1: // photos, audio and location
            this.photosAudioLocationOption.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, this.checkedIcon, null);
            break;
        case 2: // audio and location
            this.audioLocationOption.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, this.checkedIcon, null);
            break;
        case 3: // video and location
            this.videoLocationOption.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, this.checkedIcon, null);
            break;
        default:
            break;

        }
    }

    /**
     * Resets option icons.
     */
    private void resetOptionIcons() {
        // Gives all four rows the inactive icon in the same right-hand slot the selected icon
        // uses.
        this.videoAudioLocationOption.setCompoundDrawablesWithIntrinsicBounds(null,
                null, this.uncheckedIcon, null);
        this.photosAudioLocationOption.setCompoundDrawablesWithIntrinsicBounds(
                null, null, this.uncheckedIcon, null);
        this.audioLocationOption.setCompoundDrawablesWithIntrinsicBounds(null,
                null, this.uncheckedIcon, null);
        this.videoLocationOption.setCompoundDrawablesWithIntrinsicBounds(null,
                null, this.uncheckedIcon, null);
    }

    /**
     * Binds option click listeners.
     */
    private void bindOptionClicks() {
        // The index each row stores must match its case in updateSelectedOption: 0 video, audio
        // and location; 1 photos, audio and location; 2 audio and location; 3 video and location.
        // Changing one side means changing the other.
        this.videoAudioLocationOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's visible text is used as the event label, so editing that string
                // resource changes what gets reported.
                trackEvent(videoAudioLocationOption.getText().toString(), getScreenName(),
                        "Click", null);
                IncidentOptionsActivity.this.mDatastore
                        .setIncidentOption(0);
                updateSelectedOption();
            }
        });
        this.photosAudioLocationOption
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackEvent(photosAudioLocationOption.getText().toString(),
                                getScreenName(), "Click", null);
                        IncidentOptionsActivity.this.mDatastore
                                .setIncidentOption(1);
                        updateSelectedOption();
                    }
                });
        this.audioLocationOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(audioLocationOption.getText().toString(), getScreenName(),
                        "Click", null);
                IncidentOptionsActivity.this.mDatastore
                        .setIncidentOption(2);
                updateSelectedOption();
            }
        });
        this.videoLocationOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(videoLocationOption.getText().toString(), getScreenName(),
                        "Click", null);
                IncidentOptionsActivity.this.mDatastore
                        .setIncidentOption(3);
                updateSelectedOption();
            }
        });
    }

	/**
	 * The screen name passed to trackEvent for every tap on this screen.
	 */
	@Override
	public String getScreenName() {
		return "Settings - Incident Options";
	}
}
