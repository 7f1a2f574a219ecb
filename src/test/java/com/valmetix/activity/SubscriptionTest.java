/*
 * Robolectric tests for the subscription offer, purchase, info and cancellation screens, run
 * against the test server. Purchases go through a billing class whose paid flag the test sets; the
 * @After method resets it to unpaid. A purchase is validated with a POST that the server logs, and
 * subscribedWith uses the same endpoint directly to create a subscription for a chosen store.
 * Sessions are broken by storing an invalid cookie and restored by writing the saved one back.
 */
package com.valmetix.activity;

import static com.valmetix.activity.OrganizationsTest.waitText;
import static com.valmetix.activity.ProfileAndContactsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.valmetix.AppTestBase;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.ValmetixApi;
import com.valmetix.billing.BillingStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class SubscriptionTest extends AppTestBase {

    /**
     * Prefix of the description shown when there is no subscription.
     */
    static final String NOT = "You are not subscribed.";
    /**
     * Call line the test server logs for each validation POST, counted to prove that a request was
     * sent.
     */
    static final String VALIDATE = "POST /api/v1/private/iap/ProfessionalMonitoring/";

    @After
    public void unpaid() {
        BillingStandIn.setPaidForTest(false);
    }

    SubscriptionInfoActivity info(String text) throws Exception {
        SubscriptionInfoActivity i = open(SubscriptionInfoActivity.class);
        waitText(i, R.id.subscription_info_description, text);
        return i;
    }

    /**
     * Validates a purchase straight through the API with the current cookie, so the server holds a
     * subscription for the given store without going through the screens.
     */
    void subscribedWith(String store) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("product_id", "ProfessionalMonitoring");
        p.put("purchase_token", "t");
        p.put("store", store);
        ValmetixApi.buildJsonRequest("POST", ValmetixApi.VALIDATE_SUBSCRIPTION, new DataStore(app).getCookie(), p).execute();
    }

    /**
     * Clicks unsubscribe, checks the confirmation text, and accepts it.
     */
    static void unsubscribe(SubscriptionInfoActivity i) {
        i.findViewById(R.id.subscription_info_options_unsubscribe).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to cancel your subscription?", message());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits until the activity has started something, then pops that intent. Used where the start
     * follows a network answer.
     */
    static Intent opened(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(a).peekNextStartedActivity() != null; } });
        return shadowOf(a).getNextStartedActivity();
    }

    // Job 11: offer with unpaid billing cancels; paid purchase from the info screen is validated and shows its expiry.
    @Test
    public void offerUnpaidCancelsAndPaidPurchaseShowsExpiry() throws Exception {
        String uuid = signIn("s" + System.nanoTime() + "@example.com").uuid;
        SubscribeFirstTimeActivity f = open(SubscribeFirstTimeActivity.class);
        f.findViewById(R.id.subscribe_first_time_subscribe).performClick();
        SubscriptionPurchaseActivity p = next(f, SubscriptionPurchaseActivity.class);
        p.findViewById(R.id.purchase_buy).performClick();
        // With billing unpaid, buy cancels at once with a toast. The offer screen passes
        // RESULT_CANCELED on and finishes.
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
        assertTrue(f.isFinishing());

        ActivityController<SubscriptionInfoActivity> ic = Robolectric.buildActivity(SubscriptionInfoActivity.class).setup();
        SubscriptionInfoActivity i = ic.get();
        waitText(i, R.id.subscription_info_description, NOT);
        i.findViewById(R.id.subscription_info_options_subscribe).performClick();
        p = next(i, SubscriptionPurchaseActivity.class);
        BillingStandIn.setPaidForTest(true);
        String cookie = new DataStore(app).getCookie();
        // With a bad cookie, the paid purchase still reaches the server exactly once and shows the
        // server's authentication error. The screen stays open so the purchase can be retried.
        new DataStore(app).setCookie("sessionid=gone");
        int sent = Collections.frequency(server.calls(), VALIDATE);
        p.findViewById(R.id.purchase_buy).performClick();
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return "Authentication credentials were not provided.".equals(message()); } });
        assertEquals(sent + 1, Collections.frequency(server.calls(), VALIDATE));
        new DataStore(app).setCookie(cookie);
        p.findViewById(R.id.purchase_buy).performClick();
        finished(p);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        String e = server.subscription(uuid).get("expiration").getAsString();
        ic.pause().resume();
        // The expiration string is read as year-month-day by position (characters 0-4, 5-7 and
        // 8-10) and shown as month/day/year.
        waitText(i, R.id.subscription_info_description, "You are subscribed.\nYour current billing cycle ends on "
                + e.substring(5, 7) + "/" + e.substring(8, 10) + "/" + e.substring(0, 4));
        assertEquals(View.VISIBLE, i.findViewById(R.id.subscription_info_options_unsubscribe_container).getVisibility());
    }

    // A failed info request, then unsubscribe's confirmation and its four answers: store page, web page, cancelled, none.
    @Test
    public void failedRequestAndEachUnsubscribeAnswer() throws Exception {
        signIn("x" + System.nanoTime() + "@example.com");
        String cookie = new DataStore(app).getCookie();
        new DataStore(app).setCookie("sessionid=gone");
        // With a broken session, the info screen shows the load-failure description and toasts the
        // server's error message.
        info("Your subscription details could not be loaded. Please try again later.");
        assertEquals("Authentication credentials were not provided.", ShadowToast.getTextOfLatestToast());
        new DataStore(app).setCookie(cookie);

        String sub = "You are subscribed.\nYour current billing cycle ends on ";
        subscribedWith("google_play");
        SubscriptionInfoActivity i = info(sub);
        unsubscribe(i);
        // A subscription billed through the app store sends cancellation to the app's store page.
        assertEquals("market://details?id=com.valmetix", opened(i).getDataString());

        subscribedWith("web");
        i = info(sub);
        unsubscribe(i);
        // A web subscription opens the server's subscription web page, formed from the base URL by
        // swapping the API path.
        assertEquals(server.baseUrl().replace("api/v1/", "subscriptions/web/"), opened(i).getDataString());

        // A subscription held by the service is cancelled by request. stale loaded while it was
        // still active, so its later cancellation finds nothing, reports that, and then shows the
        // unsubscribed text too.
        subscribedWith("service");
        SubscriptionInfoActivity stale = info(sub);
        i = info(sub);
        unsubscribe(i);
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return "Your subscription has been cancelled.".equals(message()); } });
        waitText(i, R.id.subscription_info_description, NOT);
        unsubscribe(stale);
        waitFor(new Callable<Boolean>() { public Boolean call() {
            return "You have no subscription to cancel.".equals(ShadowToast.getTextOfLatestToast()); } });
        waitText(stale, R.id.subscription_info_description, NOT);
    }
}
