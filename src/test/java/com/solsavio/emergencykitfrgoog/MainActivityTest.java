/*
 * Runs MainActivity under Robolectric and checks the start screen and the upgrade purchase flow
 * end to end. IabHelper.setPurchaseForTest supplies the purchase the store is to report, or none.
 * Tests compare Constants.GOOGLE_IAP_STATUS before and after populateGoogleIAPPurchaseStatus to
 * tell the in-memory status from what was stored.
 */
package com.solsavio.emergencykitfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;

import com.solsavio.emergencykitfrgoog.constants.Constants;
import com.solsavio.emergencykitfrgoog.db.DBHelper;
import com.solsavio.emergencykitfrgoog.googleiap.IabHelper;
import com.solsavio.emergencykitfrgoog.googleiap.Purchase;
import com.solsavio.emergencykitfrgoog.iap.SolsavioPurchasingHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String SKU = "com.solsavio.emergencykitfrgoog.google.unlt";
	private static final String PAYLOAD = "com.solsavio.emergencykitfrgoog.goog";

	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		// Drives the activity through create, start, resume and visible, so onCreate opens the
		// database and sets up billing before the test body runs.
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		return controller.get();
	}

	private void destroy() {
		controller.pause().stop().destroy();
		controller = null;
	}

	@After
	public void stop() {
		if (controller != null) {
			destroy();
		}
		// The stubbed purchase is static; clearing it keeps one test's purchase from reaching the
		// next.
		IabHelper.setPurchaseForTest(null);
	}

	private static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void buyUpgrade(MainActivity activity) {
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(activity).invokePurchaseOption();
		assertEquals("Upgrade", latestDialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-thread work so the purchase result and its dialog exist before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheListsAndSetsUpBilling() {
		MainActivity activity = start();
		ListAdapter lists = activity.getListView().getAdapter();
		assertEquals(2, lists.getCount());
		assertEquals("Help", lists.getItem(0));
		assertEquals("Emergency Kit", lists.getItem(1));
		// Status 2: billing is ready and no purchase was found.
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		DBHelper open = DBHelper.getDBHelper(activity);
		assertEquals("TEMP", open.getUsername());

		destroy();
		// onDestroy called DBHelper.cleanup, so a new helper is opened, yet both lists are still
		// there. The final cleanup releases that new helper.
		assertNotSame(open, DBHelper.getDBHelper(activity));
		assertEquals(2, DBHelper.getDBHelper(activity).getTotalNumberOfLists());
		DBHelper.cleanup();
	}

	@Test
	public void unpaidPurchaseFlowShowsTheFailure() {
		MainActivity activity = start();
		buyUpgrade(activity);
		// The store reported no purchase. The in-memory status stays 2, and since nothing was
		// stored, a re-read gives 3.
		assertEquals("Purchase failed", latestDialogTitle());
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		DBHelper.getDBHelper(activity).populateGoogleIAPPurchaseStatus();
		assertEquals(3, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void paidPurchaseIsRecordedAndFoundAtTheNextStart() {
		MainActivity activity = start();
		IabHelper.setPurchaseForTest(new Purchase(SKU, "order-1", 1700000000000L, PAYLOAD));
		buyUpgrade(activity);
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		assertEquals("Upgrade", latestDialogTitle());
		destroy();

		// the stored record alone makes a later start find the upgrade
		IabHelper.setPurchaseForTest(null);
		activity = start();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		// Clearing the record and re-reading gives 3, which shows the earlier 1 came from the
		// record.
		DBHelper.getDBHelper(activity).clearGoogleIAPPurchaseRecord();
		DBHelper.getDBHelper(activity).populateGoogleIAPPurchaseStatus();
		assertEquals(3, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void earlierPurchaseIsRestoredAtStart() {
		IabHelper.setPurchaseForTest(new Purchase(SKU, "order-2", 1700000000000L, PAYLOAD));
		MainActivity activity = start();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
		// Resets the shared status so the re-read proves that the restore at start also stored the
		// record.
		Constants.GOOGLE_IAP_STATUS = 3;
		DBHelper.getDBHelper(activity).populateGoogleIAPPurchaseStatus();
		assertEquals(1, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void purchaseWithAnotherPayloadIsRefused() {
		IabHelper.setPurchaseForTest(new Purchase(SKU, "order-3", 1700000000000L, "someone else"));
		MainActivity activity = start();
		// A purchase with a foreign payload is not restored at start, and buying again still
		// fails.
		assertEquals(2, Constants.GOOGLE_IAP_STATUS);
		buyUpgrade(activity);
		assertEquals("Purchase failed", latestDialogTitle());
		DBHelper.getDBHelper(activity).populateGoogleIAPPurchaseStatus();
		assertEquals(3, Constants.GOOGLE_IAP_STATUS);
	}

	@Test
	public void purchaseIsUnavailableUntilBillingIsReady() {
		MainActivity activity = start();
		// With status 3, the purchase option shows the unavailable dialog.
		Constants.GOOGLE_IAP_STATUS = 3;
		SolsavioPurchasingHelper.getSolsavioPurchasingHelper(activity).displayPurchaseOption();
		assertEquals("Upgrade unavailable", latestDialogTitle());
	}
}
