// Stand-in for the store's in-app billing service, which is not rebuilt here (see README.md).
package com.solsavio.emergencykitfrgoog.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sets up billing and answers each call at once. Setup succeeds; it answers unpaid: the inventory
 * holds no purchase and the purchase flow ends in a failure result, unless a test has called
 * setPurchaseForTest.
 */
public class IabHelper {

	private static Purchase testPurchase = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the purchase that the store then holds for this device (null: none).
	 */
	public static void setPurchaseForTest(Purchase purchase) {
		testPurchase = purchase;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."), new Inventory(testPurchase));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String developerPayload) {
		if (testPurchase != null && testPurchase.getSku().equals(sku)) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), testPurchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "Billing service unavailable"), null);
		}
	}

	/**
	 * The purchase flow answers at once and starts no activity, so no result is ever this
	 * helper's to handle.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Holds no connection, so there is nothing to release.
	 */
	public void dispose() {
	}
}
