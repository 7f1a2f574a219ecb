package com.valmetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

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

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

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
        RegisterResponse account = signUp(email);
        DataStore store = new DataStore(app);
        store.setCookie(account.cookie);
        store.setUserUuid(account.uuid);
        return account;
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
