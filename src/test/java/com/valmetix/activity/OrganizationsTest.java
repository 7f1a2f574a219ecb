/*
 * Robolectric tests for linking an account to an organization: by a professional code from the
 * organization settings screen, or by searching universities in the registration chain. Each test
 * signs in a new address, drives the screens with clicks and typed text, then checks both the
 * screen and the server's user record. waitText and org are package-visible statics that other
 * test classes import.
 */
package com.valmetix.activity;

import static com.valmetix.activity.ProfileAndContactsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valmetix.AppTestBase;
import com.valmetix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class OrganizationsTest extends AppTestBase {

    /**
     * Polls until the TextView's text starts with s. Prefix matching lets callers check a sentence
     * without knowing any text that follows it.
     */
    static void waitText(final Activity a, final int id, final String s) throws Exception {
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return ((TextView) a.findViewById(id)).getText().toString().startsWith(s); } });
    }

    /**
     * Organization name from the server's user record, or null when that field is absent, which is
     * how an unlinked user appears.
     */
    static String org(String email) {
        return server.user(email).has("organization_name") ? server.user(email).get("organization_name").getAsString() : null;
    }

    // Job 10 (Settings): unknown pro code shows "not found", a known one links; the settings screen shows and removes it.
    @Test
    public void linkByProCodeThenSettingsShowsAndRemovesIt() throws Exception {
        String email = "g" + System.nanoTime() + "@example.com";
        signIn(email);
        ActivityController<OrganizationSettingsActivity> sc = Robolectric.buildActivity(OrganizationSettingsActivity.class).setup();
        OrganizationSettingsActivity s = sc.get();
        waitText(s, R.id.settings_organizations_associated_name, "You are not linked to an organization.");
        s.findViewById(R.id.settings_organizations_add_pro).performClick();
        final AddProOrganizationActivity p = next(s, AddProOrganizationActivity.class);
        // An unknown code keeps the screen open and shows a message. The second code links the
        // user, and the screen finishes with RESULT_OK.
        fill(p, R.id.add_pro_code_edit, "NOPE9");
        shadowOf(p).clickMenuItem(R.id.confirm);
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return message().equals("No organization was found for this code."); } });
        fill(p, R.id.add_pro_code_edit, "metro22");
        shadowOf(p).clickMenuItem(R.id.confirm);
        finished(p);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("Metro Night Patrol", org(email));

        // Pausing and resuming makes the settings screen load again, so it picks up the link made
        // on the other screen.
        sc.pause().resume();
        waitText(s, R.id.settings_organizations_associated_name, "Metro Night Patrol");
        View remove = s.findViewById(R.id.settings_organization_remove_org);
        assertEquals(View.VISIBLE, remove.getVisibility());
        // Removing unlinks the user on the server, and the remove control is no longer visible.
        remove.performClick();
        waitText(s, R.id.settings_organizations_associated_name, "You are not linked to an organization.");
        assertNotEquals(View.VISIBLE, remove.getVisibility());
        assertNull(org(email));
    }

    // Job 10 (registration chain): typing fast searches as you type, the list shows the last text's universities; one links.
    @Test
    public void searchUniversitiesAsYouTypeAndLinkOne() throws Exception {
        String email = "u" + System.nanoTime() + "@example.com";
        signIn(email);
        AddOrganizationActivity o = open(AddOrganizationActivity.class);
        o.findViewById(R.id.add_org_uni).performClick();
        final AddUniOrganizationActivity u = next(o, AddUniOrganizationActivity.class);
        final ListView list = (ListView) u.findViewById(R.id.add_uni_list);
        EditText search = (EditText) u.findViewById(R.id.add_uni_search);
        // Appending one character at a time fires a text change per keystroke. The list must still
        // settle on the single result for the full text, not on results from an earlier prefix.
        for (char ch : "lakeside u".toCharArray()) {
            search.append(String.valueOf(ch));
        }
        waitFor(new Callable<Boolean>() { public Boolean call() { return list.getChildCount() == 1; } });
        assertEquals("Lakeside University", ((TextView) list.getChildAt(0).findViewById(R.id.add_uni_list_item_name)).getText().toString());
        // Choosing the row links the user on the server and finishes the search screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        finished(u);
        assertEquals("Lakeside University", org(email));
        // Delivers the search screen's result code to the parent as onActivityResult would. An OK
        // result makes the parent finish with RESULT_OK as well.
        shadowOf(o).receiveResult(shadowOf(o).getNextStartedActivityForResult().intent, shadowOf(u).getResultCode(), null);
        assertTrue(o.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
    }
}
