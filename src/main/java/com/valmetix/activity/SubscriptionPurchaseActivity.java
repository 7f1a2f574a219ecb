/*
 * Runs a purchase in two steps. The billing call returns a purchase or null, and a paid purchase's
 * product id and token go to the server through a RoboSpice request on this screen's spice
 * manager. On success the listener records the subscription in DataStore and closes the screen. A
 * request failure only shows the error and leaves the screen open for another try.
 */
package com.valmetix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valmetix.BaseActivity;
import com.valmetix.DataStore;
import com.valmetix.R;
import com.valmetix.api.SpiceRequests.ValidateSubscriptionPost;
import com.valmetix.api.model.SubscriptionInfoResponse;
import com.valmetix.billing.BillingStandIn;
import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Date;

import roboguice.inject.InjectView;

/**
 * Buys the ProfessionalMonitoring subscription through the billing service, then validates the
 * purchase with the server. Returns RESULT_OK once the server reports the subscription, and
 * RESULT_CANCELED when the purchase is not paid.
 */
public class SubscriptionPurchaseActivity extends BaseActivity {
	/**
	 * The product requested from billing; the server is sent the product id that the purchase
	 * returns.
	 */
	private static final String PRODUCT_ID = "ProfessionalMonitoring";

	@InjectView(R.id.purchase_buy) Button buyButton;
	@Inject DataStore mDatastore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.purchase_title);
		setContentView(R.layout.subscription_purchase);

		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(buyButton.getText().toString(), getScreenName(), "Click", null);
				purchase();
			}
		});
	}

	private void purchase() {
		// A null purchase counts as unpaid, so the screen closes at once and no server call is
		// made.
		BillingStandIn.Purchase purchase = BillingStandIn.purchase(PRODUCT_ID);
		if (purchase == null) {
			showToast(getString(R.string.purchase_unpaid));
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ValidateSubscriptionPost request = new ValidateSubscriptionPost(purchase.productId, purchase.purchaseToken,
				mDatastore.getCookie());
		// Results arrive only while the spice manager is started, which BaseActivity does from
		// onStart to onStop.
		getSpiceManager().execute(request, new ValidateListener());
	}

	private final class ValidateListener implements RequestListener<SubscriptionInfoResponse> {
		@Override
		public void onRequestSuccess(SubscriptionInfoResponse result) {
			// subscribed is a Boolean, so a null value or false counts as not validated, just as a
			// null result does.
			if (result != null && result.subscribed != null && result.subscribed) {
				mDatastore.setSubscriptionStatus(2); // 2 = subscribed, as in SubscriptionInfoActivity
				// Recording the check date together with status 2 makes shouldAskToSubscribe
				// return false.
				mDatastore.setLastSubscriptionCheck(new Date());
				setResult(RESULT_OK);
				finish();
			} else {
				showToast(getString(R.string.purchase_not_validated));
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The screen stays open, so pressing buy runs the whole purchase again.
			showError(getErrorMessage(spiceException));
		}
	}

	@Override
	public String getScreenName() {
		return "Subscription - Purchase";
	}
}
