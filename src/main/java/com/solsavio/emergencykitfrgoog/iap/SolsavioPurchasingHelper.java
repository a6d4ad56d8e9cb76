/*
 * Wraps IabHelper to sell one upgrade SKU and reports each outcome to the bound
 * IPurchaseableActivity. A single process-wide instance holds the current activity and the
 * IabHelper. The shared Constants.GOOGLE_IAP_STATUS flag tracks progress and gates every entry
 * point: 2 after setup succeeds, 3 after a failure, and 1 once a purchase is recorded. Setup runs
 * asynchronously. Purchases launch with a fixed developer payload, and their results return
 * through onActivityResult and the purchase-finished listener. Accepted purchases are persisted
 * through DBHelper, and once destroy nulls the helper, pending listeners stop.
 */
package com.solsavio.emergencykitfrgoog.iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solsavio.emergencykitfrgoog.R;
import com.solsavio.emergencykitfrgoog.constants.Constants;
import com.solsavio.emergencykitfrgoog.db.DBHelper;
import com.solsavio.emergencykitfrgoog.googleiap.IabHelper;
import com.solsavio.emergencykitfrgoog.googleiap.IabResult;
import com.solsavio.emergencykitfrgoog.googleiap.Inventory;
import com.solsavio.emergencykitfrgoog.googleiap.Purchase;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;

public class SolsavioPurchasingHelper {

	/**
	 * Created lazily by the first call to the one-argument factory; until then the no-argument
	 * getter returns null.
	 */
	private static SolsavioPurchasingHelper solsavioPurchasingHelper = null;
	
	private IPurchaseableActivity purchaseableActivity = null; 
	private IabHelper mHelper = null;
	
	private SolsavioPurchasingHelper(final IPurchaseableActivity purchaseableActivity) {
		this.purchaseableActivity = purchaseableActivity; 
	}
	
	/**
	 * The first call builds the instance; each later call only rebinds it to the given activity,
	 * so dialogs and callbacks always target the most recently supplied activity.
	 */
	public static SolsavioPurchasingHelper getSolsavioPurchasingHelper(final IPurchaseableActivity purchaseableActivity) {
		if (solsavioPurchasingHelper == null) {
			solsavioPurchasingHelper = new SolsavioPurchasingHelper(purchaseableActivity);
			// The key is filled in only when Constants holds no value that GeneralUtility.isValid
			// accepts, and the IabHelper constructor later reads it.
			if (!GeneralUtility.isValid(Constants.DOODLY_APP)) {
				// Base64-encoded Google Play public key of the app
				Constants.DOODLY_APP = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
			}
			
		} else {
			solsavioPurchasingHelper.purchaseableActivity = purchaseableActivity;
			
		}
		return solsavioPurchasingHelper;
	}
	
	public static SolsavioPurchasingHelper getSolsavioPurchasingHelper() {
		return solsavioPurchasingHelper;
	}
	
	/**
	 * Same as initialize, but after a successful setup it also queries owned items so that an
	 * earlier purchase is restored. It does nothing when status is already 1 or a helper already
	 * exists, so a new setup needs destroy first.
	 */
	public void initializeFirstTime() {
		if ((Constants.GOOGLE_IAP_STATUS == 1)) {
			return;
		} else if (mHelper == null) {
			try {
				mHelper = new IabHelper(this.purchaseableActivity.getActivity(), Constants.DOODLY_APP);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d("uc_google_iap", "Setup finished.");
						
						if (!result.isSuccess()) {
							Constants.GOOGLE_IAP_STATUS = 3;
							return;
						}
						Constants.GOOGLE_IAP_STATUS = 2;
						
						// destroy may have run while setup was pending; querying a disposed helper
						// must be avoided.
						if (mHelper == null) {
							return;
						}
						
						Log.d("uc_google_iap", "Setup successful. Querying inventory.");
						mHelper.queryInventoryAsync(false, mGotInventoryListener);
						
						
					}
					
				});
			} catch (Throwable t) {
				Constants.GOOGLE_IAP_STATUS = 3;
			}
			
		}
	}
	
	/**
	 * Starts setup without an inventory query. Because the result arrives later, status can still
	 * be unset right after this returns.
	 */
	public void initialize() {
		if ((Constants.GOOGLE_IAP_STATUS == 1)) {
			return;
		} else if (mHelper == null) {
			try {
				mHelper = new IabHelper(this.purchaseableActivity.getActivity(), Constants.DOODLY_APP);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d("uc_google_iap", "Setup finished.");
						
						if (!result.isSuccess()) {
							Constants.GOOGLE_IAP_STATUS = 3;
							return;
						}
						Constants.GOOGLE_IAP_STATUS = 2;
					}
					
				});
			} catch (Throwable t) {
				Constants.GOOGLE_IAP_STATUS = 3;
			}
			
		}
	}
	
	/**
	 * Only status 2 launches the flow; any other status, including an unfinished setup, shows the
	 * "unavailable" dialog instead. The payload passed here is the exact string that
	 * verifyDeveloperPayload later demands.
	 */
	public void displayPurchaseOption() {
    	
		if (Constants.GOOGLE_IAP_STATUS == 2) {
			try {
				Log.d("uc_google_iap", "Launching purchase flow for upgrade.");
				// Request code 146 is what handleActivityResult matches when the result comes back
				// through onActivityResult.
				mHelper.launchPurchaseFlow(this.purchaseableActivity.getActivity(), "com.solsavio.emergencykitfrgoog.google.unlt", 146,
						mPurchaseFinishedListener, "com.solsavio.emergencykitfrgoog.goog");
			} catch (Throwable t) {
				if (purchaseableActivity != null) {
					purchaseableActivity.onPurchaseFail();
				}
			}
		} else {
			new AlertDialog.Builder(this.purchaseableActivity.getActivity())
			.setTitle(R.string.unlockmoretemplatesunavailabletitle)
			.setMessage(this.purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesunavailabletext))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}
		
    }
	
	/**
	 * Shows the failed-purchase dialog; it is not called from within this class.
	 */
	public void invokeOnPurchaseFailed() {
		new AlertDialog.Builder(this.purchaseableActivity.getActivity())
		.setTitle(R.string.unlockmoretemplatesfailedpurchasetitle)
		.setMessage(this.purchaseableActivity.getActivity().getResources().getText(R.string.unlockmoretemplatesfailedpurchasetext))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
	
	public void invokeOnPurchaseSuccess() {
	}
	
	/**
	 * Skipped once the upgrade is owned. Setup is kicked off before the prompt, so if the user
	 * answers yes before setup completes, they get the unavailable dialog.
	 */
	public void invokePurchaseOption() {
		if (Constants.GOOGLE_IAP_STATUS == 1) return;
		initialize();
		new AlertDialog.Builder(this.purchaseableActivity.getActivity())
		.setTitle(R.string.upgradeoptiontitle)
		.setMessage(this.purchaseableActivity.getActivity().getResources().getText(R.string.generalupgradeoptiontext))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	displayPurchaseOption();
		    }})
		.setNegativeButton(android.R.string.no, null).show();
	}
	
    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	Log.d("uc_google_iap", "Query inventory finished.");
        	
        	// Any exception here marks IAP as failed rather than letting it reach the billing
        	// callback.
        	try {
			    
			    // Have we been disposed of in the meantime? If so, quit.
			    if (mHelper == null) {
			    	return;
			    }
			    
			    // Is it a failure?
			    if (result.isFailure()) {
			    	Log.e("uc_google_iap", "**** Failed to query inventory : " + result);
			    	Constants.GOOGLE_IAP_STATUS = 3;
			    	return;
			    }
			    
			    Log.d("uc_google_iap", "Query inventory was successful.");
			    
			    
			    // A null purchase fails the payload check, so users with no prior purchase get no
			    // callback.
			    Purchase gasPurchase = inventory.getPurchase("com.solsavio.emergencykitfrgoog.google.unlt");
			    
			    if (verifyDeveloperPayload(gasPurchase)) {
			    	Log.d("uc_google_iap", "User has purchased upgrade.");
			    	// Sets status 1, which afterwards makes initialize, initializeFirstTime and
			    	// invokePurchaseOption return immediately.
			    	recordPurchase(gasPurchase);
					if (purchaseableActivity != null) {
						purchaseableActivity.onUserPreviouslyBoughtUpgrade();
					}
			    }
			    
			    
        	} catch (Throwable t) {
        		Constants.GOOGLE_IAP_STATUS = 3;
        	}
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reports onPurchaseFail for a failed result, a payload mismatch or an exception. Success
        // is reported only for the upgrade SKU; a verified purchase of any other SKU ends
        // silently.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("uc_google_iap", "Purchase finished: " + result + ", purchase: " + purchase);
            
            try {
            
	            // if we were disposed of in the meantime, quit.
	            if (mHelper == null) return;
	            
	            if (result.isFailure()) {
	            	Log.d("uc_google_iap", "Error purchasing: " + result);
					if (purchaseableActivity != null) {
						purchaseableActivity.onPurchaseFail();
					}
	                return;
	            }
	            if (!verifyDeveloperPayload(purchase)) {
	            	Log.d("uc_google_iap", "Error purchasing. Authenticity verification failed.");
					if (purchaseableActivity != null) {
						purchaseableActivity.onPurchaseFail();
					}
	                return;
	            }
	
	            Log.d("uc_google_iap", "Purchase successful.");
	            
	            if (purchase.getSku().equals("com.solsavio.emergencykitfrgoog.google.unlt")) {
	            	
	            	recordPurchase(purchase);
	            	
	            	Log.d("uc_google_iap", "Purchase is premium upgrade. Congratulating user.");
	            	if (purchaseableActivity != null) {
						purchaseableActivity.onPurchaseSuccess();
					}
	            }
	            
	
            
            } catch (Throwable t) {
				if (purchaseableActivity != null) {
					purchaseableActivity.onPurchaseFail();
				}
            }

        }
    };
    
    /**
     * True only for a non-null purchase whose payload passes GeneralUtility.isValid and equals the
     * string sent in launchPurchaseFlow; for example, a missing payload or one with an extra
     * suffix yields false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = null;
        boolean isValid = false;
        if (p != null) {
        	payload = p.getDeveloperPayload();
        } else {
        	return false;
        }
        if (GeneralUtility.isValid(payload)) {
        	if ("com.solsavio.emergencykitfrgoog.goog".equals(payload)) isValid = true;
        } else {
            isValid = false;
        }
        
        return isValid;
    }
	
	private void recordPurchase(final Purchase purchase) {
		long purchaseDate = purchase.getPurchaseTime();
		String receiptId = purchase.getOrderId();
		// Stored as "orderId,purchaseTime", e.g. order X with time 42 becomes "X,42".
		String recordForPersistence = receiptId + "," + purchaseDate;
    
    	// Status is set before the database insert, so the upgrade counts as owned for this
    	// session even if the insert throws.
    	Constants.GOOGLE_IAP_STATUS = 1;
		DBHelper.getDBHelper(this.purchaseableActivity.getActivity()).insertGoogleIAPPurchaseRecord(recordForPersistence);
	}    
    
	/**
	 * The hosting activity should forward its results here; true means the billing helper consumed
	 * the result, while false covers both unrelated requests and swallowed exceptions.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean actionHandled = false;
		try {
			Log.d("uc_google_iap", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        	Log.d("uc_google_iap", "onActivityResult handled by IABUtil.");
	        	actionHandled = true;
	        }
		} catch (Throwable t) {
			
		}
        return actionHandled;
	}
	
	/**
	 * Nulling mHelper is what makes the pending listeners above return early, and it allows a
	 * later initialize to build a fresh helper.
	 */
	public void destroy() {
	    try {
	    	Log.d("uc_google_iap", "Destroying helper.");
		    if (mHelper != null) {
		        mHelper.dispose();
		        mHelper = null;
		    }
	    } catch (Throwable t) {
	    	
	    }
	}
}
