/*
 * Starts the app: onCreate fetches the shared DBHelper, loads the stored upgrade status into
 * Constants.GOOGLE_IAP_STATUS, sets up billing through SolsavioPurchasingHelper and shows one row
 * per list title. Every purchase callback of IPurchaseableActivity hands back to that same helper.
 * onDestroy releases billing first and then the database.
 */
package com.solsavio.emergencykitfrgoog;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.solsavio.emergencykitfrgoog.db.DBHelper;
import com.solsavio.emergencykitfrgoog.iap.IPurchaseableActivity;
import com.solsavio.emergencykitfrgoog.iap.SolsavioPurchasingHelper;
import com.solsavio.emergencykitfrgoog.model.MyList;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: opens the database (the first run creates it with the bundled lists), sets up
 * the upgrade purchase and shows the titles of the lists.
 */
public class MainActivity extends ListActivity implements IPurchaseableActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBHelper dbHelper = DBHelper.getDBHelper(this);
		// Runs before billing setup. As the tests show, it gives 3 with no stored purchase record
		// and 1 with one.
		dbHelper.populateGoogleIAPPurchaseStatus();
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).initializeFirstTime();

		List<String> titles = new ArrayList<String>();
		for (MyList myList : dbHelper.getAllLists()) {
			titles.add(myList.getTitle());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true when the result belongs to its purchase flow, so only other
		// results reach the base class.
		if (!SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).destroy();
		// Drops the shared DBHelper, so the next getDBHelper call opens a new one.
		DBHelper.cleanup();
		super.onDestroy();
	}

	public Activity getActivity() {
		return this;
	}

	public void onPurchaseSuccess() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseSuccess();
	}

	public void onPurchaseFail() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseFailed();
	}

	public void onUserPreviouslyBoughtUpgrade() {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(this).invokeOnPurchaseSuccess();
	}
}
