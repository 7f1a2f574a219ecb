package com.valmetix.billing;

/**
 * Stand-in for the app-store billing service (in-app subscriptions), which is not available here.
 * It answers UNPAID by default: purchase returns null. Only a test's own call to setPaidForTest(true)
 * makes it answer paid; the app code never calls that setter.
 */
public class BillingStandIn {

	/** What a paid purchase hands back: the product bought and a token for validating it. */
	public static class Purchase {
		public final String productId;
		public final String purchaseToken;

		public Purchase(String productId, String purchaseToken) {
			this.productId = productId;
			this.purchaseToken = purchaseToken;
		}
	}

	private static boolean paid = false;
	private static int purchaseCount = 0;

	/** For tests only: makes later purchases answer paid (true) or unpaid (false). */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	/** Returns the purchase when paid, or null when unpaid. */
	public static synchronized Purchase purchase(String productId) {
		if (!paid) {
			return null;
		}
		purchaseCount++;
		return new Purchase(productId, "standin-token-" + productId + "-" + purchaseCount);
	}
}
