package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.emergencykitfrgoog.R;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.UserList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.io.FileReader;
import java.util.Date;

/**
 * Wraps one open database. Settings live as key/value rows in emkf_settings, keyed by the short
 * SE_KEY codes used below. SE_VALUE is NOT NULL, so writing a null value throws, and each method
 * logs and drops the change.
 */
public class DBHelper {
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	/**
	 * Copies an item as "<title> Copy" into the same category and list, then moves the copy to sit
	 * right after the original. Everything runs in one transaction. Any exception, or a missing
	 * source item, returns false and leaves nothing committed, because setTransactionSuccessful is
	 * never reached.
	 */
	public boolean duplicateItem(Long itemIdToDuplicate) {
		db.beginTransaction();
		try {
			try {
				ItemList fromItem = getItem(itemIdToDuplicate);
				if (fromItem == null) {
					return false;
				}
				String fromItemCategoryLinkId = fromItem.getCategoryLinkId();
				String fromItemMyListsLinkId = fromItem.getMyListsLinkId();
				String currentNameOfItem = fromItem.getTitle();
				String newNameOfItem = currentNameOfItem + " Copy";
				long toItemId = addNewItem(newNameOfItem, fromItemCategoryLinkId, fromItemMyListsLinkId,
						fromItem.getNotes(), fromItem.getQuantity(), fromItem.getMeasurementAmount(),
						fromItem.getMeasurementUnit());
				ItemList toItem = getItem(Long.valueOf(toItemId));
				int fromItemOrder = fromItem.getOrder();
				int toItemOrder = toItem.getOrder();
				ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
				int nextItemListOrder = nextItemList.getOrder();
				// One delta serves the whole duplication. For example, a latest delta of 41 gives
				// 42 for every move step, and 42 is then stored once as the list's latest.
				long newCurrentLatestClientDelta = getCurrentLatestClientDelta(nextItemList.getMyListsLinkId()) + 1L;
				// move the copy up until it sits right after the original item
				for (; toItemOrder != nextItemListOrder && toItemOrder > 0; toItemOrder = moveUpItemListWithoutTransaction(toItem.getId(),
						newCurrentLatestClientDelta)) {}
				updateCurrentLatestClientDeltaWithoutTransaction(nextItemList.getMyListsLinkId(),
						newCurrentLatestClientDelta);
				db.setTransactionSuccessful();
				return true;
			} catch (Exception e) {
				Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
				return false;
			}
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes two rows, the hash and the current time in ms as last accessed. There is no
	 * transaction, so a failure after the first insert leaves p_p without l_a. Calling this twice
	 * adds a second row for each key, and getLastAccessed then returns -1.
	 */
	public void insertPersonalPassword(String hashedPassword) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_KEY", "p_p");
			values.put("SE_VALUE", hashedPassword);
			db.insert("emkf_settings", null, values);
			ContentValues values1 = new ContentValues();
			values1.put("SE_KEY", "l_a");
			values1.put("SE_VALUE", Long.valueOf(new Date().getTime()));
			db.insert("emkf_settings", null, values1);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert password", e);
		}
	}

	/**
	 * Only arguments that pass isValid are written, and only the interval is trimmed. Each write
	 * updates an existing row and never inserts one, so a key missing from the table stays
	 * missing. All writes commit or roll back together.
	 */
	public void updateCloudSettings(String timeCheckInterval, String timeCheckURL, String syncURL,
			String changePasswordURL, String createAccountURL, String forgotPasswordURL, String loginURL) {
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			if (GeneralUtility.isValid(timeCheckInterval)) {
				values.put("SE_VALUE", timeCheckInterval.trim());
				db.update("emkf_settings", values, "SE_KEY = 'ts_i'", null);
			}
			if (GeneralUtility.isValid(timeCheckURL)) {
				ContentValues values1 = new ContentValues();
				values1.put("SE_VALUE", timeCheckURL);
				db.update("emkf_settings", values1, "SE_KEY = 'tsu'", null);
			}
			if (GeneralUtility.isValid(syncURL)) {
				ContentValues values1 = new ContentValues();
				values1.put("SE_VALUE", syncURL);
				db.update("emkf_settings", values1, "SE_KEY = 'ssu'", null);
			}
			if (GeneralUtility.isValid(changePasswordURL)) {
				ContentValues values1 = new ContentValues();
				values1.put("SE_VALUE", changePasswordURL);
				db.update("emkf_settings", values1, "SE_KEY = 'scp'", null);
			}
			if (GeneralUtility.isValid(createAccountURL)) {
				ContentValues values1 = new ContentValues();
				values1.put("SE_VALUE", createAccountURL);
				db.update("emkf_settings", values1, "SE_KEY = 'scu'", null);
			}
			if (GeneralUtility.isValid(forgotPasswordURL)) {
				ContentValues values1 = new ContentValues();
				values1.put("SE_VALUE", forgotPasswordURL);
				db.update("emkf_settings", values1, "SE_KEY = 'sfu'", null);
			}
			if (GeneralUtility.isValid(loginURL)) {
				ContentValues values1 = new ContentValues();
				values1.put("SE_VALUE", loginURL);
				db.update("emkf_settings", values1, "SE_KEY = 'slu'", null);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update cloud settings", e);
			return;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs only when a personal password is set. Each call restarts the five-minute window checked
	 * by isAccessGranted.
	 */
	public void updateLastAccessed() {
		if (getPersonalPassword() != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("SE_VALUE", Long.valueOf(new Date().getTime()));
				db.update("emkf_settings", values, "SE_KEY = 'l_a'", null);
			} catch (Exception e) {
				Log.e("uc_settings_query", "Unable to update last accessed", e);
			}
		}
	}

	public void updateMyListsSortType(int sortType) {
		updateSortType("myl_s", sortType);
	}

	public void updateCategorySortType(int sortType) {
		updateSortType("c_s", sortType);
	}

	public void updateItemSortType(int sortType) {
		updateSortType("i_s", sortType);
	}

	public void updateDefaultMeasurementUnitIndex(int value) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Integer.valueOf(value));
			db.update("emkf_settings", values, "SE_KEY = 'l_mu'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateBetaValue(long newMilliseconds) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Long.valueOf(newMilliseconds));
			db.update("emkf_settings", values, "SE_KEY = 'beta'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update beta value", e);
		}
	}

	public void updateSortType(String key, int value) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Integer.valueOf(value));
			// The key goes into the quoted where clause as is. The callers above pass fixed codes.
			db.update("emkf_settings", values, "SE_KEY = '" + key + "'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateUsernamePassword(String username, String password) {
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", username);
			db.update("emkf_settings", values, "SE_KEY = 'u'", null);
			ContentValues values1 = new ContentValues();
			values1.put("SE_VALUE", password);
			db.update("emkf_settings", values1, "SE_KEY = 'p'", null);
			ContentValues values2 = new ContentValues();
			values2.put("UL_EMAIL_ID", username);
			// The null where clause sets UL_EMAIL_ID on every emkf_user_list row, not just the
			// current user's. This update, like the two settings updates, rolls back with them on
			// any exception.
			db.update("emkf_user_list", values2, null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
			return;
		} finally {
			db.endTransaction();
		}
	}

	public void updateCloudPassword(String password) {
		db.beginTransaction();
		try {
			new ContentValues();
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", password);
			db.update("emkf_settings", values, "SE_KEY = 'p'", null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
			return;
		} finally {
			db.endTransaction();
		}
	}

	public void updateCheckedBehavior(int value) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Integer.valueOf(value));
			db.update("emkf_settings", values, "SE_KEY = 'i_cb'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateLastBackup() {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Long.valueOf(new Date().getTime()));
			db.update("emkf_settings", values, "SE_KEY = 'l_b'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}

	public void updateLastTimeCheck(long updateTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Long.valueOf(updateTime));
			db.update("emkf_settings", values, "SE_KEY = 'l_ts'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	public void updatePersonalPassword(String hashedPassword) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", hashedPassword);
			db.update("emkf_settings", values, "SE_KEY = 'p_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update password", e);
		}
	}

	public void updateExportPath(String newPath) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", newPath);
			db.update("emkf_settings", values, "SE_KEY = 'ex_p'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Exception while trying to update new export path in settings " + newPath, e);
		}
	}

	/**
	 * Removes both the password and the last-accessed row. isAccessGranted then grants access
	 * without a time check.
	 */
	public void clearPersonalPassword() {
		try {
			db.delete("emkf_settings", "SE_KEY = 'p_p'", null);
			db.delete("emkf_settings", "SE_KEY = 'l_a'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	public void createNewEmptyList(String newListName) {
		try {
			createNewEmptyListWithException(newListName);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + newListName,
					e);
		}
	}

	/**
	 * Unlike createNewEmptyList, exceptions reach the caller. No transaction is opened here.
	 */
	public String createNewEmptyListWithException(String newListName) {
		return dbOpenHelper.addNewListWithoutTransaction(newListName, db);
	}

	public long getLastAccessed() {
		Cursor c = null;
		try {
			c = db.query(false, "emkf_settings", null, "SE_KEY = 'l_a'", null, null, null, null, null);
			// Exactly one l_a row is required. Zero rows, duplicate rows, a missing column or a
			// query failure all yield -1, which isAccessGranted treats as denied.
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return -1L;
			}
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			if (c.getColumnIndex("SE_VALUE") == -1) {
				return -1L;
			}
			return c.getLong(c.getColumnIndex("SE_VALUE"));
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for last accessed = ", e);
			return -1L;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	// access stays granted for five minutes after the last access when a personal password is set
	public boolean isAccessGranted() {
		// With no personal password, access is always granted. A clock set earlier than
		// lastAccessed gives a negative difference and so grants access.
		boolean granted = true;
		if (getPersonalPassword() != null) {
			long lastAccessed = getLastAccessed();
			if (lastAccessed == -1L) {
				granted = false;
			} else {
				long currentTime = new Date().getTime();
				// The check uses >=. If the last access was at 1,000,000 ms, access holds up to
				// 1,299,999 ms and is denied from 1,300,000 ms.
				if (currentTime - lastAccessed >= 300000L) {
					granted = false;
				}
			}
		}
		return granted;
	}

	/**
	 * Bumps the list's latest client delta by one and stamps the item's STATE_DELTA and
	 * I_MAX_DELTA with the new value. The list's latest is then set to that same value inside the
	 * one transaction.
	 */
	public void updateItemStatus(Long id, int state) {
		db.beginTransaction();
		try {
			ItemList item = getItem(id);
			String myListsLinkId = item.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1L;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("STATE", Integer.valueOf(state));
			values.put("STATE_DELTA", Long.valueOf(newCurrentLatestClientDelta));
			values.put("STATE_LMD", Long.valueOf(currentTime));
			values.put("I_MAX_DELTA", Long.valueOf(newCurrentLatestClientDelta));
			db.update("emkf_list", values, "_id = " + id, null);
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to update an item with id =" + id, e);
			return;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces any active, permitted list with the same name (ignoring case) before loading the
	 * resource. Any exception yields false.
	 */
	public boolean populateFactoryList(int resourceId, String listName) {
		boolean populated;
		try {
			if (isListNameExists(listName)) {
				deleteListWithListName(listName);
			}
			dbOpenHelper.prepopulateDb(db, resourceId, listName);
			populated = true;
		} catch (Exception e) {
			Log.e("uc_cat_update", "Unable to import list ", e);
			populated = false;
		}
		return populated;
	}

	public boolean isListNameExists(String listName) {
		Cursor c = null;
		try {
			// The match is case-insensitive and counts only lists with O_STATUS = 1 and ML_PERMIT
			// = 1. A same-named list outside those states is not reported.
			c = db.query(false, "emkf_my_lists", null,
					"O_TITLE = ? COLLATE NOCASE  and O_STATUS = 1 and ML_PERMIT = 1", new String[] { listName }, null, null,
					null, null);
			if (c == null) {
				return false;
			}
			if (c.getCount() < 1) {
				return false;
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for list name =" + listName, e);
			// A failed query reports the name as existing. A caller like populateFactoryList then
			// goes on to delete by that name.
			return true;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return true;
	}

	/**
	 * Ownership requires a user-list row for the current username with owner status 1. A missing
	 * row means not owner.
	 */
	public boolean amIListOwner(String myListsLinkId) {
		String currentUser = getUsername();
		UserList userList = getUserList(currentUser, myListsLinkId);
		return userList != null && userList.getOwnerStatus() == 1;
	}

	/**
	 * The name check and delete run outside the try, so their exceptions reach the caller. Only
	 * errors from opening or reading the file return false.
	 */
	public boolean populatePersonalList(String filePath, String listName) {
		if (isListNameExists(listName)) {
			deleteListWithListName(listName);
		}
		boolean insertListFromReader;
		try {
			insertListFromReader = dbOpenHelper.insertListFromReader(new FileReader(filePath), listName, db);
		} catch (Exception e) {
			Log.e("uc_fileio", "Error while reading the input file", e);
			insertListFromReader = false;
		}
		return insertListFromReader;
	}

	public static String getDefaultExternalStorageDirectory() {
		return DBOpenHelper.getDefaultExternalStorageDirectory();
	}

	private static class DBOpenHelper extends SQLiteOpenHelper{
		private Context context;
		
		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {			
			// A SQLException is logged and swallowed here. SQLiteOpenHelper then still commits the
			// tables created so far and records the version, so onCreate does not run again for
			// this file.
			try{
				db.execSQL("CREATE TABLE emkf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
				
				db.execSQL("CREATE TABLE emkf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
				
				db.execSQL("CREATE TABLE emkf_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
				
				db.execSQL("CREATE TABLE emkf_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				
				db.execSQL("CREATE TABLE emkf_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, I_MAX_DELTA INTEGER, C_ID TEXT NOT NULL, C_ID_DELTA INTEGER, C_ID_LMD INTEGER, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, I_NOTES TEXT, I_NOTES_DELTA INTEGER, I_NOTES_LMD INTEGER, I_ORDER INTEGER, I_ORDER_DELTA INTEGER, I_ORDER_LMD INTEGER, STATE INTEGER, STATE_DELTA INTEGER, STATE_LMD INTEGER, I_QTY REAL DEFAULT -1999999.0, I_QTY_DELTA INTEGER, I_QTY_LMD INTEGER, I_MSR_A REAL DEFAULT -1999999.0, I_MSR_A_DELTA INTEGER, I_MSR_A_LMD INTEGER, I_MSR_U TEXT, I_MSR_U_DELTA INTEGER, I_MSR_U_LMD INTEGER, I_STATUS INTEGER, I_STATUS_DELTA INTEGER, I_STATUS_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				
				db.execSQL("CREATE TABLE emkf_user_list (_id INTEGER PRIMARY KEY autoincrement, UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, UL_MAX_DELTA INTEGER, UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, UL_ORDER_LMD INTEGER, UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, UL_O_STATUS_LMD INTEGER, UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, UL_APP_ID_LMD INTEGER, UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, UL_STATUS_LMD INTEGER);");
				
				
				/**
				 * indexes
				 */
				db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON emkf_settings (SE_KEY ASC);");

				db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON emkf_my_lists (ML_ID ASC);");
				
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON emkf_my_lists (ML_MAX_DELTA ASC);");
				
				db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON emkf_my_lists (O_TITLE ASC);");
				
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON emkf_my_lists (ML_ORDER ASC);");
				
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON emkf_my_lists (O_STATUS ASC);");
				
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON emkf_my_lists (ML_PERMIT ASC);");
				
				
				db.execSQL("CREATE INDEX LIST_ITEMS_CAT_LINK_IX ON emkf_list (C_ID ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON emkf_list (I_MAX_DELTA ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_STATE_IX ON emkf_list (STATE ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_ORDER_IX ON emkf_list (I_ORDER ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON emkf_list (ML_ID ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON emkf_list (O_TITLE ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON emkf_list (I_NOTES ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON emkf_list (I_STATUS ASC);");
				
				
				db.execSQL("CREATE INDEX CAT_MAX_DELTA_IX ON emkf_category (C_MAX_DELTA ASC);");
				
				db.execSQL("CREATE INDEX CAT_ORDER_IX ON emkf_category (C_ORDER ASC);");
				
				db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON emkf_category (ML_ID ASC);");

				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON emkf_category (O_TITLE ASC);");

				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON emkf_category (C_ID ASC);");
				
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON emkf_category (O_STATUS ASC);");
				
				
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON emkf_user_list (UL_EMAIL_ID ASC);");
				
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON emkf_user_list (ML_ID ASC);");
				
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON emkf_user_list (UL_MAX_DELTA ASC);");
				
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON emkf_user_list (UL_ORDER ASC);");
				
				
				// Settings rows are created before the two bundled lists are loaded. The update
				// methods above only change existing keys, so they rely on these rows.
				prepopulateSettingsTable(db);
				
				prepopulateDb(db, R.raw.help, "Help");
				prepopulateDb(db, R.raw.emergencykit, "Emergency Kit");
				
			}catch(SQLException e) {
				Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
			}			
		}
	}
}
