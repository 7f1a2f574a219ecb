/*
 * Robolectric tests for the settings hub and two screens reached from it. Settings itself is
 * always opened from the incident home screen's menu item. Navigation is checked through the next
 * started intent: in-app screens by target class, outside links by action and data. Screens
 * returned by next are then inspected directly. Radio and dot states are compared through the
 * resource id each drawable was created from.
 */
package com.valmetix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetix.AppTestBase;
import com.valmetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsScreensTest extends AppTestBase {

    /**
     * Reaches settings the way a user does, through the home screen's menu.
     */
    private SettingsActivity settings() {
        IncidentActivity home = Robolectric.buildActivity(IncidentActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.incident_home_settings);
        return next(home, SettingsActivity.class);
    }

    /**
     * Clicks a view and pops the intent it started, or returns null when none was started.
     */
    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Activity a, int id, Class<?> cls) {
        assertEquals(cls.getName(), click(a, id).getComponent().getClassName());
    }

    /**
     * Resource id the drawable was inflated from, as recorded by Robolectric's shadow. Used to
     * tell active images from inactive ones.
     */
    private static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    // Job 12: every row of Settings opens its screen, text, store, chooser or browser page.
    @Test
    public void settingsHubOpensEveryScreenAndLink() {
        SettingsActivity s = settings();
        assertOpens(s, R.id.settings_profile, EditProfileActivity.class);
        assertOpens(s, R.id.settings_contacts, ContactsActivity.class);
        assertOpens(s, R.id.settings_incident_options, IncidentOptionsActivity.class);
        assertOpens(s, R.id.settings_organizations, OrganizationSettingsActivity.class);
        assertOpens(s, R.id.settings_subscription, SubscriptionInfoActivity.class);
        assertOpens(s, R.id.settings_history, IncidentHistoryActivity.class);
        assertOpens(s, R.id.settings_tutorial, TutorialActivity.class);
        s.findViewById(R.id.settings_help).performClick();
        ViewTextActivity help = next(s, ViewTextActivity.class);
        // Help and privacy open the same text screen with different string resources, and help
        // also sets its action bar title.
        assertEquals(s.getString(R.string.lorem_ipsum), ((TextView) help.findViewById(R.id.view_text_text)).getText().toString());
        assertEquals("Help", help.getSupportActionBar().getTitle());
        s.findViewById(R.id.settings_privacy).performClick();
        ViewTextActivity privacy = next(s, ViewTextActivity.class);
        assertEquals(s.getString(R.string.privacy), ((TextView) privacy.findViewById(R.id.view_text_text)).getText().toString());
        s.findViewById(R.id.settings_tou).performClick();
        assertEquals(s.getString(R.string.terms_text), ((TextView) next(s, TermsActivity.class).findViewById(R.id.terms_text)).getText().toString());
        // Rate opens the app's store page with ACTION_VIEW. Share wraps an ACTION_SEND of the
        // share text in a chooser, whose inner intent sits in EXTRA_INTENT.
        s.findViewById(R.id.settings_rate_share).performClick();
        RateShareActivity rate = next(s, RateShareActivity.class);
        Intent market = click(rate, R.id.rate_share_rate);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.valmetix", market.getDataString());
        Intent chooser = click(rate, R.id.rate_share_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(s.getString(R.string.rate_share_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        // These two rows open browser pages directly from settings, without an in-app screen in
        // between.
        Intent tips = click(s, R.id.settings_accuracy);
        assertEquals(Intent.ACTION_VIEW, tips.getAction());
        assertEquals("http://www.example.com/location-accuracy-tips", tips.getDataString());
        Intent attribution = click(s, R.id.settings_attribution);
        assertEquals(Intent.ACTION_VIEW, attribution.getAction());
        assertEquals("http://www.developer.example/", attribution.getDataString());
    }

    // Job 13: one of four options and the auto-start switch, kept when the screen and app start again.
    @Test
    public void incidentOptionsAreKeptAcrossRestarts() {
        SettingsActivity s = settings();
        s.findViewById(R.id.settings_incident_options).performClick();
        IncidentOptionsActivity o = next(s, IncidentOptionsActivity.class);
        // Rows listed in option order 0 to 3, matching the number DataStore stores for each
        // choice.
        int[] rows = {R.id.incident_options_send_video_audio_location, R.id.incident_options_send_photos_audio_location,
                R.id.incident_options_send_audio_location, R.id.incident_options_send_video_location};
        // Clicks option 3 and then option 2, so the later click must replace the earlier choice,
        // leaving 2 stored.
        for (int chosen = 3; chosen >= 2; chosen--) {
            o.findViewById(rows[chosen]).performClick();
        }
        ((CompoundButton) o.findViewById(R.id.incident_options_auto_start_switch)).performClick();
        o.finish();
        // A new instance reads the choices back. Only row 2 shows the active radio, drawn at
        // compound index 2, the right-hand side.
        IncidentOptionsActivity again = Robolectric.buildActivity(IncidentOptionsActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2 ? R.drawable.btn_radio_active : R.drawable.btn_radio_inactive,
                    resId(((TextView) again.findViewById(rows[i])).getCompoundDrawables()[2]));
        }
        assertTrue(((CompoundButton) again.findViewById(R.id.incident_options_auto_start_switch)).isChecked());
        assertEquals(2, new com.valmetix.DataStore(app).getIncidentOption());
        assertTrue(new com.valmetix.DataStore(app).isAutoStart());
    }

    // Job 16: six slides, the lit dot follows the page, Close ends the tutorial.
    @Test
    public void tutorialDotsFollowSlidesAndCloseEnds() {
        SettingsActivity s = settings();
        s.findViewById(R.id.settings_tutorial).performClick();
        TutorialActivity t = next(s, TutorialActivity.class);
        ViewPager pager = (ViewPager) t.findViewById(R.id.pager);
        // Visits page 5 and then page 2, so the lit dot must follow the page backward as well as
        // forward. Passing false to setCurrentItem switches pages without animation.
        assertEquals(6, pager.getAdapter().getCount());
        int[] dots = {R.id.tutorial_dot_0, R.id.tutorial_dot_1, R.id.tutorial_dot_2, R.id.tutorial_dot_3, R.id.tutorial_dot_4, R.id.tutorial_dot_5};
        for (int page : new int[] {5, 2}) {
            pager.setCurrentItem(page, false);
            for (int d = 0; d < 6; d++) {
                assertEquals(d == page ? R.drawable.dot_on : R.drawable.dot_off, resId(((ImageView) t.findViewById(dots[d])).getDrawable()));
            }
        }
        t.findViewById(R.id.tutorial_close).performClick();
        assertTrue(t.isFinishing());
    }
}
