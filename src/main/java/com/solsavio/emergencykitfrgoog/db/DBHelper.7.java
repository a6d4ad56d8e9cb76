package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.UserList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;

public class DBHelper {

	private SQLiteDatabase db;

	// merges two sync states: 52 takes precedence, then 51 (unless the
	// current one is 52); 58 always wins as the current one
	private static int getConsolidatedSyncStatus(int previousSyncStatus,
			int currentSyncStatus) {
		// With previous 52 and current 51 the result is 52; with previous 51 and current 53 it is
		// 51; with current 58 it stays 58 whatever came before; equal inputs pass through.
		if (previousSyncStatus != currentSyncStatus && currentSyncStatus != 58) {
			if (previousSyncStatus == 52) {
				currentSyncStatus = previousSyncStatus;
			} else if (previousSyncStatus == 51 && currentSyncStatus != 52) {
				currentSyncStatus = previousSyncStatus;
			}
		}
		return currentSyncStatus;
	}

	public String getCloudServerLoginUrl() {

		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'slu'", null, null, null, null,
					null);
			// The URL is returned only when exactly one settings row matches. No row, or duplicate
			// rows, give null, and so does any exception.
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				// This is reached only with exactly one row, so the cursor is always moved onto
				// it.
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("SE_VALUE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for username ", ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	public String getCloudServerCreateAccountUrl() {
		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'scu'", null, null, null, null,
					null);
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("SE_VALUE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for username ", ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	public String getCloudServerForgotPasswordUrl() {
		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'sfu'", null, null, null, null,
					null);
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("SE_VALUE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for username ", ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	public String getCloudServerChangePasswordUrl() {
		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'scp'", null, null, null, null,
					null);
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("SE_VALUE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for username ", ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	public String getCloudServerSyncUrl() {
		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'ssu'", null, null, null, null,
					null);
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("SE_VALUE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for username ", ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	public String getCloudServerTimeCheckUrl() {
		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'tsu'", null, null, null, null,
					null);
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("SE_VALUE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_settings_query", "Unable to query for time check url ",
					ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	private int getMaxListItemOrder(String categoryLinkId) {
		Cursor csr = null;

		try {
			csr = db.query(false, "emkf_list", null,
					"C_ID = ?", new String[] { String.valueOf(categoryLinkId) },
					null, null, "I_ORDER DESC ", "1");
			// With LIMIT 1 on I_ORDER DESC, the single row holds the highest order.
			if (csr == null || csr.getCount() < 1) {
				return 0;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}

				int temp = csr.getInt(csr.getColumnIndex("I_ORDER"));

				return temp;

			}
		} catch (Exception ex) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ",
					ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return 0;
	}

	public String addNewCategory(String myListsLinkId, String categoryTitle) {
		db.beginTransaction();

		String result = null;
		try {

			// Every write stamps all of its *_DELTA columns with the latest client delta plus one,
			// then stores that value back. All of this runs in one transaction, so a failure
			// leaves both the rows and the stored delta as they were.
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			result = addNewCategoryWithExceptionWithoutTransaction(
					myListsLinkId, categoryTitle, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			// endTransaction commits only if this call was reached, so it must follow every write.
			// Any exception skips it and rolls everything back.
			db.setTransactionSuccessful();

			return result;

		} catch (Exception ex) {

			Log.e("uc_cat_update", "Unable to add new category ", ex);
		} finally {

			db.endTransaction();

		}
		return result;
	}

	public void addNewItem(String itemTitle, String categoryLinkId,
			String myListsLinkId) {

		db.beginTransaction();

		try {
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			// sentinel for unset quantity and measurement amount
			addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId,
					myListsLinkId, null, -1.999999E06F,
					-1.999999E06F, null, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			db.setTransactionSuccessful();

			return;

		} catch (Exception ex) {

			Log.e("uc_item_update", "Unable to add new item with category id ="
					+ categoryLinkId, ex);
		} finally {

			db.endTransaction();

		}
	}

	public void addNewUserList(String emailId, String myListsLinkId) {

		db.beginTransaction();
		try {
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			UserList ulist = getUserList(emailId, myListsLinkId);

			// An existing row for this email and list is not duplicated. Only its status is set
			// back to 1 under the new delta, and its other fields are kept.
			if (ulist != null) {
				resurrectUserListWithExceptionWithoutTransaction(emailId,
						myListsLinkId, delta);

			} else {
				addNewUserListWithExceptionWithoutTransaction(emailId,
						myListsLinkId, delta);
			}

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			db.setTransactionSuccessful();

			return;

		} catch (Exception ex) {

			Log.e("uc_ulist_query",
					"Unable to add new user list with emailid =" + emailId
							+ " and mylistslinkId =" + myListsLinkId, ex);
		} finally {

			db.endTransaction();

		}

	}

	public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle,
			String categoryLinkId, String myListsLinkId, String notes,
			float quantity, float measurementSystemAmount,
			String measurementSystemUnit) {

		db.beginTransaction();
		Long newItemId = null;

		try {

			// Only the anchor's order is used after this. It is read before the insert so that the
			// later move-up can find its successor.
			ItemList beforeItem = getItem(afterThisItemId);

			// Nothing has been written yet. The finally block still ends the transaction, and null
			// is returned for an unknown anchor.
			if (beforeItem == null) {
				return null;
			}
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle,
					categoryLinkId, myListsLinkId, notes, quantity,
					measurementSystemAmount, measurementSystemUnit, delta);

			ItemList afterItem = getItem(newItemId);

			int beforeItemOrder = beforeItem.getOrder();
			int afterItemOrder = afterItem.getOrder();

			// the item that currently follows the anchor item
			ItemList nextItemList = getNextItemList(beforeItemOrder,
					categoryLinkId);

			int nextItemListOrder = nextItemList.getOrder();

			// keep moving the new item up till it takes the place of the
			// item that follows the anchor item

			for (; afterItemOrder != nextItemListOrder; afterItemOrder = moveUpItemListWithoutTransaction(
					afterItem.getId(), delta)) {
				// The loop stops when moving up hands back an order of zero or less, so it cannot
				// spin forever. Example: anchor at 3, its successor at 4, category maximum 5, so
				// the new item starts at 6 and moves 6 to 5 to 4, taking the successor's place.
				if (afterItemOrder <= 0) {
					// move up failed

					break;
				}
			}

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			db.setTransactionSuccessful();

			return newItemId;

		} catch (Exception ex) {

			Log.e("uc_cat_update", "Exception while trying to add new item after this", ex);
		} finally {

			db.endTransaction();

		}
		return newItemId;

	}

	public Long addNewItemBeforeThis(Long beforeThisItemId, String itemTitle,
			String categoryLinkId, String myListsLinkId, String notes,
			float quantity, float measurementSystemAmount,
			String measurementSystemUnit) {

		db.beginTransaction();
		Long newItemId = null;

		try {

			ItemList beforeItem = getItem(beforeThisItemId);

			if (beforeItem == null) {
				return null;
			}
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			newItemId = addNewItemWithExceptionWithoutTransaction(itemTitle,
					categoryLinkId, myListsLinkId, notes, quantity,
					measurementSystemAmount, measurementSystemUnit, delta);

			ItemList newItem = getItem(newItemId);

			int beforeItemOrder = beforeItem.getOrder();

			int newItemOrder = newItem.getOrder();

			// keep moving the new item up till it takes the place of the
			// before item

			for (; newItemOrder != beforeItemOrder; newItemOrder = moveUpItemListWithoutTransaction(
					newItem.getId(), delta)) {
				// The new item is appended at the category maximum plus one and then moved up
				// until it holds the anchor's order, which pushes the anchor down by one. Example:
				// anchor at 2, maximum 4, so the new item goes 5, 4, 3, 2. An order of zero or
				// less ends the loop.
				if (newItemOrder <= 0) {
					// move up failed

					break;
				}
			}

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			db.setTransactionSuccessful();

			return newItemId;

		} catch (Exception ex) {

			Log.e("uc_cat_update", "Exception while trying to add new item after this", ex);
		} finally {

			db.endTransaction();

		}
		return newItemId;

	}

	public long addNewItem(String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity,
			float measurementSystemAmount, String measurementSystemUnit) {
		// -1 is returned on failure, the same value insert itself returns when it fails.
		long id = -1;

		db.beginTransaction();

		try {

			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			id = addNewItemWithExceptionWithoutTransaction(itemTitle,
					categoryLinkId, myListsLinkId, notes, quantity,
					measurementSystemAmount, measurementSystemUnit, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			db.setTransactionSuccessful();

			return id;

		} catch (Exception ex) {

			Log.e("uc_item_update", "Unable to add new item with category id ="
					+ categoryLinkId, ex);
		} finally {

			db.endTransaction();

		}
		return id;

	}

	/**
	 * The caller must already hold a transaction and supply the delta. The generated C_ID is
	 * returned, not the row id from insert.
	 */
	public String addNewCategoryWithExceptionWithoutTransaction(
			String myListsLinkId, String categoryTitle, long delta) {

		String result = null;

		int order = getMaxCategoryOrder(myListsLinkId);
		// if getMaxOrder returns 0 then the current category order will be 1
		order++;

		long lmd = GeneralUtility.getCurrentTime();

		ContentValues cv = new ContentValues();
		cv.put("C_MAX_DELTA", delta);

		cv.put("O_TITLE", categoryTitle);
		cv.put("O_TITLE_DELTA", delta);
		cv.put("O_TITLE_LMD", lmd);
		cv.put("O_STATUS", 1);
		cv.put("O_STATUS_DELTA", delta);
		cv.put("O_STATUS_LMD", lmd);
		cv.put("C_ORDER", order);
		cv.put("C_ORDER_DELTA", delta);
		cv.put("C_ORDER_LMD", lmd);

		result = GeneralUtility.getUUID();

		cv.put("C_ID", result);

		cv.put("ML_ID", myListsLinkId);
		cv.put("ML_ID_DELTA", delta);
		cv.put("ML_ID_LMD", lmd);

		cv.put("CREATED_BY", "_guest");

		db.insert("emkf_category", null, cv);

		return result;

	}

	/**
	 * UL_EMAIL_ID and ML_ID are written without delta or LMD companions, unlike the other fields
	 * here.
	 */
	public void addNewUserListWithExceptionWithoutTransaction(String emailId,
			String myListsLinkId, long delta) {

		long lmd = GeneralUtility.getCurrentTime();

		ContentValues cv = new ContentValues();

		cv.put("UL_EMAIL_ID", emailId);

		cv.put("ML_ID", myListsLinkId);

		cv.put("UL_MAX_DELTA", delta);

		cv.put("UL_APP_ID", 45);
		cv.put("UL_APP_ID_DELTA", delta);
		cv.put("UL_APP_ID_LMD", lmd);

		cv.put("UL_ORDER", 1);
		cv.put("UL_ORDER_DELTA", delta);
		cv.put("UL_ORDER_LMD", lmd);

		cv.put("UL_O_STATUS", 2);
		cv.put("UL_O_STATUS_DELTA", delta);
		cv.put("UL_O_STATUS_LMD", lmd);

		cv.put("UL_STATUS", 1);
		cv.put("UL_STATUS_DELTA", delta);
		cv.put("UL_STATUS_LMD", lmd);

		db.insert("emkf_user_list", null, cv);

	}

	public void resurrectUserListWithExceptionWithoutTransaction(
			String emailId, String myListsLinkId, long delta) {

		long lmd = GeneralUtility.getCurrentTime();

		ContentValues cv = new ContentValues();

		cv.put("UL_MAX_DELTA", delta);

		cv.put("UL_STATUS", 1);
		cv.put("UL_STATUS_DELTA", delta);
		cv.put("UL_STATUS_LMD", lmd);

		// Every row matching both ML_ID and the email is updated. Nothing is inserted when no row
		// matches.
		db.update("emkf_user_list", cv, "ML_ID = ? and UL_EMAIL_ID = ?",
				new String[] { String.valueOf(myListsLinkId),
						String.valueOf(emailId) });

	}

	public long addNewItemWithExceptionWithoutTransaction(String itemTitle,
			String categoryLinkId, String myListsLinkId, String notes,
			float quantity, float measurementSystemAmount,
			String measurementSystemUnit, long delta) {

		// The maximum is taken over every row with this C_ID whatever its status. An empty
		// category, or a failed query, gives 0, so the first item gets order 1.
		int order = getMaxListItemOrder(categoryLinkId);
		// if getMaxOrder returns 0 then the current item order will be 1
		order++;

		long lmd = GeneralUtility.getCurrentTime();

		ContentValues cv = new ContentValues();

		cv.put("I_MAX_DELTA", delta);

		cv.put("C_ID", categoryLinkId);
		cv.put("C_ID_DELTA", delta);
		cv.put("C_ID_LMD", lmd);

		cv.put("ML_ID", myListsLinkId);
		cv.put("ML_ID_DELTA", delta);
		cv.put("ML_ID_LMD", lmd);

		// unique id generated on the client

		String generatedId = GeneralUtility.getUUID();

		cv.put("I_ID", generatedId);

		cv.put("CREATED_BY", "_guest");

		cv.put("O_TITLE", itemTitle);

		cv.put("O_TITLE_DELTA", delta);
		cv.put("O_TITLE_LMD", lmd);

		cv.put("STATE", 0);

		cv.put("STATE_DELTA", delta);
		cv.put("STATE_LMD", lmd);

		cv.put("I_ORDER", order);
		cv.put("I_ORDER_DELTA", delta);
		cv.put("I_ORDER_LMD", lmd);

		cv.put("I_NOTES", notes);
		cv.put("I_NOTES_DELTA", delta);
		cv.put("I_NOTES_LMD", lmd);

		cv.put("I_QTY", quantity);
		cv.put("I_QTY_DELTA", delta);
		cv.put("I_QTY_LMD", lmd);

		cv.put("I_MSR_A", measurementSystemAmount);
		cv.put("I_MSR_A_DELTA", delta);
		cv.put("I_MSR_A_LMD", lmd);

		cv.put("I_MSR_U", measurementSystemUnit);
		cv.put("I_MSR_U_DELTA", delta);
		cv.put("I_MSR_U_LMD", lmd);

		cv.put("I_STATUS", 1);
		cv.put("I_STATUS_DELTA", delta);
		cv.put("I_STATUS_LMD", lmd);

		// This returns the SQLite row id from insert, not the generated I_ID. Android's insert
		// returns -1 when the row could not be added.
		return db.insert("emkf_list", null, cv);

	}

	public String getListName(String myListsLinkId) {

		Cursor csr = null;
		try {

			csr = db.query(false, "emkf_my_lists", null,
					"ML_ID = ?", new String[] { String.valueOf(myListsLinkId) },
					null, null, null, null);
			// ML_ID is expected to be unique. Zero or several matches give null.
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("O_TITLE");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_mylists_query",
					"Unable to query for list LINK ID =" + myListsLinkId, ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

	public String getMyListsLinkId(String listName) {

		Cursor csr = null;
		try {

			csr = db.query(false, "emkf_my_lists", null,
					"O_TITLE = ? and O_STATUS = 1 and ML_PERMIT = 1",
					new String[] { String.valueOf(listName) }, null, null, null, null);
			// Only active, permitted lists are matched. Two such lists with the same title give
			// null rather than picking one.
			if (csr == null || csr.getCount() > 1 || csr.getCount() < 1) {
				return null;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}
				int location = csr.getColumnIndex("ML_ID");

				return csr.getString(location);

			}
		} catch (Exception ex) {
			Log.e("uc_mylists_query", "Unable to query for list name ="
					+ listName, ex);
		} finally {
			if (csr != null && !csr.isClosed()) {
				csr.close();
			}
		}
		return null;
	}

}
