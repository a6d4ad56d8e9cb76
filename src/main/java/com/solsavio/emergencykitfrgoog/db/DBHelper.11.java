package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solsavio.emergencykitfrgoog.R;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DBHelper {
	private static class DBOpenHelper extends SQLiteOpenHelper{
		private Context context; // for use with prepopulate

		/**
		 * Every failure while reading or inserting is logged and swallowed, so a missing or bad
		 * raw file does not abort the caller's upgrade.
		 */
		public void prepopulateDb(SQLiteDatabase db, int rawFileId, String rawListName){
			InputStream iS = null;
			BufferedReader bR = null;
			try{
				iS = context.getResources().openRawResource(rawFileId);
				// The buffer size is given in chars.
				bR = new BufferedReader(new InputStreamReader(iS), 1016688);

				insertListFromReader(bR, rawListName, db);        	
			}
			catch (Exception e)
			{
				Log.e("uc_fileio", "Error while reading the input file", e);
			}
			finally{
				if (bR != null)
				{
					try
					{
						// Closing the BufferedReader also closes the stream under it. The second
						// close covers the case where the reader was never built.
						bR.close();
					}
					catch (Exception e){}
				}
				if (iS != null)
				{
					try
					{
						iS.close();
					}
					catch (Exception e){}
				}
			}
		}
		
		/**
		 * Must run inside the caller's transaction and only after the version 4 changes. It adds
		 * columns, so it fails on a second run.
		 */
		public void performVersion5Changes(SQLiteDatabase db) throws SQLException{
			// step 1 - modify the emkf_my_lists table with the columns from the server. Create a new table for user_list
			// step 2 - copy the active lists into the user_list table with the app id 45
			// step 3 - modify the emkf_category table with the columns from the server
			// step 4 - modify the emkf_list table with the columns from the server
			// step 5 - prepopulate the new settings and the help list
			Cursor cursor = null;
			try{
				long currentMillis = GeneralUtility.getCurrentTime();
				// All added columns share the single currentMillis read above, so every *_LMD
				// default written by this upgrade carries the same timestamp. The value is
				// concatenated into the SQL because a column default must be a literal.
				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_CURR_LATEST_CLIENT_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_CLIENT_DELTA_SENT_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_CLIENT_DELTA_SYNC_SERVER INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_SERVER_DELTA INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD O_TITLE_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_my_lists ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_my_lists ADD O_STATUS_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_PERMIT INTEGER DEFAULT 1;");

				db.execSQL("ALTER TABLE emkf_category ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_category ADD ML_ID_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_category ADD C_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_category ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_category ADD O_TITLE_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_category ADD O_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_category ADD O_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_category ADD O_STATUS_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_category ADD C_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_category ADD C_ORDER_LMD INTEGER DEFAULT "+ currentMillis + ";");

				db.execSQL("ALTER TABLE emkf_list ADD I_MAX_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD C_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD C_ID_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD ML_ID_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD ML_ID_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD O_TITLE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD O_TITLE_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD I_NOTES_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_NOTES_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD I_ORDER_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_ORDER_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD STATE_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD STATE_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD I_QTY_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_QTY_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD I_MSR_A_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_MSR_A_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD I_MSR_U_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_MSR_U_LMD INTEGER DEFAULT "+ currentMillis + ";");
				db.execSQL("ALTER TABLE emkf_list ADD I_STATUS INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_STATUS_DELTA INTEGER DEFAULT 1;");
				db.execSQL("ALTER TABLE emkf_list ADD I_STATUS_LMD INTEGER DEFAULT "+ currentMillis + ";");
				
				db.execSQL("CREATE TABLE emkf_user_list (_id INTEGER PRIMARY KEY autoincrement, "
						+ "UL_EMAIL_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, "
						+ "UL_MAX_DELTA INTEGER, "
						+ "UL_ORDER INTEGER, UL_ORDER_DELTA INTEGER, "
						+ "UL_ORDER_LMD INTEGER, " 
						+ "UL_O_STATUS INTEGER, UL_O_STATUS_DELTA INTEGER, "
						+ "UL_O_STATUS_LMD INTEGER, "
						+ "UL_APP_ID INTEGER, UL_APP_ID_DELTA INTEGER, "
						+ "UL_APP_ID_LMD INTEGER, "
						+ "UL_STATUS INTEGER, UL_STATUS_DELTA INTEGER, "
						+ "UL_STATUS_LMD INTEGER);");
				
				// copy the data from the my lists to the user list
				// get all the active lists and copy them to the user list table.
				String whereParams = "O_STATUS = 1 and ML_PERMIT = 1";
				// This filter relies on O_STATUS and ML_PERMIT being added above with DEFAULT 1,
				// so every existing row qualifies. Sorting by ML_ORDER needs the column from
				// performVersion4Changes, so version 4 changes must already be applied.
				cursor = db.query(false, "emkf_my_lists", null,
						whereParams, null, null, null, "ML_ORDER ASC ", null);
				if (cursor != null && cursor.getCount() > 0){
					// Every copied row gets the placeholder owner "TEMP" and UL_APP_ID 45. All
					// delta counters start at 1 and all LMD values at currentMillis.
					String dbVersionEmailId =  "TEMP";
					String storeMyListLinkId = null;
					int userListOrderValue = 0;
					
					for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
						storeMyListLinkId = cursor.getString(cursor.getColumnIndex("ML_ID"));
						userListOrderValue = cursor.getInt(cursor.getColumnIndex("ML_ORDER"));
						
						ContentValues values = new ContentValues();
						values.put("UL_EMAIL_ID", dbVersionEmailId);
						values.put("ML_ID", storeMyListLinkId);
						values.put("UL_MAX_DELTA", 1);
						values.put("UL_ORDER", userListOrderValue);
						values.put("UL_ORDER_DELTA", 1);
						values.put("UL_ORDER_LMD", currentMillis);
						values.put("UL_O_STATUS", 1);
						values.put("UL_O_STATUS_DELTA", 1);
						values.put("UL_O_STATUS_LMD", currentMillis);
						values.put("UL_STATUS", 1);
						values.put("UL_STATUS_DELTA", 1);
						values.put("UL_STATUS_LMD", currentMillis);
						values.put("UL_APP_ID", 45);
						values.put("UL_APP_ID_DELTA", 1);
						values.put("UL_APP_ID_LMD", currentMillis);
						db.insert("emkf_user_list", null, values);
					}// loop thru all the selected rows
					// at this point we have inserted all the myLinks
				}
				
				// Indexes are built after the bulk insert into emkf_user_list, so they are filled
				// once instead of being updated per row.
				db.execSQL("CREATE INDEX MY_LISTS_MAX_DELTA_IX ON emkf_my_lists (ML_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_STATUS_IX ON emkf_my_lists (O_STATUS ASC);");
				db.execSQL("CREATE INDEX MY_LISTS_PERMIT_IX ON emkf_my_lists (ML_PERMIT ASC);");
				
				db.execSQL("CREATE INDEX LIST_ITEMS_MAX_DELTA_IX ON emkf_list (I_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX LIST_ITEM_STATUS_IX ON emkf_list (I_STATUS ASC);");
				
				db.execSQL("CREATE INDEX CATEGORY_LIST_LINK_ID_IX ON emkf_category (C_ID ASC);");
				db.execSQL("CREATE INDEX CATEGORY_STATUS_IX ON emkf_category (O_STATUS ASC);");
				
				db.execSQL("CREATE INDEX USER_LIST_EMAIL_ID_IX ON emkf_user_list (UL_EMAIL_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MY_LISTS_LINK_IX ON emkf_user_list (ML_ID ASC);");
				db.execSQL("CREATE INDEX USER_LIST_MAX_DELTA_IX ON emkf_user_list (UL_MAX_DELTA ASC);");
				db.execSQL("CREATE INDEX USER_LIST_ORDER_IX ON emkf_user_list (UL_ORDER ASC);");
			
				// The SQL changes come first; the help list is loaded last because prepopulateDb
				// swallows its own errors.
				prepopulateSettingsTableWithUserNamePassword(db);
				prepopulateSettingsTableWithTimeCheckValues(db);
				prepopulateSettingsTableWithCloudServerUrls(db);

				prepopulateDb(db, R.raw.help, "Help For Updated Version");
			}
			catch(SQLException sqlException){
				// Rethrown unchanged so the enclosing transaction in onUpgrade is rolled back.
				throw sqlException;
			}
			finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		/**
		 * Expects the caller's transaction. It moves modified titles into O_TITLE, numbers the
		 * lists by title and adds the item detail columns.
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException
		{
			Cursor cursor = null;
			try{
				// step 1 update the item title, create an index on the title
				// step 2 add the ml_order column, create a new index, run through the values and see if we can load them in.
				// step 3 add the I_NOTES, I_QTY, I_MSR_A, I_MSR_U columns to the list table.
				cursor = db.query(false, "emkf_list", null, "M_TITLE IS NOT NULL",  null, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0)
				{
					String itemModifiedTitle = null;
					long listRowId = 0;
					for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
						itemModifiedTitle = cursor.getString(cursor.getColumnIndex("M_TITLE"));
						listRowId = cursor.getLong(cursor.getColumnIndex("_id"));
						ContentValues values = new ContentValues();
						values.put("O_TITLE", itemModifiedTitle);
						values.put("M_TITLE", "");
						db.update("emkf_list", values, "_id = " + listRowId, null);									
					}// end while there are more items
					// Each cursor is closed before the variable is reused. The finally block
					// closes only the last one.
					cursor.close();
				}				
				cursor = db.query(false, "emkf_category", null, "M_TITLE IS NOT NULL",  null, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0){
					String categoryModifiedTitle = null;
					long listRowId = 0;
					for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
						categoryModifiedTitle = cursor.getString(cursor.getColumnIndex("M_TITLE"));
						listRowId = cursor.getLong(cursor.getColumnIndex("_id"));
						ContentValues values = new ContentValues();
						values.put("O_TITLE", categoryModifiedTitle);
						values.put("M_TITLE", "");
						db.update("emkf_category", values, "_id = " + listRowId, null);
					}// end while there are more items
					cursor.close();
				}
				// at this point we have transferred the modified titles to original titles.
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON emkf_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON emkf_category (O_TITLE ASC);");

				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_ORDER INTEGER;");
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON emkf_my_lists (ML_ORDER ASC);");

				cursor = db.query(false, "emkf_my_lists", null, 
						null, null,
						null, null, "O_TITLE ASC ", null);
				if (cursor != null && cursor.getCount() > 0) {
					// Positioning before the first row lets the while loop below visit the first
					// row too.
					cursor.moveToPosition(-1);

					Map<Long, Integer> updatedOrderMap = new HashMap<Long, Integer>();
					// Rows are numbered 1..n in O_TITLE ascending order, e.g. titles "Car",
					// "Home", "Work" get 1, 2, 3. The HashMap's iteration order is irrelevant
					// because each id carries its own number.
					int mlOrder = 1;
					while (cursor.moveToNext()) {
						//Store IDs and their new order in HashMap
						updatedOrderMap.put(cursor.getLong(cursor.getColumnIndex("_id")), mlOrder);
						mlOrder++;
					}
					// The cursor is closed before the updates so no open query is held over the
					// rows being written.
					cursor.close();
					//Iterate through the HashMap and update ML_ORDER column
					Set<Long> keyIDs = updatedOrderMap.keySet();
					for(Long key: keyIDs){
						long listId = key;
						ContentValues values = new ContentValues();
						values.put("ML_ORDER", updatedOrderMap.get(key));
						db.update("emkf_my_lists", values,  "_id = " + listId, null);
					}
				}
				// prepopulate the settings table with the sorting information
				prepopulateSettingsTableWithSortTypes(db);
				// Existing rows take the column defaults; I_NOTES and I_MSR_U stay NULL.
				db.execSQL("ALTER TABLE emkf_list ADD I_NOTES TEXT;");
				db.execSQL("ALTER TABLE emkf_list ADD I_QTY REAL DEFAULT -1999999.0;");
				db.execSQL("ALTER TABLE emkf_list ADD I_MSR_A REAL DEFAULT -1999999.0;");
				db.execSQL("ALTER TABLE emkf_list ADD I_MSR_U TEXT;");
				db.execSQL("CREATE INDEX LIST_ITEM_NOTES_IX ON emkf_list (I_NOTES ASC);");
				prepopulateSettingsTableWithDefaultMeasurementUnit(db);
				prepopulateSettingsTableWithCheckedBehavior(db);
				prepopulateSettingsTableWithBetaFlag(db);
			}
			catch(SQLException sqlException){
				throw sqlException;
			}
			finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion){
			if (oldDbVersion == 2 && newDbVersion == 5)
			{
				Cursor cursor = null;
				// SQLiteOpenHelper already calls onUpgrade inside a transaction. Without
				// setTransactionSuccessful, this nested one makes endTransaction roll back the
				// whole upgrade.
				db.beginTransaction();
				try{
					// need to create the copmov table, the settings table, the my lists table, index on my lists title, index on settings key
					// if there is a category with the id = 0, its title becomes the title of the new my list,
					// otherwise "Emergency Kit" is used. The new my list is associated with every list item and category.
					db.execSQL("CREATE TABLE emkf_copmov (_id INTEGER PRIMARY KEY autoincrement, "
							+"CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, "
							+"CM_CP_MV INTEGER);");
					db.execSQL("CREATE TABLE emkf_settings (_id INTEGER PRIMARY KEY autoincrement, "
							+"SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");

					db.execSQL("CREATE TABLE emkf_my_lists (_id INTEGER PRIMARY KEY autoincrement, "
							+"O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL);");

					// SQLite only accepts ADD COLUMN ... NOT NULL with a non-null default.
					// 'defaultLink' is overwritten below with the real link id.
					db.execSQL("ALTER TABLE emkf_category ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");
					db.execSQL("ALTER TABLE emkf_list ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

					db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON emkf_settings (SE_KEY ASC);");
					db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON emkf_my_lists (O_TITLE ASC);");
					db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON emkf_my_lists (ML_ID ASC);");
					db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON emkf_list (ML_ID ASC);");
					db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON emkf_category (ML_ID ASC);");

					prepopulateSettingsTableWithExportLocation(db);
					prepopulateSettingsTableWithLastBackupTime(db);

					// SQLite compares 0 and 0.0 as equal, so this matches a C_ID stored as integer
					// or real. The first matching row's title names the new list, and every
					// matching row is then deleted.
					cursor = db.query(false, "emkf_category", null,
							"C_ID = 0.0", null, null, null, null, null);
					String myLinkTitleToUse = "Emergency Kit";
					if (cursor != null && cursor.getCount() > 0){
						cursor.moveToFirst(); // pull out the name of the list to use;
						myLinkTitleToUse = cursor.getString(cursor.getColumnIndex("O_TITLE"));
						db.delete("emkf_category", "C_ID = 0.0", null);
					}
					// The link id is the current milliseconds, a dot and a number from 0 to 99,
					// e.g. "<millis>.42".
					String storeMyListLinkId = System.currentTimeMillis()+"."+(int)(Math.random()*100);
					ContentValues values = new ContentValues();
					values.put("ML_ID", storeMyListLinkId);
					values.put("O_TITLE", myLinkTitleToUse);
					db.insert("emkf_my_lists", null, values);

					values = new ContentValues();
					values.put("ML_ID", storeMyListLinkId);
					// A null where clause updates every row, so all items and categories are tied
					// to the single new list.
					db.update("emkf_list", values, null, null);

					values = new ContentValues();
					values.put("ML_ID", storeMyListLinkId);
					db.update("emkf_category", values, null, null);

					db.delete("emkf_list", "STATE = 2", null); 
					db.delete("emkf_category", "STATE = 1", null);

					// These run in order inside this transaction. Version 4 needs emkf_my_lists
					// created above, and version 5 needs ML_ORDER from version 4.
					performVersion4Changes(db);
					performVersion5Changes(db);

					db.setTransactionSuccessful();
				}
				catch(SQLException sqlException){
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldDbVersion + " to version ="+newDbVersion, sqlException);      
					// Rethrowing after logging lets the caller see the failure, and the finally
					// block still rolls back.
					throw sqlException;
				}
				finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					db.endTransaction();
				}
			}
			else if (oldDbVersion == 3 && newDbVersion == 5)
			{
				db.beginTransaction();
				try{
					performVersion4Changes(db);
					performVersion5Changes(db);

					db.setTransactionSuccessful();
				}
				catch(SQLException sqlException)
				{
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldDbVersion + " to version ="+newDbVersion, sqlException);      
					throw sqlException;
				}
				finally{
					db.endTransaction();
				}
			}
			else if (oldDbVersion == 4 && newDbVersion == 5)
			{
				db.beginTransaction();
				try{
					performVersion5Changes(db);

					db.setTransactionSuccessful();
				}
				catch(SQLException sqlException)
				{
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldDbVersion + " to version ="+newDbVersion, sqlException);      
					throw sqlException;
				}
				finally{
					db.endTransaction();
				}
			}
		}

	}
}
