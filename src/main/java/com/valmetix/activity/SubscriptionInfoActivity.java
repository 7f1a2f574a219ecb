/*
 * Shows whether the user is subscribed and offers subscribe or unsubscribe. Each onResume fetches
 * subscription info through the spice manager with the stored auth token. The listener clears the
 * cached response, and applySubscriptionInfo stores the status and last-check date in DataStore
 * and switches the view between the subscribed, not-subscribed and error states. Unsubscribe,
 * after a confirm dialog, sends a delete request whose response type chooses a success dialog, a
 * URL to open or a message, then fetches the info again. A failure of either request clears its
 * cache entry, shows the error message and hides both options.
 */
package com.valmetix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.DateFormatter;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.SubscriptionInfoGet;
import com.valmetix.api.SpiceRequests.UnsubscribeDelete;
import com.valmetix.api.model.SubscriptionInfoResponse;
import com.valmetix.api.model.UnsubscribeResponse;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Date;

import roboguice.inject.InjectView;

public class SubscriptionInfoActivity extends BaseActivity {
	@InjectView(R.id.subscription_info_description)
	TextView descriptionView;

	@InjectView(R.id.subscription_info_options_subscribe)
	TextView subscribeOption;
	@InjectView(R.id.subscription_info_options_unsubscribe)
	TextView unsubscribeOption;

	@InjectView(R.id.subscription_info_options_subscribe_container)
	LinearLayout subscribeContainer;
	@InjectView(R.id.subscription_info_options_unsubscribe_container)
	LinearLayout unsubscribeContainer;

	@Inject
	DataStore mDatastore;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getString(R.string.subscription_info_title));

		setContentView(R.layout.subscription_info);
		setupOptionListeners();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadSubscriptionInfo();
	}

	private void loadSubscriptionInfo() {
		SubscriptionInfoGet request = new SubscriptionInfoGet(mDatastore.getAuthToken());

		// The "subscriptiondetail" key must match the key passed to removeDataFromCache in
		// SubscriptionInfoListener.
		getSpiceManager().execute(request, "subscriptiondetail", -1L, new SubscriptionInfoListener());
	}

	public void showSubscribed(String expiration) {
		subscribeContainer.setVisibility(View.GONE);
		unsubscribeContainer.setVisibility(View.VISIBLE);
		descriptionView.setText(getString(R.string.subscription_info_subscribed) + "\n" + getString(R.string.subscription_info_subscribed_cycle) + " " + expiration);
	}

	public void showNotSubscribed() {
		subscribeContainer.setVisibility(View.VISIBLE);
		unsubscribeContainer.setVisibility(View.GONE);
		descriptionView.setText(R.string.subscription_info_not_subscribed);
	}

	/**
	 * Both option containers are hidden, so after a failed request the user can neither subscribe
	 * nor unsubscribe until the next successful load.
	 */
	public void showError() {
		subscribeContainer.setVisibility(View.GONE);
		unsubscribeContainer.setVisibility(View.GONE);
		descriptionView.setText(R.string.subscription_info_options_errorDesc);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// The action bar home button behaves like back, and the item is still passed to the
			// superclass.
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * onRequestSuccess casts the untyped result to SubscriptionInfoResponse, so the request must
	 * deliver that type or a ClassCastException is thrown.
	 */
	public final class SubscriptionInfoListener implements RequestListener {
		@Override
		public void onRequestSuccess(Object o) {
			handleSubscriptionResponse((SubscriptionInfoResponse) o);
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSpiceManager().removeDataFromCache(SubscriptionInfoResponse.class, "subscriptiondetail");
			handleError(spiceException);
		}

		public void handleSubscriptionResponse(SubscriptionInfoResponse result) {
			Log.d("SubscribeInfo", result.toString());

			if (result != null) {
				// Removing the entry after each response means the next load from onResume finds
				// no cached copy under this key.
				getSpiceManager().removeDataFromCache(SubscriptionInfoResponse.class, "subscriptiondetail");
				applySubscriptionInfo(result);
			}
		}
	}

	private void unsubscribe() {
		UnsubscribeDelete request = new UnsubscribeDelete(mDatastore.getAuthToken());

		getSpiceManager().execute(request, "unsubscribe", -1L, new UnsubscribeListener());
	}

	private final class UnsubscribeListener implements RequestListener {
		@Override
		public void onRequestSuccess(Object o) {
			handleUnsubscribeResponse((UnsubscribeResponse) o);
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSpiceManager().removeDataFromCache(UnsubscribeResponse.class, "unsubscribe");
			handleError(spiceException);
		}

		public void handleUnsubscribeResponse(UnsubscribeResponse result) {
			Log.d("UnsubscribeInfo", result.toString());
			if (result != null) {
				// Missing fields default to empty strings so that the comparisons and openUrl
				// calls below work on non-null values. The type is uppercased, and it is also
				// compared without regard to case.
				String resultType = "";
				if (result.type != null) {
					resultType = result.type.toUpperCase();
				}

				String androidUri = "";
				if (result.android_uri != null) {
					androidUri = result.android_uri.toString();
				}

				String resultValue = "";
				if (result.value != null) {
					resultValue = result.value.toString();
				}

				if (resultType.equalsIgnoreCase(getString(R.string.IAP_UNSUBSCRIBE_RESPONSES_UNSUBSCRIBED))) {
					showUnsubscribeSuccess();
				} else if (resultType.equalsIgnoreCase(getString(R.string.IAP_UNSUBSCRIBE_RESPONSES_ANDROID_REDIRECT))) {
					// For an Android redirect, the Android URI is tried first; if starting it
					// throws, for example because no app handles it, the plain value is opened
					// instead.
					try {
						openUrl(androidUri);
					} catch (Exception e) {
						openUrl(resultValue);
					}
				} else if (resultType.equalsIgnoreCase(getString(R.string.IAP_UNSUBSCRIBE_RESPONSES_REDIRECT))) {
					try {
						openUrl(resultValue);
					} catch (Exception e) {
						showMessage("Unable to open URL");
					}
				} else if (resultType.equalsIgnoreCase(getString(R.string.IAP_UNSUBSCRIBE_RESPONSES_NOSUBSCRIPTION))) {
					showMessage(resultValue);
				} else {
					showMessage(resultValue);
				}

				// Whichever branch ran, the cached unsubscribe response is dropped and the info is
				// fetched again, so the screen shows the state after the request.
				getSpiceManager().removeDataFromCache(UnsubscribeResponse.class, "unsubscribe");
				loadSubscriptionInfo();
			}
		}
	}

	/**
	 * startActivity throws ActivityNotFoundException when no app can view the URI; the callers in
	 * handleUnsubscribeResponse catch such exceptions.
	 */
	private void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	private void handleError (SpiceException spiceException) {
		showMessage(getErrorMessage(spiceException));
		showError();
	}

	private void applySubscriptionInfo(SubscriptionInfoResponse subscriptionInforesponse) {
		// subscribed is a boxed Boolean, so null is handled as an error and the last-check date is
		// left unchanged. Status 2 is stored for subscribed and 0 for not subscribed, and the date
		// is recorded only in those two cases.
		if (subscriptionInforesponse != null && subscriptionInforesponse.subscribed != null) {
			if (subscriptionInforesponse.subscribed) {
				mDatastore.setSubscriptionStatus(2); //set subscription status to 2 (subscribed)
				String expiration = subscriptionInforesponse.expiration;
				showSubscribed(DateFormatter.format(expiration, "MM/dd/yyyy"));
			} else {
				showNotSubscribed();
				mDatastore.setSubscriptionStatus(0);
			}
			mDatastore.setLastSubscriptionCheck(new Date());
		} else {
			Log.d("handleResult", "subscribed is null.");
			showError();
		}
	}

	private void setupOptionListeners() {
		subscribeOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent(subscribeOption.getText().toString(), "Subscription - Info", "Click", null);
				// The purchase screen is started without a result, so a change made there shows up
				// only through the reload in onResume when the user comes back.
				Intent i = new Intent(SubscriptionInfoActivity.this, SubscriptionPurchaseActivity.class);
				startActivity(i);
			}
		});

		unsubscribeOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent(unsubscribeOption.getText().toString(), "Subscription - Info", "Click", null);
				showUnsubscribeConfirm();
			}
		});
	}

	/**
	 * Yes records the event and sends the unsubscribe request; No only records the event.
	 */
	private void showUnsubscribeConfirm() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.subscribe_unsub_confirm_title)
				.setMessage(R.string.subscribe_unsub_confirm_text)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						trackEvent(getString(R.string.subscribe_unsub_confirm_title), "Subscription - Info - Unsubscribe Dialog", "Click", null);
						unsubscribe();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						trackEvent(getString(android.R.string.no), "Subscription - Info - Unsubscribe Dialog", "Click", null);
					}
				}).show();
	}

	private void showUnsubscribeSuccess() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.subscription_info_unsub_success_title))
				.setMessage(getString(R.string.subscription_info_unsub_success_text))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setNegativeButton(getString(R.string.subscription_info_unsub_success_btn), null).show();
	}

	@Override
	public String getScreenName() {
		return "Subscription - Info";
	}
}
