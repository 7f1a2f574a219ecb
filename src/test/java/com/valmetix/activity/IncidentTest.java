/*
 * Robolectric tests for the incident home screen. Each test signs in a new account and drives the
 * screen with clicks, simulated location fixes and lifecycle changes. It then checks both the
 * visible status text and the incidents the test server recorded. The helpers read the next
 * started intent and its currentLocation extra, the status label, and the newest incident for the
 * signed-in account, so signIn must run first to set uuid. Uploads and status changes finish
 * asynchronously, so conditions are polled with waitFor instead of being asserted at once.
 */
package com.valmetix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valmetix.AppTestBase;
import com.valmetix.DataStore;
import com.valmetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

public class IncidentTest extends AppTestBase {

    /**
     * Account id from the latest signIn(), read by last() to look up that account's incidents on
     * the server.
     */
    String uuid;

    /**
     * A nanoTime-based address gives each run its own account and incidents. The returned
     * DataStore over the app lets the test change stored options such as the incident choice or
     * auto-start.
     */
    private DataStore signIn() throws Exception {
        uuid = signIn("i" + System.nanoTime() + "@example.com").uuid;
        return new DataStore(app);
    }

    /**
     * Pops the next started intent and fails unless it targets cls. Returns its currentLocation
     * extra, which is null when the screen passed none, as the settings check below expects.
     */
    private static Location opened(IncidentActivity home, Class<?> cls) {
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i.getParcelableExtra("currentLocation");
    }

    private static String status(IncidentActivity home) {
        return ((TextView) home.findViewById(R.id.incident_home_status)).getText().toString();
    }

    /**
     * The newest incident is taken to be the last element of the server's list. An empty list
     * yields an empty JsonObject instead of an index error, so polling can start before anything
     * is recorded.
     */
    private JsonObject last() {
        List<JsonObject> l = server.incidents(uuid);
        return l.isEmpty() ? new JsonObject() : l.get(l.size() - 1);
    }

    // Job 19: no timer before a location fix; home opens settings/timer/tips with the location; option 1 incident sends
    // numbered photo+audio chunks and location, to the same incident after a rotation; leaving home closes it; auto-start.
    @Test
    public void homeOpensScreensAndRunsAnIncident() throws Exception {
        DataStore store = signIn();
        // Option 1 is the photos plus audio plus location choice, which is why the media rows
        // checked later are image/jpeg and audio/mp4.
        store.setIncidentOption(1);
        ActivityController<IncidentActivity> hc = Robolectric.buildActivity(IncidentActivity.class).setup();
        final IncidentActivity home = hc.get();
        assertEquals("No incident running", status(home));
        // With no location fix yet, the timer button only shows a toast and starts no screen.
        home.findViewById(R.id.incident_home_timer).performClick();
        assertEquals("Your location is not known yet. Try again in a moment.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // After a fix at 40.1, -75.2, both the timer and tips screens receive that fix as their
        // currentLocation extra.
        locate(40.1, -75.2);
        home.findViewById(R.id.incident_home_timer).performClick();
        assertEquals(40.1, opened(home, TimerSetupActivity.class).getLatitude(), 1e-6);
        home.findViewById(R.id.incident_home_tips).performClick();
        assertEquals(40.1, opened(home, TipsActivity.class).getLatitude(), 1e-6);
        shadowOf(home).clickMenuItem(R.id.incident_home_settings);
        // Settings is opened without any location extra.
        assertNull(opened(home, SettingsActivity.class));

        home.findViewById(R.id.incident_home_start).performClick();
        waitFor(new Callable<Boolean>() { public Boolean call() { return status(home).equals("Incident running"); } });
        // The incident created at start carries the fix that was known when Start was pressed.
        assertEquals(40.1, last().get("lat").getAsDouble(), 1e-6);
        // assertSame shows the activity is not recreated on rotation, so the running incident and
        // its status survive the orientation change.
        assertSame(home, hc.configurationChange(landscape(home)).get());
        assertEquals("Incident running", status(home));
        // A second fix at latitude 41 goes through the shadow location manager. Ten idle seconds
        // on the main looper then let the delayed main-thread work run, after which the incident
        // reports Active.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(locate(41, -75.2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Active", last().get("status").getAsString());
        // Back followed by destroy ends the incident. The wait needs status closed, exactly four
        // media rows and one recorded location.
        home.onBackPressed();
        hc.pause().stop().destroy();
        waitFor(new Callable<Boolean>() { public Boolean call() {
            JsonObject i = last();
            return i.get("status").getAsString().equals("closed") && i.getAsJsonArray("media").size() == 4
                    && i.getAsJsonArray("locations").size() == 1; } });
        Set<String> media = new HashSet<String>();
        // Keys each media row by its number plus mime type. Two numbered chunks, each with one
        // image and one audio part, give the four expected entries. The number is a JSON element,
        // so toString yields "1" and "2".
        for (Object m : last().getAsJsonArray("media")) media.add(((JsonObject) m).get("number") + " " + ((JsonObject) m).get("mime_type").getAsString());
        assertEquals(new HashSet<String>(Arrays.asList("1 image/jpeg", "1 audio/mp4", "2 image/jpeg", "2 audio/mp4")), media);
        assertEquals(41, last().getAsJsonArray("locations").get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);

        // With auto-start stored as true, just opening the screen starts a second incident for the
        // same account, bringing the server's count to 2.
        store.setAutoStart(true);
        final IncidentActivity auto = Robolectric.buildActivity(IncidentActivity.class).setup().get();
        waitFor(new Callable<Boolean>() { public Boolean call() { return status(auto).equals("Incident running"); } });
        assertEquals(2, server.incidents(uuid).size());
    }

    // The service refuses the incident: the user is told and can start again.
    @Test
    public void refusedIncidentIsReported() throws Exception {
        signIn().setCookie("sessionid=gone");
        locate(40.1, -75.2);
        final IncidentActivity home = Robolectric.buildActivity(IncidentActivity.class).setup().get();
        home.findViewById(R.id.incident_home_start).performClick();
        // Start is disabled while the request is outstanding. After the refusal, the toast
        // appears, the status stays idle and Start is enabled again.
        assertFalse(home.findViewById(R.id.incident_home_start).isEnabled());
        waitFor(new Callable<Boolean>() { public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; } });
        assertEquals("The incident could not be started. Check your connection and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("No incident running", status(home));
        assertTrue(home.findViewById(R.id.incident_home_start).isEnabled());
    }
}
