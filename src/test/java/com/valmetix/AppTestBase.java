package com.valmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetix.api.ValmetixApi;
import com.valmetix.api.ValmetixSpiceService;
import com.valmetix.api.model.RegisterRequest;
import com.valmetix.api.model.RegisterResponse;
import com.valmetix.service.LocationService;
import com.valmetix.stubs.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Runs the app under Robolectric against the stand-in service from stubs/, started once per JVM on
 * a loopback port; ValmetixApi.BASE_URL is pointed at it through the valmetix.base.url setting.
 * Like Android, the host answers bindService for the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;

    protected Application app;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("valmetix.base.url", server.baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        bindable(ValmetixSpiceService.class);
        bindable(LocationService.class);
    }

    private void bindable(Class<? extends Service> cls) {
        Service service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    /** Lets the main looper run until the condition holds, for at most 20 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + cls.getSimpleName() + " to start", started != null
                && cls.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Registers a new account with the stand-in: text fields "Ann", password "pw1", born 1 May 1990. */
    protected static RegisterResponse signUp(String email) throws Exception {
        RegisterRequest account = new RegisterRequest();
        for (Field f : RegisterRequest.class.getFields()) {
            if (f.getType() == String.class) f.set(account, "Ann");
        }
        account.email = email;
        account.password = account.confirm_password = "pw1";
        account.date_of_birth = new GregorianCalendar(1990, Calendar.MAY, 1).getTime();
        return ValmetixApi.submitRegistration(account, null);
    }

    /** Signs the app in with a new account, as sign-in leaves it in the DataStore. */
    protected RegisterResponse signIn(String email) throws Exception {
        return signIn(signUp(email));
    }

    /** Signs the app in with the given account, as sign-in leaves it in the DataStore. */
    protected RegisterResponse signIn(RegisterResponse account) {
        DataStore store = new DataStore(app);
        store.setCookie(account.cookie);
        store.setUserUuid(account.uuid);
        return account;
    }

    /** Types each text into the TextView of the id before it. */
    protected static void fill(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, or "". */
    protected static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** The activity's configuration turned to landscape, for a rotation. */
    protected static Configuration landscape(Activity a) {
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return turned;
    }

    /** An 8 by 8 (square) or 8 by 6 JPEG. */
    protected static byte[] jpeg(boolean square) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, square ? 8 : 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * "Take a photo" from the screen's photo chooser: the camera writes an 8 by 6 JPEG into the new
     * file in external storage that it was handed, and the screen shows it in the image view.
     */
    protected static byte[] takePhoto(Activity a, int chooser, int image) throws Exception {
        a.findViewById(chooser).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        assertTrue(file.exists());
        assertEquals(Environment.getExternalStorageDirectory(), file.getParentFile());
        byte[] jpeg = jpeg(false);
        Files.write(file.toPath(), jpeg);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(6, photoHeight(a, image));
        return jpeg;
    }

    /**
     * "Take a photo" cancelled in the camera, then tried with no storage for the photo: neither
     * changes the screen's photo.
     */
    protected void noPhotoFromCamera(Activity a, int chooser) {
        a.findViewById(chooser).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "unmounted").toPath());
        a.findViewById(chooser).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Unable to create a file for the photo", message());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** The height of the picture that the image view shows. */
    protected static int photoHeight(Activity a, int image) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(image)).getDrawable()).getBitmap().getHeight();
    }

    /** A GPS fix at the given point, also made the device's last known location. */
    protected Location locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }
}
