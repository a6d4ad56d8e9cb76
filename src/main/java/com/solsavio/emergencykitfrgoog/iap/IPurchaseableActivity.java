/*
 * Declares the callbacks that an activity must provide to take part in upgrade purchases.
 */
package com.solsavio.emergencykitfrgoog.iap;

import android.app.Activity;

public interface IPurchaseableActivity {

	Activity getActivity();
	void onPurchaseSuccess();
	void onPurchaseFail();
	void onUserPreviouslyBoughtUpgrade();
	
}
