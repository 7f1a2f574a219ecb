package com.valmetix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valmetix.AppTestBase;
import com.valmetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class HistoryAndTipsTest extends AppTestBase {

    /**
     * The uuid of the user home() signed in last, used to look up that user's incidents on the
     * server.
     */
    private String user;

    private IncidentActivity home(double lat, double lng) throws Exception {
        user = signIn("h" + System.nanoTime() + "@example.com").uuid;
        locate(lat, lng);
        return Robolectric.buildActivity(IncidentActivity.class).setup().get();
    }

    /**
     * The list must reach three rows with an incident and two without, so the incident adds one
     * row. Waiting for the stop button to be enabled, then for the server to record the incident
     * closed, means its status row is final.
     */
    private ListView history(boolean withIncident) throws Exception {
        final IncidentActivity home = home(1, 1);
        if (withIncident) {
            home.findViewById(R.id.incident_home_start).performClick();
            waitFor(() -> home.findViewById(R.id.incident_home_stop).isEnabled());
            home.findViewById(R.id.incident_home_stop).performClick();
            waitFor(() -> server.incidents(user).get(0).get("status").getAsString().equals("closed"));
        }
        shadowOf(home).clickMenuItem(R.id.incident_home_settings);
        SettingsActivity s = next(home, SettingsActivity.class);
        s.findViewById(R.id.settings_history).performClick();
        final ListView list = (ListView) next(s, IncidentHistoryActivity.class).findViewById(R.id.incident_history_list);
        waitFor(() -> list.getAdapter().getCount() == (withIncident ? 3 : 2));
        return list;
    }

    /**
     * Builds the row view fresh from the adapter, so the text is read without the list being laid
     * out.
     */
    private static String row(ListView list, int i, int id) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Formats an ISO timestamp as the list should show it, in the JVM's time zone with US month
     * names; in UTC, 2024-03-02T18:30:00+00:00 gives March 2, 2024 6:30PM.
     */
    private static String local(String iso) {
        return DateTimeFormatter.ofPattern("MMMM d, yyyy h:mma", Locale.US).format(OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()));
    }

    private TipsActivity tips(double lat, double lng) throws Exception {
        IncidentActivity home = home(lat, lng);
        home.findViewById(R.id.incident_home_tips).performClick();
        final TipsActivity t = next(home, TipsActivity.class);
        // Sends need the spinner filled, so this waits until it has an adapter.
        waitFor(() -> ((Spinner) t.findViewById(R.id.tips_geofence_spinner)).getAdapter() != null);
        return t;
    }

    /**
     * Selects a spinner position, types the text, clicks each given view once to toggle it, then
     * sends.
     */
    private static void send(TipsActivity t, int fence, String text, int... boxes) {
        ((Spinner) t.findViewById(R.id.tips_geofence_spinner)).setSelection(fence);
        ((EditText) t.findViewById(R.id.tips_description)).setText(text);
        for (int box : boxes) t.findViewById(box).performClick();
        t.findViewById(R.id.tips_send_button).performClick();
    }

    /**
     * Returns the first server tip with exactly this description, or null.
     */
    private static JsonObject tip(String text) {
        for (JsonObject tip : server.tips()) {
            if (tip.get("description").getAsString().equals(text)) return tip;
        }
        return null;
    }

    // Job 14: past incidents and broadcasts, newest first, with readable dates; an incident opens its page.
    @Test
    public void historyListsIncidentsAndBroadcastsAndOpensIncidentPage() throws Exception {
        ListView list = history(true);
        JsonObject incident = server.incidents(user).get(0);
        // Row 0 is the new incident, newest first; rows 1 and 2 are broadcasts with fixed
        // timestamps.
        assertEquals(local(incident.get("created").getAsString()), row(list, 0, R.id.incident_history_item_date));
        assertEquals("closed", row(list, 0, R.id.incident_history_item_status));
        assertEquals(local("2024-03-02T18:30:00+00:00"), row(list, 1, R.id.incident_history_item_date));
        assertEquals("Road closure near Harbor District until 6 pm.", row(list, 1, R.id.incident_history_item_status));
        assertEquals(local("2024-01-15T09:05:00+00:00"), row(list, 2, R.id.incident_history_item_date));
        // Clicking an incident row must open its browsable URL with ACTION_VIEW rather than an app
        // screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent page = shadowOf((IncidentHistoryActivity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(incident.get("browsable_url").getAsString(), page.getDataString());
    }

    // Job 15: a broadcast opens the notification with its title and message; Dismiss closes it.
    @Test
    public void broadcastOpensNotificationThatDismissCloses() throws Exception {
        ListView list = history(false);
        // In the list without an incident, row 1 is a broadcast.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        NotificationActivity n = next((IncidentHistoryActivity) list.getContext(), NotificationActivity.class);
        assertEquals("Broadcast Alert", ((TextView) n.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Severe weather warning for the downtown area tonight.", ((TextView) n.findViewById(R.id.notification_message)).getText().toString());
        n.findViewById(R.id.dismiss_button).performClick();
        assertTrue(n.isFinishing());
    }

    // Job 18: the geofences near the location; an anonymous tip with the location reaches the service.
    @Test
    public void tipWithLocationReachesNearbyGeofence() throws Exception {
        final TipsActivity t = tips(37.7793, -122.4193);
        Spinner fences = (Spinner) t.findViewById(R.id.tips_geofence_spinner);
        // Near this point the spinner holds three entries, a geofence named at position 1; the tip
        // goes there anonymously and with location.
        assertEquals(3, fences.getAdapter().getCount());
        assertEquals("Harbor District", fences.getAdapter().getItem(1));
        String text = "Broken gate " + System.nanoTime();
        send(t, 1, text, R.id.tips_remain_anon, R.id.tips_include_location);
        waitFor(() -> t.isFinishing());
        JsonObject tip = tip(text);
        assertEquals("3a9e7b52-8c14-4f0d-b2e6-5d4c3b2a3002", tip.get("geofence_uuid").getAsString());
        assertTrue(tip.get("anonymous").getAsBoolean());
        // The coordinates must match the fix locate() set, within 1e-4.
        assertEquals(37.7793, tip.get("lat").getAsDouble(), 1e-4);
        assertEquals(-122.4193, tip.get("lng").getAsDouble(), 1e-4);
        assertEquals("Your tip was successfully submitted!", ShadowToast.getTextOfLatestToast());
    }

    // Job 18 rules: no geofences, a geofence without tips and an empty message are refused; a tip without location sends 0, 0.
    @Test
    public void tipsRefusedThenSentWithoutLocation() throws Exception {
        // At 0, 0 the spinner holds only a placeholder, and sending from it is refused with a
        // dialog.
        TipsActivity none = tips(0, 0);
        assertEquals("No geofences available", ((Spinner) none.findViewById(R.id.tips_geofence_spinner)).getAdapter().getItem(0));
        send(none, 0, "x");
        assertEquals("Cannot submit a tip at this time- no geofences available", message());
        final TipsActivity t = tips(37.7793, -122.4193);
        // Position 2 is a geofence that takes no tips; position 0 is refused only for the empty
        // text and then accepted.
        send(t, 2, "x");
        assertEquals("Chosen geofence does not accept tips.", message());
        send(t, 0, "");
        assertEquals("Message cannot be blank.", message());
        String text = "Loud fight " + System.nanoTime();
        send(t, 0, text);
        waitFor(() -> t.isFinishing());
        JsonObject tip = tip(text);
        assertFalse(tip.get("anonymous").getAsBoolean());
        // The tip carries 0, 0 even though a fix exists, because the location box was left
        // unticked; no tip with text x shows the refused sends never reached the server.
        assertEquals(0, tip.get("lat").getAsDouble(), 0);
        assertEquals(0, tip.get("lng").getAsDouble(), 0);
        assertNull(tip("x"));
    }
}
