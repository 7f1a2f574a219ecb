/*
 * Drives the timer flow end to end under Robolectric. Each test signs in a fresh account, picks a
 * duration in the setup dialog and lands on TimerActivity. It then checks the on-screen clock
 * against the timers and incidents the test service reports. The main looper is advanced by hand
 * so the countdown moves only when a test says so, and waitFor polls for results that arrive from
 * background work. The fields uuid and store are filled by startTimer, so each test calls it
 * first, and timer() depends on them.
 */
package com.valmetix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valmetix.AppTestBase;
import com.valmetix.DataStore;
import com.valmetix.R;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class TimerTest extends AppTestBase {

    String uuid;
    DataStore store;

    /**
     * entry is a picker index, not a number of minutes: the assertions show index 0 gives 00:01:00
     * and index 1 gives 00:05:00. A non-null cookie replaces the stored session before setup
     * opens, which is how the refusal test makes the timer post fail.
     */
    private TimerActivity startTimer(int entry, String cookie) throws Exception {
        // System.nanoTime() makes each email unique, so repeated sign-ins never hit the service's
        // duplicate-email check.
        uuid = signIn("t" + System.nanoTime() + "@example.com").uuid;
        store = new DataStore(app);
        if (cookie != null) store.setCookie(cookie);
        // The setup starts from 40.1, -75.2, which the first test later finds as the posted
        // timer's lat.
        Intent i = new Intent(app, TimerSetupActivity.class).putExtra("currentLocation", locate(40.1, -75.2));
        TimerSetupActivity setup = Robolectric.buildActivity(TimerSetupActivity.class, i).setup().get();
        setup.findViewById(R.id.timer_setup_set).performClick();
        ((NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timer_dialog_picker)).setValue(entry);
        button(DialogInterface.BUTTON_POSITIVE);
        // Returns the activity that the setup screen started once OK was pressed.
        return next(setup, TimerActivity.class);
    }

    private static String clock(TimerActivity t) {
        return ((TextView) t.findViewById(R.id.timer_clock)).getText().toString();
    }

    private JsonObject timer() {
        // Gives an empty object before any timer exists instead of failing on get(0); only the
        // first timer is ever looked at.
        return server.timers(uuid).isEmpty() ? new JsonObject() : server.timers(uuid).get(0);
    }

    private static void seconds(int n) {
        // Advances the main looper's clock n times by one second, running whatever is due at each
        // step.
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs the work the click posted before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 17: 1 minute is posted, the service counts down and sends locations, expiry opens home which starts an incident with the
    // timer uuid; an incident started later on that home carries none.
    @Test
    public void timerCountsDownAndStartsAnIncident() throws Exception {
        final TimerActivity t = startTimer(0, null);
        assertEquals("00:01:00", clock(t));
        // The store only holds a timer uuid once the service has answered the POST, so the
        // server-side checks wait for it.
        waitFor(new Callable<Boolean>() { public Boolean call() { return store.getTimerUuid() != null; } });
        assertEquals(1, timer().get("minutes").getAsInt());
        assertEquals(40.1, timer().get("lat").getAsDouble(), 1e-4);
        // A new position is simulated so the countdown has a location to send; the wait below
        // expects exactly one on the timer.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(locate(41, -75.2));
        seconds(5);
        assertEquals("00:00:55", clock(t));
        waitFor(new Callable<Boolean>() { public Boolean call() { return timer().getAsJsonArray("locations").size() == 1; } });
        // 5 + 55 = 60 seconds, the full minute, so the timer expires and the incident home opens.
        seconds(55);
        // Read before moving on so the incident's timer_uuid can be compared with it.
        final String timerUuid = timer().get("uuid").getAsString();
        final IncidentActivity home = next(t, IncidentActivity.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return home.findViewById(R.id.incident_home_stop).isEnabled(); } });
        assertEquals(timerUuid, server.incidents(uuid).get(0).get("timer_uuid").getAsString());
        home.findViewById(R.id.incident_home_stop).performClick();
        // Stopping and starting again on the same home creates a second incident, which must not
        // carry the timer uuid.
        home.findViewById(R.id.incident_home_start).performClick();
        waitFor(new Callable<Boolean>() { public Boolean call() { return server.incidents(uuid).size() == 2; } });
        assertFalse(server.incidents(uuid).get(1).has("timer_uuid"));
    }

    // Back and Cancel ask first; "Keep running" keeps the timer, "End timer" closes it on the service and opens home,
    // which starts no incident even with auto-start on.
    @Test
    public void cancelClosesTheTimerAndOpensHome() throws Exception {
        final TimerActivity t = startTimer(1, null);
        // Auto-start is switched on after the timer is running; the home opened at the end must
        // still start no incident.
        store.setAutoStart(true);
        assertEquals("00:05:00", clock(t));
        waitFor(new Callable<Boolean>() { public Boolean call() { return store.getTimerUuid() != null; } });
        assertEquals(5, timer().get("minutes").getAsInt());
        t.onBackPressed();
        // The negative button keeps the timer: no activity may be started.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(t).getNextStartedActivity());
        t.findViewById(R.id.timer_cancel_button).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        IncidentActivity home = next(t, IncidentActivity.class);
        // The local uuid is cleared at once, while the service's status change is awaited below.
        assertNull(store.getTimerUuid());
        waitFor(new Callable<Boolean>() { public Boolean call() { return timer().get("status").getAsString().equals("Closed By User"); } });
        assertEquals("No incident running", ((TextView) home.findViewById(R.id.incident_home_status)).getText().toString());
        assertTrue(server.incidents(uuid).isEmpty());
    }

    // A refused timer is reported, no countdown runs and confirming the cancel does nothing.
    @Test
    public void refusedTimerIsReported() throws Exception {
        final TimerActivity t = startTimer(0, "sessionid=gone");
        waitFor(new Callable<Boolean>() { public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; } });
        assertEquals("The timer could not be set. Check your connection and try again.", ShadowToast.getTextOfLatestToast());
        // Three seconds pass yet the clock stays at 00:01:00, showing no countdown started.
        seconds(3);
        assertEquals("00:01:00", clock(t));
        t.findViewById(R.id.timer_cancel_button).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming the cancel after a refusal must start nothing.
        assertNull(shadowOf(t).getNextStartedActivity());
    }
}
