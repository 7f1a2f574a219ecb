/*
 * Robolectric tests for editing the profile and for managing the contact list. Each test signs in
 * a new address, drives the edit and contact screens, and compares the outcome with the test
 * server's user, photo and contact records. A small content provider answers queries for media and
 * address-book rows by URI path, so photo picking and contact auto-fill work without real
 * providers. The static helpers (open, finished, fill, shown, pickPhoto, next screens) are
 * imported by other test classes.
 */
package com.valmetix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetix.AppTestBase;
import com.valmetix.BaseActivity;
import com.valmetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ProfileAndContactsTest extends AppTestBase {

    /**
     * Answers every query with one row whose three columns hold the value mapped to the URI's
     * path, or with an empty cursor for an unmapped path; writes do nothing. rows is static, so
     * its entries are shared by every registration of this provider and persist between tests.
     */
    public static class Provider extends ContentProvider {
        static Map<String, String> rows = new HashMap<String, String>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data", "display_name", "data1"});
            String v = rows.get(u.getPath());
            // Putting the same value in _data, display_name and data1 lets one entry serve a
            // file-path lookup, a name lookup, and an email or phone lookup alike.
            if (v != null) c.addRow(new Object[] {v, v, v});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // Job 8: loads fields, date and stored photo; refuses empty safe word and unmatched emails; saves with a library photo.
    @Test
    public void editProfileLoadsValidatesAndSavesWithLibraryPhoto() throws Exception {
        final String email = "p" + System.nanoTime() + "@example.com";
        String uuid = signIn(email).uuid;
        File picked = new File(app.getCacheDir(), "pick.jpg");
        Files.write(picked.toPath(), jpeg(true));
        // Registers the provider under the media authority and maps media item 7 to the written
        // file, so the picked URI resolves to that picture.
        Robolectric.buildContentProvider(Provider.class).create("media");
        Provider.rows.put("/external/images/media/7", picked.getPath());

        final EditProfileActivity a = open(EditProfileActivity.class);
        // Fields are read only after profileLoaded becomes true, once the profile request has
        // filled them.
        waitFor(new Callable<Boolean>() { public Boolean call() { return a.profileLoaded; } });
        assertEquals("Ann", text(a, R.id.edit_profile_edit_firstname));
        assertEquals(email, text(a, R.id.edit_profile_edit_email));
        assertEquals("05/01/1990", text(a, R.id.edit_profile_edit_dob));

        // Tries three photo sources in turn. The bytes saved later must equal the captured ones,
        // so a camera return without a photo leaves the previous capture in place.
        pickPhoto(a);
        byte[] taken = takePhoto(a, R.id.edit_profile_add_pic, R.id.edit_profile_add_pic_image);
        noPhotoFromCamera(a, R.id.edit_profile_add_pic);

        fill(a, R.id.edit_profile_edit_firstname, "Anna");
        // A whitespace-only safe word counts as missing. A mismatched confirmation email is
        // refused next, and both refusals keep the screen open.
        fill(a, R.id.edit_profile_edit_safeWord, " ");
        shadowOf(a).clickMenuItem(R.id.confirm);
        assertEquals("Safe word is required. ", message());
        fill(a, R.id.edit_profile_edit_safeWord, "heron");
        fill(a, R.id.edit_profile_edit_confirm_email, "other@example.com");
        shadowOf(a).clickMenuItem(R.id.confirm);
        assertEquals("Emails must match. ", message());
        fill(a, R.id.edit_profile_edit_confirm_email, email);
        shadowOf(a).clickMenuItem(R.id.confirm);
        finished(a);
        JsonObject held = server.user(email);
        assertEquals("Anna", held.get("first_name").getAsString());
        assertEquals("heron", held.get("safe_word").getAsString());
        // The uploaded photo is the camera capture, not the earlier library pick.
        assertArrayEquals(taken, server.photo(uuid));

        ActivityController<EditProfileActivity> bc = Robolectric.buildActivity(EditProfileActivity.class).setup();
        final EditProfileActivity b = bc.get();
        final ImageView photo = (ImageView) b.findViewById(R.id.edit_profile_add_pic_image);
        // A second screen shows the stored photo once it has loaded. Its height of 6 tells it
        // apart from the 8-high library picture.
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 6; } });
        assertEquals("Anna", text(b, R.id.edit_profile_edit_firstname));
        assertEquals("heron", text(b, R.id.edit_profile_edit_safeWord));
        assertEquals("05/01/1990", text(b, R.id.edit_profile_edit_dob));

        // Edits stay when the user comes back from another screen, and with a picked photo through a rotation.
        fill(b, R.id.edit_profile_edit_firstname, "Annie", R.id.edit_profile_edit_email, "b" + email, R.id.edit_profile_edit_confirm_email, "b" + email);
        // A full stop and restart cycle. Waiting for the request manager to have nothing queued or
        // pending ensures any reload caused by the restart is done before the typed name is
        // checked.
        bc.pause().stop().restart().resume();
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return b.getSpiceManager().getRequestToLaunchCount() + b.getSpiceManager().getPendingRequestCount() == 0; } });
        assertEquals("Annie", text(b, R.id.edit_profile_edit_firstname));
        pickPhoto(b);
        // Rotation recreates this screen. The wait for no pending image load confirms that the
        // picked 8-high photo is not replaced by the stored 6-high one.
        final EditProfileActivity t = bc.configurationChange(landscape(b)).visible().get();
        waitFor(new Callable<Boolean>() { public Boolean call() { return t.profileLoaded
                && ImageLoader.getInstance().getLoadingUriForView((ImageView) t.findViewById(R.id.edit_profile_add_pic_image)) == null; } });
        assertEquals("Annie", text(t, R.id.edit_profile_edit_firstname));
        assertEquals(8, photoHeight(t, R.id.edit_profile_add_pic_image));
        shadowOf(t).clickMenuItem(R.id.confirm);
        finished(t);
        // The changed email becomes the account's address on the server, and the stored photo now
        // matches the library file byte for byte.
        assertEquals("Annie", server.user("b" + email).get("first_name").getAsString());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), server.photo(uuid));
    }

    /** Picks the library photo at media/7, an 8 by 8 picture. */
    static void pickPhoto(Activity a) {
        a.findViewById(R.id.edit_profile_add_pic).performClick();
        // Item 1 of the photo source dialog is the library choice. The result carries the media
        // URI that the test provider maps to the picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals(8, photoHeight(a, R.id.edit_profile_add_pic_image));
    }

    /**
     * Builds a new menu and runs both menu callbacks on it, so the answer reflects the activity's
     * current state, not a menu built earlier.
     */
    static boolean shown(BaseActivity a, int id) {
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m.findItem(id).isVisible();
    }

    /**
     * setup() runs create, start and resume and makes the activity visible before returning it.
     */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    static void finished(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() { public Boolean call() { return a.isFinishing(); } });
    }

    /**
     * Opens the list and waits for n rows. Below three rows it also waits for the add item to
     * show, since adding is offered only then.
     */
    static ContactsActivity contacts(final int n) throws Exception {
        final ContactsActivity c = open(ContactsActivity.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return c.contactsList.getChildCount() == n && (n > 2 || shown(c, R.id.add)); } });
        return c;
    }

    static AddContactActivity addFrom(ContactsActivity c) {
        shadowOf(c).clickMenuItem(R.id.add);
        return next(c, AddContactActivity.class);
    }

    /**
     * Fills a contact with a fixed last name and an email built from the first name, confirms, and
     * waits for the screen to finish.
     */
    static void fill(AddContactActivity a, String first) throws Exception {
        fill(a, R.id.add_contact_first_name, first);
        fill(a, R.id.add_contact_last_name, "Low");
        fill(a, R.id.add_contact_email, first + "@example.com");
        shadowOf(a).clickMenuItem(R.id.confirm);
        finished(a);
    }

    // Job 9: list; add typed and from the address book; add offered only below three; edit; delete while more than one.
    @Test
    public void contactsListAddTypedOrFromAddressBookEditAndDelete() throws Exception {
        String me = signIn("c" + System.nanoTime() + "@example.com").uuid;
        // The same provider now serves the contacts authority. The contact at id 5, its email and
        // its phone are found by these paths.
        Robolectric.buildContentProvider(Provider.class).create("com.android.contacts");
        Provider.rows.put("/contacts/5", "Bob Ray Smith");
        Provider.rows.put("/data/emails", "bob@example.com");
        Provider.rows.put("/data/phones", "555-0100");

        // Each add waits first for the current count, so rows 0, 1 and 2 end up holding the typed,
        // auto-filled and third contacts.
        fill(addFrom(contacts(0)), "Cat");
        AddContactActivity a = addFrom(contacts(1));
        a.findViewById(R.id.add_contact_auto_fill).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/5")));
        // Auto-fill splits the display name at the first space: the first word becomes the first
        // name and the rest becomes the last name.
        assertEquals("Ray Smith", text(a, R.id.add_contact_last_name));
        shadowOf(a).clickMenuItem(R.id.confirm);
        finished(a);
        JsonObject bob = server.contacts(me).get(1);
        assertEquals("Bob", bob.get("first_name").getAsString());
        assertEquals("bob@example.com", bob.get("email").getAsString());
        assertEquals("555-0100", bob.get("phone").getAsString());
        fill(addFrom(contacts(2)), "Dan");

        ContactsActivity c = contacts(3);
        assertFalse(shown(c, R.id.add));
        assertEquals("Bob Ray Smith", ((TextView) c.contactsList.getChildAt(1).findViewById(R.id.contact_list_name)).getText().toString());
        // Position 1 opens the auto-filled contact. With three contacts, showDelete turns true and
        // the delete item is shown.
        c.contactsList.performItemClick(null, 1, 1);
        final UpdateContactActivity u = next(c, UpdateContactActivity.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return u.showDelete; } });
        assertTrue(shown(u, R.id.delete));
        fill(u, R.id.edit_contact_phone, "555-0199");
        shadowOf(u).clickMenuItem(R.id.confirm);
        finished(u);
        // A phone sent as 555-0199 is held without its dash.
        assertEquals("5550199", server.contacts(me).get(1).get("phone").getAsString());

        c = contacts(3);
        c.contactsList.performItemClick(null, 0, 0);
        final UpdateContactActivity d = next(c, UpdateContactActivity.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return d.showDelete; } });
        shadowOf(d).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finished(d);
        // Deleting marks the contact inactive on the server rather than removing it, and the list
        // drops to two rows.
        assertFalse(server.contacts(me).get(0).get("is_active").getAsBoolean());
        contacts(2);
    }

    // Back from the first add is refused, and deleting the last contact is refused even from a stale menu.
    @Test
    public void oneContactAlwaysStays() throws Exception {
        String me = signIn("o" + System.nanoTime() + "@example.com").uuid;
        AddContactActivity a = addFrom(contacts(0));
        // With no contacts yet, back is refused with a message and the screen stays open.
        a.onBackPressed();
        assertEquals("You must add at least one contact", message());
        assertFalse(a.isFinishing());
        fill(a, "Eve");

        ContactsActivity c = contacts(1);
        c.contactsList.performItemClick(null, 0, 0);
        UpdateContactActivity u = next(c, UpdateContactActivity.class);
        // Deleting the only contact passes the confirmation dialog before it is refused.
        // Afterwards the delete item is hidden and the contact stays active on the server.
        shadowOf(u).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() { public Boolean call() { return message().equals("You must have at least one contact"); } });
        assertFalse(shown(u, R.id.delete));
        shadowOf(u).clickMenuItem(R.id.confirm);
        finished(u);
        assertTrue(server.contacts(me).get(0).get("is_active").getAsBoolean());
    }
}
