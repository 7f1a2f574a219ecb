package com.valmetix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.valmetix.AppTestBase;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ContactPost;
import com.valmetix.api.model.Contact;
import com.valmetix.api.model.RegisterResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class AccountFlowsTest extends AppTestBase {

    /**
     * Controller of the latest splash built by splash(); rotatedSplash(), back() and the pause and
     * resume calls act on it, so splash() must run first.
     */
    private ActivityController<SplashActivity> sc;

    @Test
    public void termsFromBothSplashButtonsGoOnOnlyWhenAccepted() throws Exception {
        SplashActivity s = splash();
        for (int button : new int[] {R.id.splash_login, R.id.splash_register}) {
            // Decline runs before accept for each button: declining must return RESULT_CANCELED
            // and start nothing, while accepting returns RESULT_OK and queues the next screen. If
            // accept ran first, its queued screen would make the decline check fail.
            for (int accept = 0; accept < 2; accept++) {
                s.findViewById(button).performClick();
                TermsActivityConfirm t = next(s, TermsActivityConfirm.class);
                t.findViewById(accept == 1 ? R.id.terms_confirm_accept : R.id.terms_confirm_decline).performClick();
                assertEquals(accept == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, back(t));
                assertEquals(accept == 0, shadowOf(s).peekNextStartedActivity() == null);
            }
            // Consumes the screen queued by the accept pass and checks that it belongs to the
            // button pressed; the cast lets one call take either class.
            next(s, (Class<? extends Activity>) (button == R.id.splash_login ? LoginActivity.class : RegisterActivity.class));
        }
    }

    // Native graphics: a photo is decoded as on a device.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerValidatesThenPostsFormWithPhotoAndRegistersDevice() throws Exception {
        ActivityController<RegisterActivity> rc = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity r = rc.get();
        String email = mail();
        // The first submission breaks three rules at once (mismatched confirmation email, month
        // 13, blank safe word); the dialog must list one message per fault, and no user may reach
        // the server.
        form(r, email, "x" + email, "13/45/1990", "  ");
        shadowOf(r).clickMenuItem(R.id.confirm);
        assertEquals("Emails must match. \nPlease enter valid date in mm/dd/yyyy format, or leave empty. \n"
                + "Safe word is required. ", message());
        assertEquals("Please verify the data you have entered", ShadowToast.getTextOfLatestToast());
        assertNull(server.user(email));
        form(r, email, email, "05/01/1990", "kiwi");
        // Rotation recreates the activity, so the reference is fetched again; the later server
        // checks show the entered values still get submitted from the new instance.
        r = rc.configurationChange(landscape(r)).visible().get();
        r.findViewById(R.id.register_add_pic).performClick();
        // Item 1 of the chooser is the gallery pick; item 0, used by takePhoto, is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Inserting a MediaStore row and reading back its DATA column gives the file path the
        // resolver assigned; an 8 by 8 JPEG written there lets the activity decode the picked URI.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "pic.jpg");
        Uri uri = r.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor c = r.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg(true));
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Height 8 shows the gallery image was displayed. The camera photo then replaces it
        // (height 6), and the failed camera attempts must keep it, so the bytes takePhoto returns
        // are what the server must store.
        assertEquals(8, photoHeight(r, R.id.register_add_pic_image));
        byte[] photo = takePhoto(r, R.id.register_add_pic, R.id.register_add_pic_image);
        noPhotoFromCamera(r, R.id.register_add_pic);
        shadowOf(r).clickMenuItem(R.id.confirm);
        // The activity finishes only after a successful submission; the date typed as 05/01/1990
        // must come back from the server as 1990-05-01 00:00, so the month is read first.
        waitFor(r::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        JsonObject user = server.user(email);
        assertEquals("kiwi", user.get("safe_word").getAsString());
        assertEquals("1990-05-01 00:00", user.get("date_of_birth").getAsString());
        String uuid = user.get("uuid").getAsString();
        assertArrayEquals(photo, server.photo(uuid));
        assertEquals(1, server.devices(uuid).size());
        assertTrue(GCMRegistrar.getRegistrationId(r).startsWith("standin-"));
    }

    @Test
    public void registrationChainAddsThreeContactsAndEndsOnHomeScreen() throws Exception {
        // Each step takes the screen the splash starts next, after back() has delivered the
        // previous child's result to it, so the order from registration to the home screen is
        // decided by the splash.
        SplashActivity s = rotatedSplash();
        s.findViewById(R.id.splash_register).performClick();
        accept(s);
        RegisterActivity r = next(s, RegisterActivity.class);
        String email = mail();
        form(r, email, email, "", "kiwi");
        shadowOf(r).clickMenuItem(R.id.confirm);
        back(r);
        AddOrganizationActivity o = next(s, AddOrganizationActivity.class);
        o.findViewById(R.id.add_org_none).performClick();
        back(o);
        SubscribeFirstTimeActivity f = next(s, SubscribeFirstTimeActivity.class);
        f.findViewById(R.id.subscribe_first_time_dismiss).performClick();
        back(f);
        // The first two contact screens show Add another and leave through it; the third hides it
        // and leaves through confirm, so the server ends with exactly three contacts.
        for (int i = 0; i < 3; i++) {
            AddContactActivity a = next(s, AddContactActivity.class);
            View another = a.findViewById(R.id.add_contact_add_another);
            assertEquals(i < 2, another.getVisibility() == View.VISIBLE);
            contact(a, "C" + i);
            if (i < 2) {
                another.performClick();
            } else {
                shadowOf(a).clickMenuItem(R.id.confirm);
            }
            back(a);
        }
        next(s, IncidentActivity.class);
        // Once it has opened the home screen, the splash itself finishes.
        assertTrue(s.isFinishing());
        String uuid = server.user(email).get("uuid").getAsString();
        assertEquals(3, server.contacts(uuid).size());
        assertEquals(1, server.devices(uuid).size());
    }

    @Test
    public void signInShowsRefusalThenOpensAddContactThenHomeAndHomeOnNextStart() throws Exception {
        String email = mail();
        // The account exists before the app sees it. The first submit uses a wrong password and
        // must show the service's refusal; the second uses the password signUp set.
        String uuid = signUp(email).uuid;
        SplashActivity s = rotatedSplash();
        s.findViewById(R.id.splash_login).performClick();
        accept(s);
        LoginActivity l = next(s, LoginActivity.class);
        fill(l, R.id.login_edit_email, email, R.id.login_edit_password, "wrong");
        l.findViewById(R.id.login_button_submit).performClick();
        waitFor(() -> message().equals("Unable to sign in with the email and password provided."));
        fill(l, R.id.login_edit_password, "pw1");
        l.findViewById(R.id.login_button_submit).performClick();
        back(l);
        // Signing in registers the device once, as registration does.
        assertEquals(1, server.devices(uuid).size());
        assertTrue(GCMRegistrar.getRegistrationId(l).startsWith("standin-"));
        AddContactActivity a = next(s, AddContactActivity.class);
        contact(a, "Bo");
        shadowOf(a).clickMenuItem(R.id.confirm);
        waitFor(a::isFinishing);
        // After the contact screen finishes, pausing and resuming the splash makes it open the
        // home screen; a new splash built afterwards also goes straight home, as on a later start
        // of the app.
        sc.pause().resume();
        next(s, IncidentActivity.class);
        assertEquals(1, server.contacts(uuid).size());
        next(splash(), IncidentActivity.class);
    }

    @Test
    public void signInOfAUserWithContactsGoesStraightHomeAfterLeavingRegistration() throws Exception {
        String email = mail();
        RegisterResponse account = signUp(email);
        // The contact is posted straight to the server, so this user already has one. Backing out
        // of registration returns to the splash, and sign-in then skips the add-contact screen.
        new ContactPost(new Contact(account.uuid, "Al", "Doe", "", "5551234"), account.cookie).loadDataFromNetwork();
        SplashActivity s = splash();
        s.findViewById(R.id.splash_register).performClick();
        accept(s);
        RegisterActivity r = next(s, RegisterActivity.class);
        r.onBackPressed();
        back(r);
        s.findViewById(R.id.splash_login).performClick();
        accept(s);
        LoginActivity l = next(s, LoginActivity.class);
        fill(l, R.id.login_edit_email, email, R.id.login_edit_password, "pw1");
        l.findViewById(R.id.login_button_submit).performClick();
        back(l);
        next(s, IncidentActivity.class);
        assertTrue(s.isFinishing());
    }

    // The service holds the sign-in while the screen is rotated; the new screen finishes it once.
    @Test
    public void signInPendingThroughARotationRunsItsStepsOnce() throws Exception {
        String email = mail();
        signUp(email);
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        fill(lc.get(), R.id.login_edit_email, email, R.id.login_edit_password, "pw1");
        // The server's call log spans all tests, so earlier contact fetches are counted first;
        // exactly one more afterwards shows the sign-in's contact check ran once, not once per
        // activity instance.
        int fetches = Collections.frequency(server.calls(), "GET /api/v1/contact/");
        LoginActivity l;
        // The click, the rotation and the wait for the request to leave the launch queue all
        // happen while this test holds the server object's monitor, so any server code locking
        // that object waits until the block ends.
        synchronized (server) {
            lc.get().findViewById(R.id.login_button_submit).performClick();
            l = lc.configurationChange(landscape(lc.get())).get();
            waitFor(() -> l.getSpiceManager().getRequestToLaunchCount() == 0);
        }
        // Done means the recreated instance has finished and its SpiceManager has nothing pending
        // or queued.
        waitFor(() -> l.isFinishing() && l.getSpiceManager().getPendingRequestCount() + l.getSpiceManager().getRequestToLaunchCount() == 0);
        assertEquals(fetches + 1, Collections.frequency(server.calls(), "GET /api/v1/contact/"));
    }

    @Test
    public void forgotPasswordFromSignInAndFromChangePassword() throws Exception {
        String email = mail();
        RegisterResponse account = signUp(email);
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.login_button_forgot_password).performClick();
        ForgotPasswordActivity f = next(l, ForgotPasswordActivity.class);
        fill(f, R.id.reset_email, email);
        reset(f);
        // The change-password screen needs a signed-in user, so the stored cookie and uuid are set
        // first.
        signIn(account);
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        c.findViewById(R.id.password_change_forgot).performClick();
        ForgotPasswordActivity g = next(c, ForgotPasswordActivity.class);
        // Reached from change password, the reset screen must show the signed-in user's address;
        // the field is polled rather than read at once. Each of the two resets is recorded for
        // this address.
        waitFor(() -> text(g, R.id.reset_email).equals(email));
        reset(g);
        assertEquals(2, Collections.frequency(server.passwordResets(), email));
    }

    @Test
    public void changePasswordFromEditProfile() throws Exception {
        String email = mail();
        signIn(email);
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        e.findViewById(R.id.edit_profile_change_password).performClick();
        ChangePasswordActivity c = next(e, ChangePasswordActivity.class);
        fill(c, R.id.password_change_current, "pw1", R.id.password_change_new, "pw2", R.id.password_change_confirm, "pw2");
        // The submit button opens a confirmation dialog, and its positive button sends the change.
        confirm(c, R.id.password_change_submit);
        waitFor(c::isFinishing);
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("pw2", server.user(email).get("password").getAsString());
    }

    @Test
    public void refusalsShowTheServiceMessageAndKeepTheScreenOpen() throws Exception {
        String email = mail();
        RegisterResponse account = signUp(email);
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        form(r, email, email, "", "kiwi");
        shadowOf(r).clickMenuItem(R.id.confirm);
        // Each refusal must show the server's message in a dialog. The final checks show none of
        // the three screens finished and the password stayed pw1.
        waitFor(() -> message().equals("Email: A user with this email already exists."));
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        fill(f, R.id.reset_email, "x" + email);
        confirm(f, R.id.reset_submit);
        waitFor(() -> message().equals("No account is registered with x" + email + "."));
        signIn(account);
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        fill(c, R.id.password_change_current, "bad", R.id.password_change_new, "a", R.id.password_change_confirm, "a");
        confirm(c, R.id.password_change_submit);
        waitFor(() -> message().equals("The current password is not correct."));
        assertFalse(r.isFinishing() || f.isFinishing() || c.isFinishing());
        assertEquals("pw1", server.user(email).get("password").getAsString());
    }

    private SplashActivity splash() {
        sc = Robolectric.buildActivity(SplashActivity.class).setup();
        return sc.get();
    }

    /** Turned to landscape, the intro is recreated as Android does. */
    private SplashActivity rotatedSplash() {
        // landscape() needs a created activity, so splash() builds one first and sc then recreates
        // it in the turned configuration.
        Configuration turned = landscape(splash());
        return sc.configurationChange(turned).get();
    }

    /** The intro was covered by the child (paused, state saved, stopped) and gets its result. */
    private int back(Activity child) throws Exception {
        // Waits for the child to finish before reading its result. The child's own intent tells
        // Robolectric which startActivityForResult call the result answers, and the splash is
        // resumed only after it has received the result.
        waitFor(child::isFinishing);
        int code = shadowOf(child).getResultCode();
        sc.pause().saveInstanceState(new Bundle()).stop().restart();
        shadowOf(sc.get()).receiveResult(child.getIntent(), code, shadowOf(child).getResultIntent());
        sc.resume();
        return code;
    }

    private void accept(SplashActivity s) throws Exception {
        TermsActivityConfirm t = next(s, TermsActivityConfirm.class);
        t.findViewById(R.id.terms_confirm_accept).performClick();
        back(t);
    }

    /**
     * Sends the reset through the confirmation dialog and checks that the toast names the address
     * in the email field.
     */
    private static void reset(ForgotPasswordActivity f) throws Exception {
        confirm(f, R.id.reset_submit);
        waitFor(f::isFinishing);
        assertEquals("Instructions to reset your password have been sent to " + text(f, R.id.reset_email) + ".",
                ShadowToast.getTextOfLatestToast());
    }

    private static void confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Fills every registration field; only email, its confirmation, birth date and safe word vary
     * between calls.
     */
    private static void form(Activity r, String email, String confirm, String dob, String safeWord) {
        fill(r, R.id.register_edit_firstname, "Ann", R.id.register_edit_lastname, "Lee", R.id.register_edit_email, email,
                R.id.register_edit_confirm_email, confirm, R.id.register_edit_password, "pw1",
                R.id.register_edit_confirm_password, "pw1", R.id.register_edit_dob, dob, R.id.register_edit_safeWord, safeWord);
    }

    private static void contact(Activity a, String name) {
        fill(a, R.id.add_contact_first_name, name, R.id.add_contact_last_name, "Doe", R.id.add_contact_phone, "5551234");
    }

    private static String mail() {
        return "u" + System.nanoTime() + "@example.com";
    }
}
