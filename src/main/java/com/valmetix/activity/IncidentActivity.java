/*
 * Runs an incident from the home screen. A create request goes out on a worker thread, and once
 * its uuid is back on the UI thread the screen records media in fixed-length chunks and forwards
 * location updates until stop closes the incident. The running flag and incidentUuid together give
 * three states (idle, starting, running), and these drive the status text and the buttons. Each
 * chunk is a startChunk and endChunk pair, and chunkTick repeats the pair. endChunk hands every
 * file recorded for the chunk to its own upload thread. Uploads, location posts and the close
 * request only log their failures; creation is the one call that reports back to the user.
 */
package com.valmetix.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.ValmetixApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Home screen. Opens settings, the timer and tips, and runs an incident: the incident is created
 * at INCIDENT, then the media named by the incident option are recorded into chunk files that are
 * sent every CHUNK_MILLIS (and at stop), and location updates go to INCIDENT_LOCATION. Stop closes
 * the incident at INCIDENT_UPDATE.
 */
public class IncidentActivity extends BaseActivity implements LocationListener, View.OnClickListener {

    /**
     * The first chunk ends one period after creation, and each tick starts the next chunk at once,
     * so chunks follow each other without a gap.
     */
    static final long CHUNK_MILLIS = 10000;

    @Inject DataStore mDatastore;
    @InjectView(R.id.incident_home_status) TextView statusView;
    @InjectView(R.id.incident_home_start) Button startButton;
    @InjectView(R.id.incident_home_stop) Button stopButton;
    @InjectView(R.id.incident_home_timer) Button timerButton;
    @InjectView(R.id.incident_home_tips) Button tipsButton;
    /**
     * The surface that the video recorder and the photo camera both preview on.
     */
    @InjectView(R.id.incident_home_preview) SurfaceView preview;

    /**
     * Bound to the main looper, so chunkTick runs on the UI thread alongside stopIncident, and
     * removeCallbacks there can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    /**
     * Set from the start press until stop, destroy or a failed creation. While it is true and
     * incidentUuid is still null, the create request is outstanding.
     */
    private boolean running;
    /**
     * The uuid the service gave the incident. It is non-null only while recording, it names the
     * chunk files, and it is sent with every chunk and location.
     */
    private String incidentUuid;
    /**
     * Read once at creation, so a settings change applies only to the next incident.
     */
    private int option;
    /**
     * Reset to 0 at creation and incremented before each chunk, so the first chunk is numbered 1.
     */
    private int chunk;
    /**
     * The files created for the current chunk; endChunk sends them and then clears the list.
     */
    private final List<File> chunkFiles = new ArrayList<File>();
    private MediaRecorder audioRecorder;
    private MediaRecorder videoRecorder;
    /**
     * The camera opened for the current chunk's video or photo; endChunk releases it.
     */
    private Camera camera;

    /**
     * Reposts itself after every run, so the cycle continues until stopIncident removes it.
     */
    private final Runnable chunkTick = new Runnable() {
        public void run() {
            endChunk();
            startChunk();
            handler.postDelayed(this, CHUNK_MILLIS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incident);
        // Fetched before any start, because startIncident and onClick both read the last known
        // location from it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // One listener serves all four buttons; onClick tells them apart by identity.
        for (View button : new View[] {startButton, stopButton, timerButton, tipsButton}) {
            button.setOnClickListener(this);
        }
        // Shows the idle state before a possible auto-start.
        updateStatus();

        // A CLEAR_TOP start comes back from the timer's cancel: only opening the app auto-starts.
        if (getIntent().getBooleanExtra("widgetStartIncident", false)
                || (mDatastore.isAutoStart() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0)) {
            // The widget extra starts an incident whatever the auto-start setting is.
            startIncident();
        }
    }

    public void onClick(View button) {
        // The timer needs a position, so without a last known fix it only shows a toast. Tips open
        // with whatever lastKnownLocation returns, null included.
        if (button == startButton) startIncident();
        else if (button == stopButton) stopIncident();
        else if (button == timerButton && lastKnownLocation() == null) showToast(getString(R.string.incident_home_no_location));
        else openWithLocation(button == timerButton ? TimerSetupActivity.class : TipsActivity.class);
    }

    @Override
    public void onDestroy() {
        // Closes a running incident along with the screen. If no uuid has arrived yet, only the
        // flag is cleared, so a late creation answer starts no recording.
        stopIncident();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.incident_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is the only item handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.incident_home_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the last known Location as the currentLocation extra; for tips it can be null.
     */
    private void openWithLocation(Class<?> activity) {
        Intent i = new Intent(this, activity);
        i.putExtra("currentLocation", lastKnownLocation());
        startActivity(i);
    }

    private Location lastKnownLocation() {
        // Prefers the GPS fix and falls back to the network provider's fix. The result is null
        // when neither provider has one.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Start is disabled as soon as running is set, and stop is enabled only once a uuid exists. So
     * an incident that is still being created cannot be stopped from the button.
     */
    private void updateStatus() {
        statusView.setText(!running ? R.string.incident_home_status_idle
                : incidentUuid == null ? R.string.incident_home_status_starting : R.string.incident_home_status_running);
        startButton.setEnabled(!running);
        stopButton.setEnabled(incidentUuid != null);
    }

    private void startIncident() {
        // Stops a second start, for example an auto-start followed by a quick press.
        if (running) return;
        running = true;
        updateStatus();
        Location location = lastKnownLocation();
        // The timer uuid comes from the TimerUUID extra. Without a fix, both lat and lng are null.
        final Map<String, Object> body = body("timer_uuid", getIntent().getStringExtra("TimerUUID"),
                "lat", location == null ? null : location.getLatitude(), "lng", location == null ? null : location.getLongitude());
        getIntent().removeExtra("TimerUUID"); // only the incident that the timer starts is linked to it
        // Read on the UI thread and captured for the worker thread.
        final String cookie = mDatastore.getAuthToken();
        new Thread() {
            public void run() {
                String uuid = null;
                try {
                    String json = ValmetixApi.buildJsonRequest("POST", ValmetixApi.INCIDENT, cookie, body).execute().parseAsString();
                    // Takes the uuid field of the JSON answer. A missing field, a non-JSON body
                    // and a network error all leave uuid null and are only logged.
                    uuid = JsonParser.parseString(json).getAsJsonObject().get("uuid").getAsString();
                } catch (Exception e) {
                    Log.w("IncidentActivity", "Incident not created", e);
                }
                final String createdUuid = uuid;
                // Hands the result back to the UI thread, which owns the fields and the views that
                // onIncidentCreated touches.
                runOnUiThread(new Runnable() {
                    public void run() {
                        onIncidentCreated(createdUuid);
                    }
                });
            }
        }.start();
    }

    private void onIncidentCreated(String uuid) {
        // A failed creation returns the screen to idle so that the user can start again.
        if (uuid == null) {
            running = false;
            showToast(getString(R.string.incident_home_failed));
        } else if (running) {
            incidentUuid = uuid;
            option = mDatastore.getIncidentOption();
            chunk = 0;
            startChunk();
            handler.postDelayed(chunkTick, CHUNK_MILLIS);
            // Subscribes every enabled provider at 5 s intervals with no distance threshold. A
            // provider that is disabled at this moment is not watched for the rest of the
            // incident.
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 5000, 0, this);
                }
            }
        }
        updateStatus();
    }

    private void stopIncident() {
        // Cleared first so that a creation answer still in flight starts nothing.
        running = false;
        if (incidentUuid != null) {
            // The tick is cancelled before the chunk ends, so no new chunk starts after the final
            // one is sent.
            handler.removeCallbacks(chunkTick);
            locationManager.removeUpdates(this);
            // Must run while incidentUuid is still set, because sendChunk captures it for the
            // uploads.
            endChunk();
            // The close request is not waited for. Clearing the uuid right after makes later
            // location callbacks return early.
            post("PUT", String.format(ValmetixApi.INCIDENT_UPDATE, incidentUuid), body("status", "closed"));
            incidentUuid = null;
        }
        updateStatus();
    }

    /**
     * Option 0: video with sound; 1: photos and audio; 2: audio; 3: video without sound. Each
     * chunk file is created before recording, so a chunk is sent even if the recorder wrote nothing.
     */
    private void startChunk() {
        // Incremented first, so every file of this chunk carries the new number.
        chunk++;
        // Option 1 gives an audio file plus a photo, option 2 gives audio only, and options 0 and
        // 3 give one video file.
        if (option == 1 || option == 2) audioRecorder = startRecorder(chunkFile("audio", ".mp4"), false);
        if (option == 0 || option == 3) videoRecorder = startRecorder(chunkFile("video", ".mp4"), true);
        if (option == 1) takePhoto(chunkFile("image", ".jpg"));
    }

    private File chunkFile(String kind, String extension) {
        // Names look like audio_<uuid>_3.mp4 in the cache directory; the prefix later decides
        // which upload call sendChunk makes.
        File file = new File(getCacheDir(), kind + "_" + incidentUuid + "_" + chunk + extension);
        try {
            // If creation fails, the failure is logged and the file is still listed for sending; a
            // failed upload is likewise only logged.
            file.createNewFile();
        } catch (Exception e) {
            Log.w("IncidentActivity", "Chunk file not created", e);
        }
        chunkFiles.add(file);
        return file;
    }

    private MediaRecorder startRecorder(File file, boolean video) {
        // Configured in the order MediaRecorder requires: sources, then output format, then
        // encoders, then output file, then prepare and start. Option 3 skips both audio calls,
        // which is how its video has no sound.
        MediaRecorder recorder = new MediaRecorder();
        try {
            if (video) {
                camera = Camera.open();
                // Unlocked so the recorder can take the camera over. It stays in the field for
                // endChunk to release, even if a later step fails.
                camera.unlock();
                recorder.setCamera(camera);
            }
            // CAMCORDER is used for video and MIC for audio-only recording.
            if (option != 3) recorder.setAudioSource(video ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC);
            if (video) recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (option != 3) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (video) {
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setPreviewDisplay(preview.getHolder().getSurface());
            }
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            return recorder;
        } catch (Exception e) {
            Log.w("IncidentActivity", "Recorder failed", e);
            recorder.release();
            return null;
        }
    }

    /**
     * Opens the camera, starts a preview on the surface and takes one picture. The JPEG bytes are
     * written to the file, which was created empty beforehand, inside the callback.
     */
    private void takePhoto(final File file) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            // The third takePicture callback receives the JPEG data.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera c) {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(data);
                        out.close();
                    } catch (Exception e) {
                        Log.w("IncidentActivity", "Photo not written", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("IncidentActivity", "Camera failed", e);
        }
    }

    /** Stops the recorders and the camera and sends this chunk's files. */
    private void endChunk() {
        // stopRecorder always returns null, so each field is cleared as its recorder is released.
        audioRecorder = stopRecorder(audioRecorder);
        videoRecorder = stopRecorder(videoRecorder);
        // Released after the recorders, because the video recorder was using the camera.
        if (camera != null) camera.release();
        camera = null;
        // Every file of the chunk is uploaded on its own thread with this chunk's number. The list
        // is then emptied for the next chunk.
        for (File file : chunkFiles) {
            sendChunk(file, chunk);
        }
        chunkFiles.clear();
    }

    private MediaRecorder stopRecorder(MediaRecorder recorder) {
        if (recorder != null) {
            try {
                // stop throws when no valid data was recorded; the recorder is released in either
                // case.
                recorder.stop();
            } catch (Exception e) {
                Log.w("IncidentActivity", "Recorder not stopped", e);
            }
            recorder.release();
        }
        return null;
    }

    /**
     * The file name prefix chooses the upload: video, then image, otherwise audio. The token and
     * incident uuid are read before the thread starts, so a later stop that clears incidentUuid
     * does not affect this upload. The file is deleted only after a successful upload, so a
     * failure leaves it in the cache.
     */
    private void sendChunk(final File file, final int number) {
        final String cookie = mDatastore.getAuthToken();
        final String uuid = incidentUuid;
        new Thread() {
            public void run() {
                try {
                    String name = file.getName();
                    if (name.startsWith("video")) ValmetixApi.submitIncidentVideo(cookie, uuid, file.getPath(), number);
                    else if (name.startsWith("image")) ValmetixApi.submitIncidentImage(cookie, uuid, file.getPath(), number);
                    else ValmetixApi.submitIncidentAudio(cookie, uuid, file.getPath(), number);
                    file.delete();
                } catch (Exception e) {
                    Log.w("IncidentActivity", "Chunk not sent", e);
                }
            }
        }.start();
    }

    /** A JSON body from name, value pairs; null values are left out. */
    private static Map<String, Object> body(Object... namesAndValues) {
        Map<String, Object> body = new HashMap<String, Object>();
        // Pairs are read two at a time; for example body("status", "closed") gives
        // {status=closed}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return body;
    }

    /**
     * Disconnects without reading the answer. Any failure, an error status included, is only
     * logged.
     */
    private void post(final String verb, final String url, final Map<String, Object> body) {
        final String cookie = mDatastore.getAuthToken();
        new Thread() {
            public void run() {
                try {
                    ValmetixApi.buildJsonRequest(verb, url, cookie, body).execute().disconnect();
                } catch (Exception e) {
                    Log.w("IncidentActivity", verb + " " + url + " failed", e);
                }
            }
        }.start();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Drops updates once stop has cleared the uuid.
        if (incidentUuid == null) return;
        post("POST", ValmetixApi.INCIDENT_LOCATION,
                body("incident_uuid", incidentUuid, "lat", location.getLatitude(), "lng", location.getLongitude()));
    }

    /**
     * Provider changes are ignored; the providers are chosen once, when recording begins.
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

    @Override
    public String getScreenName() {
        return "Home";
    }
}
