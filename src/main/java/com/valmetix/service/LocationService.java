/*
 * A client binds, then calls startUpdatingLocationForDuration, which stores the cookie, timer uuid
 * and listener, subscribes to the enabled providers and posts the first tick; the listener must be
 * set before any tick runs. The tick runnable decrements remaining until finish reports
 * lastLocation and stops. onUnbind ends the countdown too, but tells the listener nothing.
 * Location updates only refresh lastLocation and post each fix on its own thread.
 */
package com.valmetix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.valmetix.api.ValmetixApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the timer's countdown: ticks about every second on the main looper, sends each location
 * update to TIMER_LOCATION for the timer, and at the end reports the last location and stops.
 */
public class LocationService extends Service implements android.location.LocationListener {

    /** What TimerActivity implements to follow the countdown. */
    public interface LocationListener {
        void onTick(long millisUntilFinished);
        /**
         * location is null when no provider gave a fix and none was cached at start.
         */
        void onTimerFinished(Location location);
        void onServiceStopped();
    }

    public class LocationBinder extends Binder {
        public void startUpdatingLocationForDuration(String cookie, long millis, String timerUuid, LocationListener listener) {
            start(cookie, millis, timerUuid, listener);
        }
    }

    private final IBinder binder = new LocationBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener listener;
    private String cookie;
    private String timerUuid;
    private long remaining;
    private Location lastLocation;

    private final Runnable tick = new Runnable() {
        public void run() {
            // Each run takes a fixed 1000 ms, so the count follows ticks rather than the clock:
            // millis 3000 gives onTick(3000) at start, then 2000, then 1000, and finish on the
            // third run.
            remaining -= 1000;
            if (remaining <= 0) {
                finish();
            } else {
                listener.onTick(remaining);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The screen that followed the countdown is gone (for example the timer was cancelled). */
    @Override
    public boolean onUnbind(Intent intent) {
        stop();
        // Returning false means onRebind is not called if a client binds again.
        return false;
    }

    private void start(String cookie, long millis, String timerUuid, LocationListener listener) {
        this.cookie = cookie;
        this.timerUuid = timerUuid;
        this.listener = listener;
        remaining = millis;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each enabled provider, GPS first, sends updates at most every 1000 ms with no minimum
        // distance; the first cached fix found seeds lastLocation so finish can report one before
        // any update arrives.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
                if (lastLocation == null) lastLocation = locationManager.getLastKnownLocation(provider);
            }
        }
        listener.onTick(remaining);
        handler.postDelayed(tick, 1000);
    }

    private void finish() {
        listener.onTimerFinished(lastLocation);
        stop();
        listener.onServiceStopped();
    }

    private void stop() {
        handler.removeCallbacks(tick);
        // locationManager is still null if unbind comes before start.
        if (locationManager != null) locationManager.removeUpdates(this);
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        final Map<String, Object> body = new HashMap<String, Object>();
        body.put("timer_uuid", timerUuid);
        body.put("lat", location.getLatitude());
        body.put("lng", location.getLongitude());
        final String sessionCookie = cookie;
        // A thread per fix keeps the network call off the callback's thread; a failed post is only
        // logged, never retried.
        new Thread() {
            public void run() {
                try {
                    ValmetixApi.buildJsonRequest("POST", ValmetixApi.TIMER_LOCATION, sessionCookie, body).execute().disconnect();
                } catch (Exception e) {
                    Log.w("LocationService", "Timer location not sent", e);
                }
            }
        }.start();
    }

    /**
     * Providers are picked once in start, so one enabled later is not used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
