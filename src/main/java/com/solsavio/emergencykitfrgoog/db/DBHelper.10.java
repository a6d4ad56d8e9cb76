package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.utility.CsvReader;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

public class DBHelper {

	private static class DBOpenHelper extends SQLiteOpenHelper {

		/******************* Preload Methods (BEGIN) *******************/
		/**
		 * populate the settings table with the Server URLs for sync
		 */
		public void prepopulateSettingsTableWithCloudServerUrls(
				SQLiteDatabase db) {

			// Each key is inserted as a separate row keyed by SE_KEY. Nothing here checks whether
			// a key already exists.
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "slu");
			cvals.put("SE_VALUE",
					"https://sync.listservice.example/SyncServer/account/login");

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "sfu");
			cvals.put("SE_VALUE",
					"https://sync.listservice.example/SyncServer/account/forgotPassword");

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "scu");
			cvals.put("SE_VALUE",
					"https://sync.listservice.example/SyncServer/account/createAccount");

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "scp");
			cvals.put("SE_VALUE",
					"https://sync.listservice.example/SyncServer/account/changePassword");

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "ssu");
			cvals.put("SE_VALUE",
					"https://sync.listservice.example/SyncServer/sync/sync");

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "tsu");
			cvals.put("SE_VALUE",
					"http://sync.listservice.example/SyncServer/time/time");

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate the settings table with Check Behavior preference
		 */
		public void prepopulateSettingsTableWithCheckedBehavior(
				SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "i_cb");
			cvals.put("SE_VALUE", 3);

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate the settings table with the beta flag
		 */
		public void prepopulateSettingsTableWithBetaFlag(SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "beta");
			cvals.put("SE_VALUE", "1416027600000");

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate the settings table with a temporary set of userName and
		 * password
		 */
		public void prepopulateSettingsTableWithUserNamePassword(
				SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();
			// getUsername reads this "u" row, so new lists take its value as UL_EMAIL_ID until the
			// row is changed.
			cvals.put("SE_KEY", "u");
			cvals.put("SE_VALUE", "TEMP");

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "p");
			cvals.put("SE_VALUE", "TEMPPASS");

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate the settings table with the sort type preferences
		 */
		public void prepopulateSettingsTableWithSortTypes(SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();

			// set the my lists sort type
			cvals.put("SE_KEY", "myl_s");
			cvals.put("SE_VALUE", 2);

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();

			// set the category sort type
			cvals.put("SE_KEY", "c_s");
			cvals.put("SE_VALUE", 2);

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();

			// set the item sort type
			cvals.put("SE_KEY", "i_s");
			cvals.put("SE_VALUE", 2);

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate the settings table with the default measurement unit
		 */
		public void prepopulateSettingsTableWithDefaultMeasurementUnit(
				SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "l_mu");
			cvals.put("SE_VALUE", "13");

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Get the default path for external storage
		 */
		public static String getDefaultExternalStorageDirectory() {
			// The result always ends with "/solsavio/", so callers can append a file name directly.
			String solsavioDirectory = null;
			StringBuilder exportFolder = new StringBuilder();
			exportFolder.append(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			exportFolder.append("/solsavio/");
			solsavioDirectory = exportFolder.toString();

			return solsavioDirectory;
		}

		/**
		 * Prepopulate the settings table with export location pre-populated
		 * value
		 */
		public void prepopulateSettingsTableWithExportLocation(
				SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();

			// The absolute path is resolved once, at prepopulation, and stored as a string.
			String solsavioDirectory = getDefaultExternalStorageDirectory();

			cvals.put("SE_KEY", "ex_p");
			cvals.put("SE_VALUE", solsavioDirectory);

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate lastBackup time with a date 7 days from now
		 */
		public void prepopulateSettingsTableWithLastBackupTime(
				SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "l_b");
			// 1000*60*60*24*7 is int arithmetic, 604,800,000, which fits in an int before being
			// added to the long time. At 25 days the product would be 2,160,000,000, which
			// overflows int before the widening.
			cvals.put("SE_VALUE",
					new Date().getTime() + 1000 * 60 * 60 * 24 * 7); // 7 Days
																		// from
																		// now

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Add time check values
		 */
		public void prepopulateSettingsTableWithTimeCheckValues(
				SQLiteDatabase db) {
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "l_ts");
			cvals.put("SE_VALUE", -1);

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "ts_i");
			cvals.put("SE_VALUE", 172800000L);

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Add default settings values to the Settings Table
		 */
		public void prepopulateSettingsTable(SQLiteDatabase db) {
			// A single try wraps every step, so an exception in one step skips all later steps.
			// Rows already inserted stay, since no transaction is started here.
			// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, and
			// those results are not checked.
			try {
				prepopulateSettingsTableWithExportLocation(db);

				prepopulateSettingsTableWithLastBackupTime(db);

				prepopulateSettingsTableWithSortTypes(db);

				prepopulateSettingsTableWithDefaultMeasurementUnit(db);

				prepopulateSettingsTableWithCheckedBehavior(db);

				prepopulateSettingsTableWithBetaFlag(db);

				prepopulateSettingsTableWithUserNamePassword(db);

				prepopulateSettingsTableWithTimeCheckValues(db);

				prepopulateSettingsTableWithCloudServerUrls(db);
			} catch (Exception e) {
				Log.e("uc_oncreate",
						"Error while creating settings table", e);
			}
		}

		/******************* Preload Methods (END) *******************/

		/**
		 * add a new List without starting a transaction
		 */
		public String addNewListWithoutTransaction(final String myListTitle,
				SQLiteDatabase db) {

			// The new list goes after the current highest order. An empty table, or a failed
			// query, gives 0 + 1 = 1.
			int myListsDisplayOrder = getMaxMyListsOrder(db) + 1;

			String myListsLinkId = GeneralUtility.getUUID();
			// Every field written for the new list shares this one timestamp in its _LMD column,
			// with its _DELTA column starting at 1.
			long time = GeneralUtility.getCurrentTime();

			// create my list record
			ContentValues myListsCVals = new ContentValues();
			myListsCVals.put("ML_ID", myListsLinkId);
			myListsCVals.put("ML_CURR_LATEST_CLIENT_DELTA", 1);
			myListsCVals.put("ML_CLIENT_DELTA_SENT_SERVER", 0);
			myListsCVals.put("ML_CLIENT_DELTA_SYNC_SERVER", 0);
			myListsCVals.put("ML_SERVER_DELTA", 0);
			myListsCVals.put("ML_MAX_DELTA", 1);
			myListsCVals.put("O_TITLE", myListTitle);
			myListsCVals.put("O_TITLE_DELTA", 1);
			myListsCVals.put("O_TITLE_LMD", time);
			myListsCVals.put("O_STATUS", 1);
			myListsCVals.put("O_STATUS_DELTA", 1);
			myListsCVals.put("O_STATUS_LMD", time);

			myListsCVals.put("ML_ORDER", myListsDisplayOrder);
			myListsCVals.put("ML_PERMIT", 1);

			// insert in my lists table
			db.insert("emkf_my_lists", null, myListsCVals);

			// insert in user lists table
			ContentValues userListCVals = new ContentValues();
			// This is null unless exactly one settings row has key "u". The "u" row inserted
			// during prepopulation supplies the value in the normal case.
			userListCVals.put("UL_EMAIL_ID", getUsername(db));
			userListCVals.put("ML_ID", myListsLinkId);

			userListCVals.put("UL_MAX_DELTA", 1);
			userListCVals.put("UL_ORDER", myListsDisplayOrder);
			userListCVals.put("UL_ORDER_DELTA", 1);
			userListCVals.put("UL_ORDER_LMD", time);

			userListCVals.put("UL_O_STATUS", 1);
			userListCVals.put("UL_O_STATUS_DELTA", 1);
			userListCVals.put("UL_O_STATUS_LMD", time);

			userListCVals.put("UL_STATUS", 1);
			userListCVals.put("UL_STATUS_DELTA", 1);
			userListCVals.put("UL_STATUS_LMD", time);

			userListCVals.put("UL_APP_ID", 45);
			userListCVals.put("UL_APP_ID_DELTA", 1);
			userListCVals.put("UL_APP_ID_LMD", time);

			db.insert("emkf_user_list", null, userListCVals);

			return myListsLinkId;
		}

		/**
		 * get the highest order number for all my lists
		 * 
		 * @param db
		 *            - database
		 */
		private int getMaxMyListsOrder(SQLiteDatabase db) {
			int maxOrder = 0;

			Cursor cur = null;
			try {
				// Descending order with limit "1" returns just the row holding the highest
				// ML_ORDER.
				cur = db.query(false, "emkf_my_lists", null, null,
						null, null, null, "ML_ORDER DESC ", "1");

				if (cur == null || cur.getCount() < 1) {
					return 0;
				}

				if (cur.getCount() > 0) {
					cur.moveToFirst();
				}

				maxOrder = cur.getInt(cur
						.getColumnIndex("ML_ORDER"));
				return maxOrder;

			} catch (Exception e) {
				Log.e("uc_mylists_query",
						"Unable to query for maximum my lists order ", e);
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
			// This point is reached only after an exception was caught and logged.
			return 0;
		}

		/**
		 * private helper method to get user name
		 * 
		 * @param db
		 *            - db
		 */
		private String getUsername(SQLiteDatabase db) {
			String username = null;
			Cursor cur = null;

			try {
				cur = db.query(false, "emkf_settings", null,
						"SE_KEY = 'u'", null, null, null,
						null, null);

				// Exactly one "u" row is required. Zero rows or duplicate rows both give null.
				if (cur == null || cur.getCount() > 1 || cur.getCount() < 1) {
					return null;
				}

				if (cur.getCount() > 0) {
					cur.moveToFirst();
				}

				username = cur.getString(cur
						.getColumnIndex("SE_VALUE"));

				return username;

			} catch (Exception e) {
				Log.e("uc_settings_query",
						"Unable to query for username ", e);
			} finally {
				if ((cur != null) && !cur.isClosed()) {
					cur.close();
				}
			}
			return null;
		}

		/**
		 * Helper method to insert a new list with its categories and items read
		 * as CSV from the given reader. A row whose first column is "category"
		 * is a header and is skipped. A row with a non-empty first column
		 * starts a new category; otherwise the row is a list item with the
		 * columns: 1 = Item Name, 2 = Checked ("y"), 3 = Notes, 4 = Quantity,
		 * 5 = Measurement Amount, 6 = Measurement Unit. Returns false if a row
		 * holds neither a category nor an item or if reading fails.
		 */
		public boolean insertListFromReader(Reader inputStreamReader,
				final String listName, SQLiteDatabase db) {
			CsvReader csvReader = null;
			boolean operationStatus = true;

			try {
				csvReader = new CsvReader(inputStreamReader);

				int listItemOrder = 1;
				int categoryOrder = 1;

				// The list row is created before any CSV row is read. An empty or header-only file
				// therefore still leaves an empty list and returns true.
				String myListsLinkId = addNewListWithoutTransaction(listName, db);

				if (myListsLinkId == null) {
					// exit silently
					return false;
				}

				String categoryTitle; // O_TITLE for category
				int categoryOrderNumber; // C_ORDER

				String listItemTitle; // O_TITLE for list item
				int listItemOrderNumber; // I_ORDER
				String listItemChecked; // STATE for list item
				String listItemNotes; // I_NOTES
				String listItemQty; // I_QTY
				String listItemMeasureAmt; // I_MSR_A
				String listItemMeasureUnit; // I_MSR_U

				String linkIDCategory = null;

				String dataArr[] = null;
				while ((dataArr = csvReader.readNext()) != null) {

					// Each field is reset per row so that values from the previous row never carry
					// into this one.
					categoryTitle = null;
					listItemTitle = null;
					listItemChecked = null;
					listItemNotes = null;
					listItemQty = null;
					listItemMeasureAmt = null;
					listItemMeasureUnit = null;

					// header information if item 0 of row is "Category" or
					// "category", skip the row
					if (dataArr.length > 0
							&& dataArr[0].toLowerCase().trim().equals("category")) {
						// The match is trimmed and case-insensitive, and it applies to every row,
						// not just the first, so any later "Category" row is skipped too.
						continue;
					} else if ((dataArr.length > 0)
							&& !(dataArr[0].trim().equals(""))) {
						// indicates that the row contains a category
						categoryTitle = dataArr[0].trim();
					} else if ((dataArr.length > 1)
							&& !(dataArr[1].trim().equals(""))) {
						// Column 0 takes precedence, so a row with text in both the first and
						// second columns becomes only a category, and its item columns are
						// ignored.
						listItemTitle = dataArr[1].trim();

						if (dataArr.length > 2
								&& !(dataArr[2].trim().equals(""))) {
							listItemChecked = dataArr[2].trim();
						}

						if (dataArr.length > 3
								&& !(dataArr[3].trim().equals(""))) {
							listItemNotes = dataArr[3].trim();
						}

						if (dataArr.length > 4
								&& !(dataArr[4].trim().equals(""))) {
							listItemQty = dataArr[4].trim();
						}

						if (dataArr.length > 5
								&& !(dataArr[5].trim().equals(""))) {
							listItemMeasureAmt = dataArr[5].trim();
						}

						if (dataArr.length > 6
								&& !(dataArr[6].trim().equals(""))) {
							listItemMeasureUnit = dataArr[6].trim();
						}
					} else {
						// the row holds neither a category nor an item
						operationStatus = false;
						// A row whose first two columns are both empty or missing stops the whole
						// import and returns false. The list and any categories or items inserted
						// before it are not removed here.
						break;
					}

					// check if this data elements indicates a category, then
					// insert into the data
					if (categoryTitle != null) {
						// create a new id for category
						linkIDCategory = GeneralUtility.getUUID();

						// One timestamp is taken per row, so all _LMD columns of a category share
						// the same value.
						long time = GeneralUtility.getCurrentTime();

						// adding a category
						ContentValues cvals = new ContentValues();
						cvals.put("O_TITLE", categoryTitle);
						cvals.put("O_TITLE_DELTA", 1);
						cvals.put("O_TITLE_LMD", time);

						// Categories are numbered 1, 2, 3 in file order, within this list only.
						categoryOrderNumber = categoryOrder++;
						cvals.put("C_ORDER", categoryOrderNumber);
						cvals.put("C_ORDER_DELTA", 1);
						cvals.put("C_ORDER_LMD", time);

						cvals.put("C_ID", linkIDCategory);

						cvals.put("ML_ID", myListsLinkId);
						cvals.put("ML_ID_DELTA", 1);
						cvals.put("ML_ID_LMD", time);

						cvals.put("C_MAX_DELTA", 1);
						cvals.put("ML_ID_DELTA", 1);
						cvals.put("ML_ID_LMD", time);

						cvals.put("O_STATUS", 1);
						cvals.put("O_STATUS_DELTA", 1);
						cvals.put("O_STATUS_LMD", time);

						cvals.put("CREATED_BY", "_solsavio");

						// reset the list item order
						listItemOrder = 1;

						db.insert("emkf_category", null, cvals);

						continue;
					} else if (listItemTitle != null) {
						String linkIdListItem = GeneralUtility.getUUID();

						long time = GeneralUtility.getCurrentTime();

						// adding a list item
						ContentValues cvals = new ContentValues();

						cvals.put("I_MAX_DELTA", 1);

						// linkIDCategory is still null for items that come before any category
						// row, so those items are inserted with a null C_ID.
						cvals.put("C_ID", linkIDCategory);
						cvals.put("C_ID_DELTA", 1);
						cvals.put("C_ID_LMD", time);

						cvals.put("ML_ID", myListsLinkId);
						cvals.put("ML_ID_DELTA", 1);
						cvals.put("ML_ID_LMD", time);

						cvals.put("I_ID", linkIdListItem);

						// Only an exact lowercase "y" after trimming marks the item checked. "Y"
						// or "yes" stores 0.
						if (listItemChecked != null
								&& "y".equals(listItemChecked)) {
							cvals.put("STATE", 1);
						} else {
							cvals.put("STATE", 0);
						}
						cvals.put("STATE_DELTA", 1);
						cvals.put("STATE_LMD", time);

						// The counter is reset to 1 on every category row, so items are numbered
						// within their category. For example, category A with items x and y gives
						// 1 and 2, then category B with item z gives 1.
						listItemOrderNumber = listItemOrder++;
						cvals.put("I_ORDER", listItemOrderNumber);
						cvals.put("I_ORDER_DELTA", 1);
						cvals.put("I_ORDER_LMD", time);

						cvals.put("O_TITLE", listItemTitle);
						cvals.put("O_TITLE_DELTA", 1);
						cvals.put("O_TITLE_LMD", time);

						cvals.put("CREATED_BY", "_solsavio");

						// If notes are absent, DELTA and LMD are written as 0, marking the field
						// as not set.
						if (GeneralUtility.isValid(listItemNotes)) {
							cvals.put("I_NOTES", listItemNotes);
							cvals.put("I_NOTES_DELTA", 1);
							cvals.put("I_NOTES_LMD", time);
						} else {
							cvals.put("I_NOTES_DELTA", 0);
							cvals.put("I_NOTES_LMD", 0);
						}

						float listItemQtyFloat = GeneralUtility
								.getFloatValue(listItemQty);
						// I_QTY is written even when the column was blank. Only the DELTA/LMD pair
						// below shows whether the value came from the file, with 0/0 meaning
						// unset.
						cvals.put("I_QTY", listItemQtyFloat);

						if (GeneralUtility.isValid(listItemQty)) {
							cvals.put("I_QTY_DELTA", 1);
							cvals.put("I_QTY_LMD", time);
						} else {
							cvals.put("I_QTY_DELTA", 0);
							cvals.put("I_QTY_LMD", 0);
						}

						float listItemMeasureAmtFloat = GeneralUtility
								.getFloatValue(listItemMeasureAmt);

						// The unit is stored only when the amount is valid. A unit given without
						// an amount is dropped.
						if (GeneralUtility.isValid(listItemMeasureAmtFloat)) {
							cvals.put("I_MSR_A", listItemMeasureAmtFloat);
							cvals.put("I_MSR_A_DELTA", 1);
							cvals.put("I_MSR_A_LMD", time);

							if (GeneralUtility.isValid(listItemMeasureUnit)) {
								cvals.put("I_MSR_U", listItemMeasureUnit);
								cvals.put("I_MSR_U_DELTA", 1);
								cvals.put("I_MSR_U_LMD", time);
							} else {
								cvals.put("I_MSR_U_DELTA", 0);
								cvals.put("I_MSR_U_LMD", 0);
							}
						} else {
							cvals.put("I_MSR_A_DELTA", 0);
							cvals.put("I_MSR_A_LMD", 0);
							cvals.put("I_MSR_U_DELTA", 0);
							cvals.put("I_MSR_U_LMD", 0);
						}

						cvals.put("I_STATUS", 1);
						cvals.put("I_STATUS_DELTA", 1);
						cvals.put("I_STATUS_LMD", time);

						db.insert("emkf_list", null, cvals);
					} else {
						// There is no item to be added
						operationStatus = false;
						// operation failed
						break;
					}
				}
			} catch (Exception e) {
				// Any exception while reading or inserting ends the import with false. Rows
				// inserted earlier remain.
				Log.e("uc_fileio",
						"Error while reading the input file", e);
				operationStatus = false;
			} finally {
				if (csvReader != null) {
					try {
						// A failure while closing is ignored and does not change the returned
						// status.
						csvReader.close();
					} catch (IOException e) {

					}
				}
			}
			return operationStatus;
		}
	}

}
