/*
 * Stores the app's lists, categories, items, sharing rows, a pending copy/move entry and key/value
 * settings in one SQLite database, builds sync requests from that data and merges server replies
 * back into it. Most edits open a transaction, take the list's ML_CURR_LATEST_CLIENT_DELTA plus
 * one, pass that number to a ...WithoutTransaction helper that stamps the changed columns, then
 * store it as the list's new latest value. getSyncableContent sends rows stamped above
 * ML_CLIENT_DELTA_SYNC_SERVER, and updateServerSyncUpdates keeps a server field only when its LMD
 * is newer. The nested DBOpenHelper creates or upgrades the schema to version 5 and seeds settings
 * and CSV lists.
 */
package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.solsavio.emergencykitfrgoog.R;
import com.solsavio.emergencykitfrgoog.constants.Constants;
import com.solsavio.emergencykitfrgoog.dto.CategoryDto;
import com.solsavio.emergencykitfrgoog.dto.ItemDto;
import com.solsavio.emergencykitfrgoog.dto.ListDto;
import com.solsavio.emergencykitfrgoog.dto.SyncDto;
import com.solsavio.emergencykitfrgoog.dto.UserListDto;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.FileRow;
import com.solsavio.emergencykitfrgoog.model.IPasteable;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.model.PasteableCategory;
import com.solsavio.emergencykitfrgoog.model.PasteableItem;
import com.solsavio.emergencykitfrgoog.model.PasteableList;
import com.solsavio.emergencykitfrgoog.model.UserList;
import com.solsavio.emergencykitfrgoog.utility.CsvReader;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton around one writable database. Every paste and delete runs on the shared
 * db field, so it must stay open between getDBHelper and cleanup.
 * <p>
 * Reads and reorders lists, categories and items in SQLite. Every change adds one to the per-list
 * client delta and stamps that value on the touched rows, so all rows changed by one swap or
 * delete share a single delta.
 * <p>
 * Every write below runs on db and stamps changed rows with a per-list change counter. The counter
 * is the list's latest client delta plus one, so rows changed in one call share one value.
 * <p>
 * Wraps one open database. Settings live as key/value rows in emkf_settings, keyed by the short
 * SE_KEY codes used below. SE_VALUE is NOT NULL, so writing a null value throws, and each method
 * logs and drops the change.
 */
public class DBHelper {

	/**
	 * The open helper that creates or upgrades the schema when the handle is first opened. It also
	 * serves the CSV import, new-list and username helpers, which take the raw database as an
	 * argument.
	 */
	private final DBOpenHelper dbOpenHelper;
	/**
	 * The single handle that every query and write in this class uses. establishDb fills it and
	 * close clears it, so between cleanup and the next getDBHelper call no method here has a
	 * database to work on.
	 */
	private SQLiteDatabase db;
	/**
	 * Lazily built shared instance. After cleanup sets it back to null, the next getDBHelper call
	 * builds a new helper and opens a new handle.
	 */
	private static DBHelper dbHelper = null;
	/**
	 * Held only so that getPasteable can hand a context to the IPasteable it builds.
	 */
	private Context ctx = null;

	private DBHelper(Context context) {

		// Database file "j_emkf_checklist" at schema version 5. A missing file makes the first
		// open run onCreate, and an older file on disk makes it run onUpgrade.
		dbOpenHelper = new DBOpenHelper(context, "j_emkf_checklist", null, 5);
		// Opening in the constructor means schema creation or upgrade, including the CSV seeding
		// of the first lists, happens on the first getDBHelper call rather than on the first
		// query.
		establishDb();
		ctx = context;
	}

	public static DBHelper getDBHelper(Context context) {
		// Only the context of the first call is kept; later calls get the same instance whatever
		// context they pass.
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}

	public static void cleanup() {
		// Clearing emkf_copmov before closing means a pending copy or move never outlives the
		// helper, so getPasteable returns null in the next session.
		if (dbHelper != null) {
			dbHelper.clearCopyMoveTable();
			dbHelper.close();
			dbHelper = null;
		}
	}

	public void clearCopyMoveTable() {
		// Failures are logged and swallowed here. Transactional callers use
		// clearCopyMoveTableWithException instead, so that a failed clear throws and rolls their
		// paste back.
		try {
			clearCopyMoveTableWithException();
		} catch (Exception e) {
			Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
		}
	}

	public void clearCopyMoveTableWithException() {
		// Deletes every row of emkf_copmov. Each copyOrMove method calls this before its insert,
		// which keeps at most one pending row, the only case getPasteable accepts.
		db.delete("emkf_copmov", null, null);
	}

	private void close() {
		// The null check makes repeated close calls harmless, and setting db back to null lets
		// establishDb open a fresh handle later.
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public void establishDb() {
		// An already open handle is kept; getWritableDatabase is only called when none is held.
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Copies every active category and item of the source list to the end of the target list, all
	 * stamped with one new delta of the target, and for copyOrMove 2 soft-deletes the source.
	 * Returns false when a list is missing or any step throws; because all writes share one
	 * transaction, a false result leaves both lists unchanged. Checked flags are not carried over,
	 * since the item insert helper always writes STATE 0.
	 */
	public boolean pasteListIntoList(Long fromListId, Long toListId, int copyOrMove) {
		// Begun before the lookups, so the early returns below still pass through endTransaction
		// in finally; without setTransactionSuccessful those paths commit nothing.
		db.beginTransaction();
		try {
			/*
			 * In list paste into list, we delete all items, categories and the
			 * old list - if move is selected.
			 */
			/*
			 * First create all categories and items under the TO list
			 */
			MyList fromMyList = getMyList(fromListId);
			if (fromMyList == null) {
				return false;
			}
			MyList toMyList = getMyList(toListId);
			if (toMyList == null) {
				return false;
			}
			// Link ids (ML_ID), not row ids, key categories, items and the delta counter, so both
			// are read once here and used for every write below.
			String fromMyListsLinkId = fromMyList.getMyListsLinkId();
			String toMyListsLinkId = toMyList.getMyListsLinkId();

			// Example: if the target's latest client delta is 7, every category and item created
			// below is stamped 8, and the target's counter is set to 8 only at the end.
			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
			// Flat rows in display order: one row carrying only a category title, followed by one
			// row per item of that category.
			List<FileRow> fileRows = getAllCategoriesAndItems(fromMyListsLinkId);
			// Carries the C_ID of the most recently created category across loop turns, so item
			// rows, which carry no category title, land in the category created just before them.
			String categoryLinkId = null;
			for (FileRow fileRow : fileRows) {
				String categoryTitle = fileRow.getCategory();
				if (categoryTitle != null) {
					categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, categoryTitle, newDeltaForToList);
				}
				String itemTitle = fileRow.getItem();
				// Category rows have no item title, so this test skips them; only rows whose item
				// title passes GeneralUtility.isValid become new items.
				if (GeneralUtility.isValid(itemTitle)) {
					addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId, toMyListsLinkId, fileRow.getNotes(),
							fileRow.getQuantity(), fileRow.getMeasurementAmount(), fileRow.getMeasurementUnit(), newDeltaForToList);
				}

			}
			/*
			 * We need to delete only for move (2); for copy we do not have to
			 * delete anything
			 */
			if (copyOrMove == 2) {
				// The source list gets its own counter value because deltas are kept per list;
				// e.g. a source latest of 3 stamps its soft-deleted rows with 4.
				long newDeltaForFromList = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
				deleteListWithoutTransaction(fromMyListsLinkId, newDeltaForFromList);
				updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, newDeltaForFromList);
			}
			// Emptying the pending entry inside the transaction means the copy/move entry
			// disappears only if the paste commits.
			clearCopyMoveTableWithException();
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, newDeltaForToList);
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Appends copies of the source category's active items to the target category under one new
	 * target delta, without creating a category; copyOrMove 2 then soft-deletes the source
	 * category and its items. A false result rolls back every write.
	 */
	public boolean pasteCategoryIntoCategory(Long fromCategoryId, Long toCategoryId, int copyOrMove) {
		db.beginTransaction();
		try {
			Category fromCategory = getCategory(fromCategoryId);
			if (fromCategory == null) {
				return false;
			}

			/*
			 * A category paste into category will just add the items, no need
			 * to add the category
			 */
			Category toCategory = getCategory(toCategoryId);
			if (toCategory == null) {
				return false;
			}
			// For a Category, getListLinkId holds its C_ID, the value that item rows store to
			// point at their category.
			String fromCategoryLinkId = fromCategory.getListLinkId();
			String fromMyListsLinkId = fromCategory.getMyListsLinkId();
			String toCategoryLinkId = toCategory.getListLinkId();
			String toMyListsLinkId = toCategory.getMyListsLinkId();

			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
			// Items come in the saved sort order with override 3, which applies no checked filter,
			// so checked items are copied too, though as unchecked since the insert writes STATE
			// 0.
			List<ItemList> itemLists = getAllItems(fromCategoryLinkId);
			// getAllItems returns null when no cursor came back or a row failed to extract.
			// Returning here rolls back the transaction.
			if (itemLists == null) {
				return false;
			}
			for (ItemList itemList : itemLists) {
				String itemTitle = itemList.getTitle();
				if (itemTitle != null) {
					addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toMyListsLinkId, itemList.getNotes(), itemList.getQuantity(),
							itemList.getMeasurementAmount(), itemList.getMeasurementUnit(), newDeltaForToList);
				}
			}
			// Writing the target's counter before the move branch reads the source's counter
			// matters when both categories share one list: with latest 7 the copies get 8 and the
			// deletion gets 9 instead of reusing 8.
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, newDeltaForToList);
			/*
			 * We need to delete only for move (2); for copy we do not have to
			 * delete the old one
			 */
			if (copyOrMove == 2) {
				long newDeltaForFromList = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
				// Marks the source category and its items with status 2; rows already at status 2
				// keep their old stamps.
				deleteCategoryWithoutTransaction(fromCategoryLinkId, newDeltaForFromList);
				updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, newDeltaForFromList);
			}
			clearCopyMoveTableWithException();
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Copies one item to the end of the target category under a new target delta and, for
	 * copyOrMove 2, soft-deletes the original under a new delta of the original's own list.
	 */
	public boolean pasteItemIntoCategory(Long fromItemId, Long toCategoryId, int copyOrMove) {
		db.beginTransaction();
		try {
			ItemList fromItemList = getItem(fromItemId);
			if (fromItemList == null) {
				return false;
			}

			Category toCategory = getCategory(toCategoryId);
			if (toCategory == null) {
				return false;
			}
			String toCategoryLinkId = toCategory.getListLinkId();
			String toMyListsLinkId = toCategory.getMyListsLinkId();

			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
			String itemTitle = fromItemList.getTitle();
			// A null title skips the insert, yet the counter still advances, the transaction still
			// commits and the pending entry is still cleared.
			if (itemTitle != null) {
				addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toMyListsLinkId, fromItemList.getNotes(), fromItemList.getQuantity(),
						fromItemList.getMeasurementAmount(), fromItemList.getMeasurementUnit(), newDeltaForToList);
			}
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, newDeltaForToList);
			/*
			 * We need to delete only for move (2); for copy we do not have to
			 * delete the old row
			 */
			if (copyOrMove == 2) {
				long newDeltaForFromList = getCurrentLatestClientDelta(fromItemList.getMyListsLinkId()) + 1;
				// The soft delete is guarded by I_STATUS = 1, so moving an item that is already
				// deleted leaves it unchanged.
				deleteItemWithoutTransaction(fromItemList.getId(), newDeltaForFromList);
				updateCurrentLatestClientDeltaWithoutTransaction(fromItemList.getMyListsLinkId(), newDeltaForFromList);
			}
			clearCopyMoveTableWithException();
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Creates a category with the source's title at the end of the target list, copies the
	 * source's active items into it, and for copyOrMove 2 soft-deletes the source category. The
	 * new category and its items all share one new target delta.
	 */
	public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId, int copyOrMove) {
		db.beginTransaction();
		try {
			MyList toMyList = getMyList(toListId);
			if (toMyList == null) {
				return false;
			}
			String toMyListsLinkId = toMyList.getMyListsLinkId();
			// The lookups run after the transaction begins, so a missing list or category returns
			// false with nothing written.
			Category fromCategory = getCategory(fromCategoryId);
			if (fromCategory == null) {
				return false;
			}
			String categoryTitle = fromCategory.getTitle();
			String fromCategoryLinkId = fromCategory.getListLinkId();

			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;

			// The new category's order is one past the highest C_ORDER already in the target list,
			// deleted categories included.
			String toCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, categoryTitle, newDeltaForToList);
			List<ItemList> itemLists = getAllItems(fromCategoryLinkId);
			// Returning here also discards the category inserted just above, because the
			// transaction ends without setTransactionSuccessful.
			if (itemLists == null) {
				return false;
			}
			for (ItemList itemList : itemLists) {
				String itemTitle = itemList.getTitle();
				if (itemTitle != null) {
					addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toMyListsLinkId, itemList.getNotes(), itemList.getQuantity(),
							itemList.getMeasurementAmount(), itemList.getMeasurementUnit(), newDeltaForToList);
				}
			}
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, newDeltaForToList);
			/*
			 * We need to delete only for move (2); for copy we do not have to
			 * delete
			 */
			if (copyOrMove == 2) {
				// The source list is read from the category row, so moving between two lists
				// advances each list's counter separately.
				long newDeltaForFromList = getCurrentLatestClientDelta(fromCategory.getMyListsLinkId()) + 1;
				deleteCategoryWithoutTransaction(fromCategoryLinkId, newDeltaForFromList);
				updateCurrentLatestClientDeltaWithoutTransaction(fromCategory.getMyListsLinkId(), newDeltaForFromList);
			}
			clearCopyMoveTableWithException();
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
			return false;
		} finally {
			db.endTransaction();
		}

	}

	/*
	 * This will only set the status as deleted for the category and its items;
	 * no row is actually removed here
	 */
	public void deleteCategory(Long id, String categoryLinkId) {
		// The category is found by its C_ID; id only appears in the log message. A missing
		// category throws when its list is read, and the exception is logged while the transaction
		// rolls back.
		db.beginTransaction();
		try {
			Category category = getCategory(categoryLinkId);
			// One delta covers the whole delete; e.g. latest 4 stamps the category and every
			// active item with 5.
			long newDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
			deleteCategoryWithoutTransaction(categoryLinkId, newDelta);
			// The counter advances even if no row changed, unlike deleteList, which checks the
			// update count first.
			updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = " + id, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when no cursor comes back or a row fails to extract, and an empty list when
	 * there are no rows. The cursor is always closed.
	 */
	public List<ItemList> getAllItems(String categoryLinkId) {
		List<ItemList> listItems = null;
		Cursor c = null;
		try {

			// Override 3 matches no case of the checked-behavior switch, so every active item of
			// the category is returned whatever its STATE, in the saved title or custom order.
			c = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
			if (c != null) {
				try {
					listItems = new ArrayList<ItemList>();
					// An empty cursor leaves an empty list, which callers treat differently from
					// the null returned on failure.
					if (c.getCount() > 0) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							listItems.add(DBHelper.extractListItemFromCursor(c));
							c.moveToNext();
						}
					}
				} catch (Exception e) {
					Log.e("uc_item_query", "Exception while trying to query items for category link id = " + categoryLinkId, e);
					// Any extraction failure discards the partly filled list, so callers never
					// receive a partial result.
					listItems = null;
				}
			}
		} finally {
			// Runs whether or not extraction failed, so every cursor this method opened is closed.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return listItems;
	}

	/**
	 * Soft-deletes the active, permitted list whose title matches ignoring case, with its
	 * categories and items. No match, or more than one, changes nothing but still commits.
	 */
	public void deleteListWithListName(String listName) {
		db.beginTransaction();
		try {
			String myListsLinkId = getMyListsLinkId(listName);
			if (myListsLinkId != null) {
				long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int count = deleteListWithoutTransaction(myListsLinkId, newDelta);
				// A positive count means at least one row went from status 1 to 2; only then does
				// the counter advance, so deleting an already deleted list uses up no delta.
				if (count > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list name = " + listName, e);
		} finally {
			db.endTransaction();
		}

	}

	/*
	 * This will not actually delete the item; it only marks it as deleted
	 */
	public int deleteItemWithoutTransaction(Long itemId, long delta) {

		// Soft delete of one item by _id. The I_STATUS = 1 condition makes it return 0 for an item
		// already deleted, which lets callers skip advancing the counter.
		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
		values.put("I_STATUS", 2);
		values.put("I_STATUS_DELTA", delta);
		values.put("I_STATUS_LMD", currentTime);
		// I_MAX_DELTA is raised with the status so that getAllItemsCursorForSync, which filters on
		// it, picks up the deletion.
		values.put("I_MAX_DELTA", delta);
		return db.update("emkf_list", values, "_id = " + itemId + " and I_STATUS = 1", null);

	}

	/**
	 * Hard-deletes every list whose share row for the current user has UL_STATUS 2 and returns the
	 * number of rows removed across the four tables, or what was counted before an error.
	 */
	public int purgeNotSharedLists() {

		// Read before the transaction; String.valueOf below turns a null username into the text
		// "null", which then matches no share row.
		String myEmailId = getUsername();
		Cursor c = null;
		int totalCount = 0;
		// Link ids are collected first and purged only after the loop over the cursor, so rows of
		// emkf_user_list are not deleted while that cursor is being walked.
		List<String> toBeDeletedList = new ArrayList<String>();
		db.beginTransaction();
		try {
			c = db.query(false, "emkf_user_list", null, "UL_EMAIL_ID = ? and UL_STATUS = 2", new String[] { String.valueOf(myEmailId) },
					null, null, null, null);
			String myListsLinkId = null;
			if (c != null && c.getCount() > 0) {
				for (boolean moveSuccess = c.moveToFirst(); moveSuccess; moveSuccess = c.moveToNext()) {
					myListsLinkId = c.getString(c.getColumnIndex("ML_ID"));
					toBeDeletedList.add(myListsLinkId);
				}
			}
			for (String listLinkId : toBeDeletedList) {
				// Each purge returns its own row count; e.g. a list with five items, two
				// categories, its list row and one share row adds 5 + 2 + 1 + 1 = 9.
				totalCount += purgeMyListsWithoutTransaction(listLinkId);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for user lists for which access is removed ", e);
		} finally {
			db.endTransaction();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return totalCount;
	}

	/*
	 * Hard deletes the list with its items, categories and shares; used for
	 * lists the user lost access to
	 */
	public int purgeMyListsWithoutTransaction(String myListsLinkId) {

		// Unlike the soft deletes, nothing is stamped or kept, so these removals are never
		// reported to the server by getSyncableContent.
		int count = 0;
		String[] whereArgs = new String[] { String.valueOf(myListsLinkId) };
		// Items live in emkf_list, categories in emkf_category and lists in emkf_my_lists; all
		// four deletes use the same link id.
		count += db.delete("emkf_list", "ML_ID = ?", whereArgs);
		count += db.delete("emkf_category", "ML_ID = ?", whereArgs);
		count += db.delete("emkf_my_lists", "ML_ID = ?", whereArgs);
		count += db.delete("emkf_user_list", "ML_ID = ?", whereArgs);
		return count;
	}

	/**
	 * Marks one user's share of a list as removed, stamping status, status delta, time and
	 * UL_MAX_DELTA. No status guard applies, so a repeat call restamps an already removed share.
	 * Returns the number of rows updated.
	 */
	public int deleteUserShareWithoutTransaction(String userEmailId, String listLinkId, long delta) {
		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
		values.put("UL_STATUS", 2);
		values.put("UL_STATUS_DELTA", delta);
		values.put("UL_STATUS_LMD", currentTime);
		values.put("UL_MAX_DELTA", delta);
		return db.update("emkf_user_list", values, "UL_EMAIL_ID = ? and ML_ID = ?",
				new String[] { String.valueOf(userEmailId), String.valueOf(listLinkId) });
	}

	/**
	 * ML_PERMIT 2 hides the list from every query here that requires ML_PERMIT = 1. No delta is
	 * written, so this change stays on the device and sync never sends it.
	 */
	public int deletePermitStatusInMyListsWithoutTransaction(String myListsLinkId) {
		ContentValues values = new ContentValues();
		values.put("ML_PERMIT", 2);
		return db.update("emkf_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Soft-deletes the category's active items and then the category itself, all with the given
	 * delta, and returns both counts added; e.g. a category with four active items gives 5.
	 */
	public int deleteCategoryWithoutTransaction(String categoryLinkId, long delta) {

		long currentTime = GeneralUtility.getCurrentTime();
		int count = 0;

		ContentValues itemValues = new ContentValues();
		itemValues.put("I_STATUS", 2);
		itemValues.put("I_STATUS_DELTA", delta);
		itemValues.put("I_STATUS_LMD", currentTime);
		itemValues.put("I_MAX_DELTA", delta);
		// Items are matched by C_ID only, so the category's items are found whatever list value
		// they carry.
		count += db.update("emkf_list", itemValues, "C_ID = ? and I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });

		ContentValues categoryValues = new ContentValues();
		categoryValues.put("O_STATUS", 2);
		categoryValues.put("O_STATUS_DELTA", delta);
		categoryValues.put("O_STATUS_LMD", currentTime);
		categoryValues.put("C_MAX_DELTA", delta);
		// The O_STATUS = 1 guard keeps an already deleted category's original stamps.
		count += db.update("emkf_category", categoryValues, "C_ID = ? and O_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });
		return count;
	}

	/*
	 * This will not actually delete the list; it only marks its items,
	 * categories and the list itself as deleted
	 */
	public int deleteListWithoutTransaction(String listLinkId, long delta) {

		// Marks active items, active categories and the active list row with status 2 under one
		// delta and returns the sum of the three update counts.
		long currentTime = GeneralUtility.getCurrentTime();
		int count = 0;

		ContentValues itemValues = new ContentValues();
		itemValues.put("I_STATUS", 2);
		itemValues.put("I_STATUS_DELTA", delta);
		itemValues.put("I_STATUS_LMD", currentTime);
		itemValues.put("I_MAX_DELTA", delta);
		count += db.update("emkf_list", itemValues, "ML_ID = ? and I_STATUS = 1", new String[] { String.valueOf(listLinkId) });

		ContentValues categoryValues = new ContentValues();
		categoryValues.put("O_STATUS", 2);
		categoryValues.put("O_STATUS_DELTA", delta);
		categoryValues.put("O_STATUS_LMD", currentTime);
		categoryValues.put("C_MAX_DELTA", delta);
		count += db.update("emkf_category", categoryValues, "ML_ID = ? and O_STATUS = 1",
				new String[] { String.valueOf(listLinkId) });

		ContentValues myListValues = new ContentValues();
		myListValues.put("O_STATUS", 2);
		myListValues.put("O_STATUS_DELTA", delta);
		myListValues.put("O_STATUS_LMD", currentTime);
		// ML_MAX_DELTA must rise with the status delta, because getSyncableContent checks the
		// list's own title and status only when ML_MAX_DELTA exceeds the confirmed value.
		myListValues.put("ML_MAX_DELTA", delta);
		count += db.update("emkf_my_lists", myListValues, "ML_ID = ? and O_STATUS = 1",
				new String[] { String.valueOf(listLinkId) });
		return count;
	}

	/**
	 * Soft-deletes the list with the given row id and its contents. A missing row leaves the link
	 * id null, so nothing is written and the empty transaction commits.
	 */
	public void deleteList(long id) {
		db.beginTransaction();
		try {
			String myListsLinkId = null;
			MyList myList = getMyList(id);
			if (myList != null) {
				myListsLinkId = myList.getMyListsLinkId();
			}
			if (myListsLinkId != null) {
				long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int count = deleteListWithoutTransaction(myListsLinkId, newDelta);
				if (count > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete category, items and lists for list  = " + id, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Swaps the list's ML_ORDER with the nearest lower order among visible lists and returns the
	 * order it moved to, or -1. Example: a list at 5 with the previous visible list at 3 ends at
	 * 3, the other at 5, and 3 is returned. Each list advances its own counter, since deltas are
	 * per list.
	 */
	public int moveUpMyList(Long myListId) {
		db.beginTransaction();
		try {
			MyList myList = getMyList(myListId);
			int myListsOrder = myList.getOrder();
			// Order 1 is already first, and values of 0 or less are treated the same way.
			if (myListsOrder <= 1) {
				return -1;
			}
			// Lists have no parent, so the search covers every active, permitted list.
			MyList previousList = getPreviousMyList(myListsOrder);
			if (previousList == null) {
				return -1;
			}
			long newDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;
			// The order change is recorded on the current user's share row, which is where the
			// delta lands; see editMyListsOrderWithoutTransaction.
			int count = editMyListsOrderWithoutTransaction(myList.getMyListsLinkId(), previousList.getOrder(), newDelta);
			if (count > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), newDelta);
			}
			newDelta = getCurrentLatestClientDelta(previousList.getMyListsLinkId()) + 1;
			count = editMyListsOrderWithoutTransaction(previousList.getMyListsLinkId(), myListsOrder, newDelta);
			if (count > 0) {
				updateCurrentLatestClientDeltaWithoutTransaction(previousList.getMyListsLinkId(), newDelta);
			}
			db.setTransactionSuccessful();
			// Returning the order moved into lets callers such as duplicateList loop until a
			// target position is reached.
			return previousList.getOrder();
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);
		} finally {
			db.endTransaction();
		}
		return -1;
	}

	/**
	 * Swaps a category with the nearest active category of lower C_ORDER in the same list and
	 * returns its new order, or -1 when it is first, has no predecessor or an error occurs. Both
	 * rows share one delta because they share one list.
	 */
	public int moveUpCategory(Long categoryId) {
		int returnValue = -1;
		db.beginTransaction();
		try {
			Category category = getCategory(categoryId);
			int currentOrder = category.getOrder();
			if(currentOrder > 1) { // only if current order is not first
                Category previousCategory = getPreviousCategory(category.getMyListsLinkId(), currentOrder);
                if(previousCategory != null){
                    // Example: latest 6 stamps both swapped categories with 7, and the list's
                    // counter becomes 7.
                    long currentLatestClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId());
                    currentLatestClientDelta++;
                    int affectedRows = editCategoryOrderWithoutTransaction(category.getId(), previousCategory.getOrder(), currentLatestClientDelta);
                    // A single updated row is enough to advance the counter; the sum is only
                    // compared with zero.
                    affectedRows += editCategoryOrderWithoutTransaction(previousCategory.getId(),currentOrder, currentLatestClientDelta);
                    if(affectedRows > 0){
                        updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), currentLatestClientDelta);
                    }
                    // Only this path commits; when no predecessor exists the transaction ends with
                    // nothing written.
                    db.setTransactionSuccessful();
                    returnValue = previousCategory.getOrder();
                }
			}
		}catch(Exception e){
			Log.e("uc_cat_update", "Exception while trying to update order of category with id = "+categoryId, e);
		}finally{
			db.endTransaction();
		}
		return returnValue;	
	}
	
	/**
	 * Mirror of moveUpCategory toward higher C_ORDER; without a next active category nothing is
	 * written. Unlike the move-up path it returns no order, and a missing category is only logged.
	 */
	public void moveDownCategory(Long categoryId) {
		db.beginTransaction();
		try{
			Category category = getCategory(categoryId);
			int currentOrder = category.getOrder();
			// No upper bound is checked here; the query itself returns nothing for the last
			// category.
			Category nextCategory = getNextCategory(category.getMyListsLinkId(), currentOrder);
			if(nextCategory != null){
				long currentLatestClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId());
				currentLatestClientDelta++;
				int affectedRows = editCategoryOrderWithoutTransaction(category.getId(), nextCategory.getOrder(), currentLatestClientDelta);
				affectedRows += editCategoryOrderWithoutTransaction(nextCategory.getId(),currentOrder, currentLatestClientDelta);
				if(affectedRows > 0){
					updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), currentLatestClientDelta);
				}
				db.setTransactionSuccessful();
			}

		}catch(Exception e){
			Log.e("uc_cat_update", "Exception while trying to update order of category with id = "+categoryId, e);
		}finally{
			db.endTransaction();
		}
		return;	
	}
	
	/**
	 * Returns the visible list with the highest ML_ORDER below currentOrder, or null when none
	 * exists or the query fails.
	 */
	private MyList getPreviousMyList(int currentOrder) {
		MyList toReturn = null; 
		Cursor c = null;
		try{
			// Descending order with LIMIT 1 picks the closest lower value; e.g. visible orders 1,
			// 3 and 4 with currentOrder 4 give the list at 3.
			c = db.query(false, "emkf_my_lists", null, "ML_ORDER < '" + currentOrder + "'" + " and " +
					"O_STATUS = 1" + " and " +
					"ML_PERMIT = 1", null, null, null, "ML_ORDER DESC ", "1");
			// Any count other than exactly one row gives null; with LIMIT 1 that means an empty
			// result.
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			toReturn = extractMyListFromCursor(c);
		}catch(Exception e){
			Log.e("uc_mylists_query", "Unable to query for previous my list with current order as ="+currentOrder, e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return toReturn;
	}
	
	/**
	 * Same search as getPreviousMyList but limited to the active categories of one list, matched
	 * by ML_ID.
	 */
	private Category getPreviousCategory(String myListsLinkId, int currentOrder) {
		Category toReturn = null; 
		Cursor c = null;
		try{
			c = db.query(false, "emkf_category", null, "C_ORDER < '" + currentOrder + "'" + " and " +
					"ML_ID = ?" + " and " + "O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER DESC ", "1");
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			toReturn = extractCategoryFromCursor(c);
		}catch(Exception e){
			Log.e("uc_cat_query", "Unable to query for previous category with current order as ="+currentOrder, e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return toReturn;
	}

	/**
	 * Maps one emkf_category row at the cursor's current position onto a Category; the caller must
	 * have moved the cursor onto a row first.
	 */
	private static Category extractCategoryFromCursor(Cursor c) {
		Category category = new Category();
		category.setId(c.getLong(c.getColumnIndex("_id")));
		// C_ID goes into listLinkId; the paste and delete methods read it back under that name.
		category.setListLinkId(c.getString(c.getColumnIndex("C_ID")));
		category.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
		category.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
		category.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
		category.setMaxDelta(c.getLong(c.getColumnIndex("C_MAX_DELTA")));
		category.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
		category.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
		category.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
		category.setStatus(c.getInt(c.getColumnIndex("O_STATUS")));
		category.setStatusDelta(c.getLong(c.getColumnIndex("O_STATUS_DELTA")));
		category.setStatusLmd(c.getLong(c.getColumnIndex("O_STATUS_LMD")));
		category.setOrder(c.getInt(c.getColumnIndex("C_ORDER")));
		category.setOrderDelta(c.getLong(c.getColumnIndex("C_ORDER_DELTA")));
		category.setOrderLmd(c.getLong(c.getColumnIndex("C_ORDER_LMD")));
		return category;
	}

	
	/**
	 * Returns the visible list with the lowest ML_ORDER above currentOrder, or null; duplicateList
	 * uses it to find where a copy should end up.
	 */
	private MyList getNextMyList(int currentOrder) {
		MyList toReturn = null;
		Cursor c = null;
		try{
			c = db.query(false, "emkf_my_lists", null, "ML_ORDER > '" + currentOrder + "'" + " and " +
					"O_STATUS = 1" + " and " +
					"ML_PERMIT = 1", null, null, null, "ML_ORDER ASC ", "1");
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			toReturn = extractMyListFromCursor(c);
		}catch(Exception e){
			Log.e("uc_mylists_query", "Unable to query for previous my list with current order as ="+currentOrder, e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return toReturn;
	}
	
	/**
	 * Lowest active C_ORDER above currentOrder in the same list, or null when the category is the
	 * last one.
	 */
	private Category getNextCategory(String myListsLinkId, int currentOrder) {
		Category toReturn = null;
		Cursor c = null;
		try{
			c = db.query(false, "emkf_category", null, "C_ORDER > '" + currentOrder + "'" + " and " +
					"ML_ID = ?" + " and " + "O_STATUS = 1", new String[]{String.valueOf(myListsLinkId)}, null, null, "C_ORDER ASC ", "1");
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			toReturn = extractCategoryFromCursor(c);
		}catch(Exception e){
			Log.e("uc_cat_query", "Unable to query for next category with current order as ="+currentOrder, e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return toReturn;
	}

	/**
	 * Reports 1 while the seeded username "TEMP" is still stored and 2 once another username has
	 * been saved; the comparison ignores case.
	 */
	public int getCloudSyncStatus(){
		String username = getUsername();
		if(username.equalsIgnoreCase("TEMP")){
			return 1;
		}
		return 2;
	}

	public int getMyListsSortType() {
		// Keys myl_s, c_s and i_s hold the list, category and item sort types; onCreate seeds each
		// with 2, which every sorted-cursor method treats as custom order.
		return getSortType("myl_s");
	}

	public int getCategorySortType() {
		return getSortType("c_s");
	}

	public int getItemSortType() {
		return getSortType("i_s");
	}

	/**
	 * Returns the stored default measurement unit index, or -1 when the row is missing, duplicated
	 * or unreadable. The value is held as text (seeded as "13") and getInt converts it.
	 */
	public int getDefaultMeasurementUnitIndex() {
		Cursor c = null;
		try{
			c = db.query(false, "emkf_settings", null, "SE_KEY = 'l_mu'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return -1;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getInt(c.getColumnIndex("SE_VALUE"));
		}catch(Exception e){
			Log.e("uc_settings_query", "Unable to query for sort type ", e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return -1;
	}
	/**
	 * Reads one integer setting by key. A result of -1 means missing, duplicated or unreadable,
	 * and it falls into the custom-order branch of every sorted query.
	 */
	public int getSortType(String key) {
		Cursor c = null;
		try{
			c = db.query(false, "emkf_settings", null, "SE_KEY = ?", new String[]{String.valueOf(key)}, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return -1;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getInt(c.getColumnIndex("SE_VALUE"));
		}catch(Exception e){
			Log.e("uc_settings_query", "Unable to query for sort type ", e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return -1;
	}
	
	/**
	 * Returns the i_cb setting. onCreate seeds 3, which matches no checked-behavior case, so items
	 * then show in plain sort order with checked ones included.
	 */
	public int getCheckedBehavior() {
		Cursor c = null;
		try{
			c = db.query(false, "emkf_settings", null, "SE_KEY = 'i_cb'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return -1;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getInt(c.getColumnIndex("SE_VALUE"));
		}catch(Exception e){
			Log.e("uc_settings_query", "Unable to query for checked behavior type ", e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Returns the stored export folder, seeded from getDefaultExternalStorageDirectory and
	 * replaced by updateExportPath; null when the row is missing or duplicated.
	 */
	public String getCurrentExportPath() {
		Cursor c = null;
		try{
			c = db.query(false, "emkf_settings", null, "SE_KEY = 'ex_p'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		}catch(Exception e){
			Log.e("uc_settings_query", "Unable to query for export path ", e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return null;
	}

	/**
	 * Returns the stored backup time as the text of a millisecond count, or null when the row is
	 * missing or duplicated.
	 */
	public String getLastBackupTime() {
		Cursor c = null;
		try{
			c = db.query(false, "emkf_settings", null, "SE_KEY = 'l_b'", null, null, null, null, null);
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			return c.getString(c.getColumnIndex("SE_VALUE"));
		}catch(Exception e){
			Log.e("uc_settings_query", "Unable to query for last backup ", e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * Swaps an item with the nearest active item of lower I_ORDER in its category, stamping both
	 * with the given delta, and returns the order it moved to or -1. It writes no counter and
	 * opens no transaction, so callers must store the delta and supply the transaction.
	 */
	public int moveUpItemListWithoutTransaction(Long itemListId, long delta) {
		int returnValue = -1;
		ItemList itemToMoveUp = getItem(itemListId);
		int currentOrder = itemToMoveUp.getOrder();
		if(currentOrder > 1) { // only if current order is not first
			ItemList previousItemList = getPreviousItemList(currentOrder, itemToMoveUp.getCategoryLinkId());
			if(previousItemList != null){
				// Example: an item at 6 with the previous active item at 4 ends at 4, the other at
				// 6, and 4 is returned, so a caller's loop can compare it with a target order.
				editItemOrderWithoutTransaction(itemToMoveUp.getId(), previousItemList.getOrder(), delta);
				editItemOrderWithoutTransaction(previousItemList.getId(),currentOrder, delta);
				returnValue = previousItemList.getOrder();
			}
		}
		return returnValue;
	}

	/**
	 * Swaps an item with the next active item of higher I_ORDER in its category under one new
	 * delta of the item's list; the last item is left as it is.
	 */
	public void moveDownItemList(Long itemListId) {
		db.beginTransaction();
		try{
			ItemList itemToMoveDown = getItem(itemListId);
			int currentOrder = itemToMoveDown.getOrder();
			ItemList nextItemList = getNextItemList(currentOrder, itemToMoveDown.getCategoryLinkId());
			if(nextItemList != null){
				// Example: latest 10 stamps both swapped rows with 11 and stores 11 as the list's
				// counter.
				long currentLatestClientDelta = getCurrentLatestClientDelta(itemToMoveDown.getMyListsLinkId());
				currentLatestClientDelta++;
				int affectedRows = editItemOrderWithoutTransaction(itemToMoveDown.getId(), nextItemList.getOrder(), currentLatestClientDelta);
				affectedRows += editItemOrderWithoutTransaction(nextItemList.getId(),currentOrder, currentLatestClientDelta);
				if(affectedRows > 0){
					updateCurrentLatestClientDeltaWithoutTransaction(itemToMoveDown.getMyListsLinkId(), currentLatestClientDelta);
				}
				db.setTransactionSuccessful();
			}
		}catch(Exception e){
			Log.e("uc_item_update", "Exception while trying to update order of item with id = "+itemListId, e);
		}finally{
			db.endTransaction();
		}
		return;
	}
	
	/**
	 * Closest lower I_ORDER among the category's active items, or null.
	 */
	private ItemList getPreviousItemList(int currentOrder, String catLinkId) {
		ItemList toReturn = null;
		Cursor c = null;
		try{
			c = db.query(false, "emkf_list", null, "I_ORDER < '" + currentOrder + "'" + " and " +
					"C_ID = ?" + " and " + "I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER DESC ", "1");
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			toReturn = extractListItemFromCursor(c);
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for previous item list with current order as ="+currentOrder, e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return toReturn;
	}
	
	/**
	 * Closest higher I_ORDER among the category's active items, or null. The add-after and
	 * duplicate methods use it to find the slot a new item must reach.
	 */
	private ItemList getNextItemList(int currentOrder, String catLinkId) {
		ItemList toReturn = null;
		Cursor c = null;
		try{
			c = db.query(false, "emkf_list", null, "I_ORDER > '" + currentOrder + "'" + " and " +
					"C_ID = ?" + " and " + "I_STATUS = 1", new String[]{String.valueOf(catLinkId)}, null, null, "I_ORDER ASC ", "1");
			if (c == null || c.getCount() > 1 || c.getCount() < 1) {
				return null;
			}
			if(c.getCount() > 0) {
				c.moveToFirst();
			}
			toReturn = extractListItemFromCursor(c);
		}catch(Exception e){
			Log.e("uc_item_query", "Unable to query for next item list with current order as ="+currentOrder, e);
		}finally{
			if(c != null && !c.isClosed()){
				c.close();
			}
		}
		return toReturn;
	}

	/**
	 * Maps a full emkf_list row at the cursor's current position onto an ItemList; it is public
	 * and static so code holding a raw cursor can turn rows into objects.
	 */
	public static ItemList extractListItemFromCursor(Cursor c) {
		ItemList listItem = new ItemList();
		listItem.setId(c.getLong(c.getColumnIndex("_id")));
		listItem.setItemId(c.getString(c.getColumnIndex("I_ID")));
		listItem.setMaxDelta(c.getLong(c.getColumnIndex("I_MAX_DELTA")));
		listItem.setCategoryLinkId(c.getString(c.getColumnIndex("C_ID")));
		listItem.setCategoryLinkIdDelta(c.getLong(c.getColumnIndex("C_ID_DELTA")));
		listItem.setCategoryLinkIdLmd(c.getLong(c.getColumnIndex("C_ID_LMD")));
		listItem.setMyListsLinkId(c.getString(c.getColumnIndex("ML_ID")));
		listItem.setMyListsLinkIdDelta(c.getLong(c.getColumnIndex("ML_ID_DELTA")));
		listItem.setMyListsLinkIdLmd(c.getLong(c.getColumnIndex("ML_ID_LMD")));
		listItem.setTitle(c.getString(c.getColumnIndex("O_TITLE")));
		listItem.setTitleDelta(c.getLong(c.getColumnIndex("O_TITLE_DELTA")));
		listItem.setTitleLmd(c.getLong(c.getColumnIndex("O_TITLE_LMD")));
		listItem.setState(c.getInt(c.getColumnIndex("STATE")));
		listItem.setStateDelta(c.getLong(c.getColumnIndex("STATE_DELTA")));
		listItem.setStateLmd(c.getLong(c.getColumnIndex("STATE_LMD")));
		listItem.setOrder(c.getInt(c.getColumnIndex("I_ORDER")));
		listItem.setOrderDelta(c.getLong(c.getColumnIndex("I_ORDER_DELTA")));
		listItem.setOrderLmd(c.getLong(c.getColumnIndex("I_ORDER_LMD")));
		listItem.setNotes(c.getString(c.getColumnIndex("I_NOTES")));
		listItem.setNotesDelta(c.getLong(c.getColumnIndex("I_NOTES_DELTA")));
		listItem.setNotesLmd(c.getLong(c.getColumnIndex("I_NOTES_LMD")));
		// I_QTY and I_MSR_A are read as floats; rows that never received a value carry the column
		// default of -1999999.0 from the schema.
		listItem.setQuantity(c.getFloat(c.getColumnIndex("I_QTY")));
		listItem.setQuantityDelta(c.getLong(c.getColumnIndex("I_QTY_DELTA")));
		listItem.setQuantityLmd(c.getLong(c.getColumnIndex("I_QTY_LMD")));
		listItem.setMeasurementAmount(c.getFloat(c.getColumnIndex("I_MSR_A")));
		listItem.setMeasurementAmountDelta(c.getLong(c.getColumnIndex("I_MSR_A_DELTA")));
		listItem.setMeasurementAmountLmd(c.getLong(c.getColumnIndex("I_MSR_A_LMD")));
		listItem.setMeasurementUnit(c.getString(c.getColumnIndex("I_MSR_U")));
		listItem.setMeasurementUnitDelta(c.getLong(c.getColumnIndex("I_MSR_U_DELTA")));
		listItem.setMeasurementUnitLmd(c.getLong(c.getColumnIndex("I_MSR_U_LMD")));
		listItem.setStatus(c.getInt(c.getColumnIndex("I_STATUS")));
		listItem.setStatusDelta(c.getLong(c.getColumnIndex("I_STATUS_DELTA")));
		listItem.setStatusLmd(c.getLong(c.getColumnIndex("I_STATUS_LMD")));
		return listItem;
	}

	/**
	 * Soft-deletes one item and advances its list's counter only when a row actually changed. A
	 * missing item throws on the list lookup, which is logged and rolled back.
	 */
	public void deleteItem(Long id) {
		db.beginTransaction();
		try {
			ItemList deletedItem = getItem(id);
			long currentLatestClientDelta = getCurrentLatestClientDelta(deletedItem.getMyListsLinkId());
			currentLatestClientDelta++;
			int affectedRows = deleteItemWithoutTransaction(id, currentLatestClientDelta);
			if(affectedRows > 0){
				updateCurrentLatestClientDeltaWithoutTransaction(deletedItem.getMyListsLinkId(), currentLatestClientDelta);
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("uc_item_update","Exception while trying to delete an item with id =" + id, e);
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Marks one user's share of the list removed under a new list delta; the list itself stays
	 * visible on this device. A null link id writes nothing.
	 */
	public void deleteUserShare(String emailId, String myListsLinkId) {
		db.beginTransaction();
		try {
			if(myListsLinkId != null){
				long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
				currentLatestClientDelta++;
				int affectedRows = deleteUserShareWithoutTransaction(emailId, myListsLinkId, currentLatestClientDelta);
				if(affectedRows > 0){
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentLatestClientDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("uc_ulist_query","Exception while trying to delete user share ="+emailId+" and myListsLinkId ="+myListsLinkId, e);
		}finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Same as deleteUserShare, but once a share row changed it also sets ML_PERMIT to 2, which
	 * hides the list on this device.
	 */
	public void deleteMyUserShare(String emailId, String myListsLinkId) {
		db.beginTransaction();
		try {
			if(myListsLinkId != null){
				long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
				currentLatestClientDelta++;
				int affectedRows = deleteUserShareWithoutTransaction(emailId, myListsLinkId, currentLatestClientDelta);
				if(affectedRows > 0){
					// Done inside the same transaction as the share update and the counter write,
					// so the removal and the hiding commit or roll back together.
					deletePermitStatusInMyListsWithoutTransaction(myListsLinkId);
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, currentLatestClientDelta);
				}
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("uc_ulist_query","Exception while trying to delete user share ="+emailId+" and myListsLinkId ="+myListsLinkId, e);
		}finally{
			db.endTransaction();
		}
	}

    /**
     * Deletes all checked items in category, list or all
     *
     * @param myListsLinkId
     * @param categoryLinkId
     */
    public void deleteAllCheckedItems(String myListsLinkId, String categoryLinkId) {
        db.beginTransaction();
        try {
            // A category id takes priority, then a list id, and only when both are null are all
            // visible lists cleared. Only items with STATE 1 and I_STATUS 1 are soft-deleted.
            if (categoryLinkId != null) {
                Category category = getCategory(categoryLinkId);

                // The counter belongs to the category's own list, read from the category row, so
                // the myListsLinkId argument is not used in this branch.
                long newTotalDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
                long currentTime = GeneralUtility.getCurrentTime();

                ContentValues args = new ContentValues();
                args.put("I_STATUS", 2);
                args.put("I_STATUS_DELTA", newTotalDelta);
                args.put("I_STATUS_LMD", currentTime);
                args.put("I_MAX_DELTA", newTotalDelta);

                // STATE = 1 selects checked items, and I_STATUS = 1 keeps already deleted ones
                // from being restamped.
                int totalRowsAffected = db.update("emkf_list", args, "C_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });

                // With no checked items nothing changes and the counter stays, so clearing an
                // empty selection uses no delta.
                if (totalRowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newTotalDelta);
                }

            } else if (myListsLinkId != null) {
                long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                long currentTime = GeneralUtility.getCurrentTime();

                ContentValues args = new ContentValues();
                args.put("I_STATUS", 2);
                args.put("I_STATUS_DELTA", newTotalDelta);
                args.put("I_STATUS_LMD", currentTime);
                args.put("I_MAX_DELTA", newTotalDelta);

                int totalRowsAffected = db.update("emkf_list", args, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(myListsLinkId) });

                if (totalRowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
                }

            } else if (myListsLinkId == null && categoryLinkId == null) {
                // Lists come from the visible, sorted set, so hidden or deleted lists keep their
                // checked items.
                List<MyList> myLists = getAllLists();

                for (MyList myList : myLists) {
                    // Each list gets its own next delta; e.g. lists at 3 and 9 stamp their rows
                    // with 4 and 10.
                    long newTotalDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;
                    long currentTime = GeneralUtility.getCurrentTime();

                    ContentValues args = new ContentValues();
                    args.put("I_STATUS", 2);
                    args.put("I_STATUS_DELTA", newTotalDelta);
                    args.put("I_STATUS_LMD", currentTime);
                    args.put("I_MAX_DELTA", newTotalDelta);

                    int totalRowsAffected = db.update("emkf_list", args, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(myList.getMyListsLinkId()) });

                    if (totalRowsAffected > 0) {
                        updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), newTotalDelta);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Exception while trying to delete all checked items ", e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * TRANSACTION SUPPORTED
	 * 
	 * Updates the item ordering of all items that change.
	 * 
	 * @param updatedItemOrderMap
	 * @return true if update successful
	 */
	public boolean updateOrderForAllItems(Map<Integer, Integer> updatedItemOrderMap) {
		//TRANSACTION : Commit or rollback
    	db.beginTransaction();
        boolean successful = true;
		try {
			
			// Keys are item _id values and values the new I_ORDER. All items are taken to belong
			// to one list: the delta comes from the first item's list and is reused for every row.
			Set<Integer> itemIds = updatedItemOrderMap.keySet();
			Long newTotalDelta = null;
			String myListsLinkId = null;
			int totalRowsAffected = 0;
			
			//Loop through all items and update them
			for (int itemId : itemIds) {
				int order = updatedItemOrderMap.get(itemId);
				
				// Example: if the first item's list is at 12, every item in the map is stamped 13,
				// and 13 is stored once at the end.
				if (newTotalDelta == null) {
					ItemList item = getItem(Long.valueOf(itemId));
					myListsLinkId = item.getMyListsLinkId();
					newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				
				int rowsAffected = editItemOrderWithoutTransaction(Long.valueOf(itemId), order, newTotalDelta);
				totalRowsAffected += rowsAffected;
			}
			
			// An empty map leaves newTotalDelta null, so nothing is written and the method still
			// reports success.
			if (newTotalDelta != null && myListsLinkId != null && totalRowsAffected > 0) {
        		// order updated, record the new latest client delta of the list
        		updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
        	}
        	db.setTransactionSuccessful();
        	
		} catch (Exception e) {
        	Log.e("uc_item_update", "Exception while updating order", e);
        	// Any exception, such as a missing first item, rolls back every order change and the
        	// method reports false.
        	successful = false;
        } finally {
        	db.endTransaction();
        }
        return successful;
	}
	
	/**
	 * TRANSACTION SUPPORTED
	 * 
	 * Updates the category ordering of all categories that change.
	 * 
	 * @param updatedCategoryOrderMap
	 * @return true if update successful
	 */
	public boolean updateOrderForAllCategories(Map<Integer, Integer> updatedCategoryOrderMap) {
		//TRANSACTION : Commit or rollback
    	db.beginTransaction();
        boolean successful = true;
		try {
			
			// Same pattern as updateOrderForAllItems for categories: one delta from the first
			// category's list covers the whole map.
			Set<Integer> catIds = updatedCategoryOrderMap.keySet();
			Long newTotalDelta = null;
			String myListsLinkId = null;
			int totalRowsAffected = 0;
			
			//Loop through all categories and update them
			for (int catId : catIds) {
				int order = updatedCategoryOrderMap.get(catId);
				
				if (newTotalDelta == null) {
					Category category = getCategory(Long.valueOf(catId));
					myListsLinkId = category.getMyListsLinkId();
					newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				
				int rowsAffected = editCategoryOrderWithoutTransaction(Long.valueOf(catId), order, newTotalDelta);
				totalRowsAffected += rowsAffected;
			}
			
			if (newTotalDelta != null && myListsLinkId != null && totalRowsAffected > 0) {
        		// order updated, record the new latest client delta of the list
        		updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
        	}
        	db.setTransactionSuccessful();
        	
		} catch (Exception e) {
        	Log.e("uc_cat_update", "Exception while updating order", e);
        	successful = false;
        } finally {
        	db.endTransaction();
        }
        return successful;
	}
	
	/**
	 * TRANSACTION SUPPORTED
	 * 
	 * Updates the mylists ordering of all mylists that change
	 * 
	 * @param updatedMyListsOrderMap
	 * @return true if update successful
	 */
	public boolean updateOrderForAllMyLists(Map<Integer, Integer> updatedMyListsOrderMap) {
		//TRANSACTION : Commit or rollback
    	db.beginTransaction();
        boolean successful = true;
		try {
			
			// Unlike the item and category versions, each list here gets its own delta, since
			// every entry is a different list with its own counter.
			Set<Integer> myListsIds = updatedMyListsOrderMap.keySet();
			
			//Loop through all my lists and update them
			for (int myListsId : myListsIds) {
				int order = updatedMyListsOrderMap.get(myListsId);
				
				// A missing row makes the link id read throw, which rolls back every change in the
				// map and returns false.
				MyList myList = getMyList(Long.valueOf(myListsId));
				String myListsLinkId = myList.getMyListsLinkId();
				long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				
				int rowsAffected = editMyListsOrderWithoutTransaction(myListsLinkId, order, newTotalDelta);
				if (rowsAffected > 0) {
					updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
				}
			}
			
        	db.setTransactionSuccessful();
        	
		} catch (Exception e) {
        	Log.e("uc_mylists_query", "Exception while updating order", e);
        	successful = false;
        } finally {
        	db.endTransaction();
        }
        return successful;
	}
	
	/**
	 * Update state of all the active items in a category
	 * 
	 * @param categoryLinkId
	 * @param state
	 */
	public void updateAllActiveItems(String categoryLinkId, int state) {
		//TRANSACTION : Commit or rollback
        db.beginTransaction();
        // Sets STATE on the category's active items that do not already have it, under one new
        // delta; e.g. with five items of which two are checked, checking all updates three rows.
        try {
        	
        	Category category = getCategory(categoryLinkId);
        	String myListsLinkId = category.getMyListsLinkId();
        	
        	long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
        	long currentTime = GeneralUtility.getCurrentTime();

        	ContentValues args = new ContentValues();
            args.put("STATE", state);
            args.put("STATE_DELTA", newTotalDelta);
            args.put("STATE_LMD", currentTime);
            args.put("I_MAX_DELTA", newTotalDelta);
        	
			// The STATE != filter keeps rows that already match from receiving a new delta, so
			// sync only sends real changes.
			int totalRowsAffected = db.update("emkf_list", args,
					"C_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });
			// With no changed row, the counter does not advance.
			if (totalRowsAffected > 0) {
        		updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
        	}
        	db.setTransactionSuccessful();
        	
        } catch (Exception e) {
        	Log.e("uc_item_update", "Exception while trying to update items with category link id =" + categoryLinkId, e);
        } finally {
        	db.endTransaction();
        }
	}
	
	/**
	 * Update state of all the active items in a mylist
	 * 
	 * @param myListsLinkId
	 * @param state
	 */
	public void updateAllActiveItemsInList(String myListsLinkId, int state) {
		//TRANSACTION : Commit or rollback
        db.beginTransaction();
        try {
        	
        	// List-wide version of updateAllActiveItems: the same filter and stamping over all
        	// active items carrying this ML_ID.
        	long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
        	long currentTime = GeneralUtility.getCurrentTime();
        	
        	ContentValues args = new ContentValues();
            args.put("STATE", state);
            args.put("STATE_DELTA", newTotalDelta);
            args.put("STATE_LMD", currentTime);
            args.put("I_MAX_DELTA", newTotalDelta);
            
        	int totalRowsAffected = db.update("emkf_list", args, 
        									  "ML_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { String.valueOf(myListsLinkId) });
        	if (totalRowsAffected > 0) {
        		updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
        	}        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
        	Log.e("uc_item_update", "Exception while trying to update all items with state =" + state, e);
        } finally {
        	db.endTransaction();
        }
	}
	
	/**
	 * Marks all items for a particular category as checked
	 * 
	 * @param categoryLinkId
	 */
	public void checkAllItems(String categoryLinkId) {
		// STATE 1 is what the sharing text prints as "[x]" and what deleteAllCheckedItems removes.
		updateAllActiveItems(categoryLinkId, 1);
	}
	
	/**
	 * Marks all items for a particular list as checked
	 * 
	 * @param myListsLinkId
	 */
	public void checkAllItemsInList(String myListsLinkId) {
		updateAllActiveItemsInList(myListsLinkId, 1);
	}
	
	/**
	 * Marks all items for a particular list as unchecked.
	 * 
	 * @param myListsLinkId
	 */
	public void unCheckAllItemsInList(String myListsLinkId) {
		// STATE 0 is what checked-behavior option 0 keeps visible.
		updateAllActiveItemsInList(myListsLinkId, 0);
	}
	
	/**
	 * Marks all items for a particular category as unchecked.
	 * 
	 * @param categoryLinkId
	 */
	public void unCheckAllItems(String categoryLinkId) {
		updateAllActiveItems(categoryLinkId, 0);
	}
	
	/**
	 * Returns the total number of items in the current category.
	 * 
	 * @param categoryLinkId
	 * @return total number of items
	 */
	public int getNumberOfItems(String categoryLinkId) {
		// Counts the category's active items by opening a cursor and reading its row count; 0 on a
		// null cursor or an error.
		int numberOfItems = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_list", null, "C_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(categoryLinkId) }, null, null, null, null);
			if (c == null) {
				numberOfItems = 0;
			} else {
				numberOfItems = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for number of items for categoryid " + categoryLinkId, e);
			numberOfItems = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfItems;
	}
	
	/**
	 * Returns the total number of items in the current list.
	 * 
	 * @param myListsLinkId
	 * @return total number of items
	 */
	public int getNumberOfItemsInList(String myListsLinkId) {
		// Active items of one list by ML_ID; the same query as getTotalNumberOfItemsInList.
		int numberOfItems = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_list", null, "ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) }, null, null,
					null, null);
			if (c == null) {
				numberOfItems = 0;
			} else {
				numberOfItems = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for number of items for list link id " + myListsLinkId, e);
			numberOfItems = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfItems;
	}
	
	/**
	 * Returns the total number of unchecked items in the category.
	 * 
	 * @param categoryLinkId
	 * @return total number of unchecked items
	 */
	public int getNumberOfUnCheckedItems(String categoryLinkId) {
		// Only rows with STATE 0 (unchecked) and I_STATUS 1 count.
		int numberOfUnCheckedItems = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_list", null, "C_ID = ? and STATE = 0 and I_STATUS = 1",
					new String[] { String.valueOf(categoryLinkId) }, null, null, null, null);
			if (c == null) {
				numberOfUnCheckedItems = 0;
			} else {
				numberOfUnCheckedItems = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for categoryid " + categoryLinkId, e);
			numberOfUnCheckedItems = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfUnCheckedItems;
	}
	
	/**
	 * Returns the total number of unchecked items in mylist.
	 * 
	 * @param myListLinkId
	 * @return total number of unchecked items
	 */
	public int getNumberOfUnCheckedItemsInMyList(String myListLinkId) {
		// List-wide unchecked count; the same result as getTotalNumberOfUnCheckedItemsInList.
		int numberOfUnCheckedItems = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_list", null, "ML_ID = ? and STATE = 0 and I_STATUS = 1",
					new String[] { String.valueOf(myListLinkId) }, null, null, null, null);
			if (null == c) {
				numberOfUnCheckedItems = 0;
			} else {
				numberOfUnCheckedItems = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for my list link id " + myListLinkId, e);
			numberOfUnCheckedItems = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfUnCheckedItems;
	}
	
	/**
	 * Returns the pending copy/move entry, or null if there is none or more than one.
	 */
	public IPasteable getPasteable() {
		IPasteable pasteable = null;
		Cursor c = null;
		try {
			// The whole table is read; the copyOrMove methods clear it before each insert, so one
			// row is the normal case.
			c = db.query(false, "emkf_copmov", null, null, null, null, null, null, null);
			if (c == null) {
				return null;
			} else if (c.getCount() < 1 || c.getCount() > 1) {
				return null;
			} else {
				//expect only 1 item in cursor at a time
				c.moveToFirst();

				// CM_TY is the kind, CM_TY_ID the row _id of the copied object, CM_TY_NAME its
				// title when copied, and CM_CP_MV the flag the paste methods compare with 2 to
				// detect a move.
				int type = c.getInt(c.getColumnIndex("CM_TY"));
				long id = c.getLong(c.getColumnIndex("CM_TY_ID"));
				String name = c.getString(c.getColumnIndex("CM_TY_NAME"));
				int copyOrMove = c.getInt(c.getColumnIndex("CM_CP_MV"));

				// 1: list, 2: category, 3: item
				switch (type) {
					case 1 :
						pasteable = new PasteableList();
						break;
					case 2 :
						pasteable = new PasteableCategory();
						break;
					case 3 :
						pasteable = new PasteableItem();
						break;
					default :
						// An unknown kind gives null, as if nothing were pending.
						return null;
				}

				pasteable.setCopyOrMove(copyOrMove);
				pasteable.setId(id);
				pasteable.setName(name);
				// The context is the one kept from the first getDBHelper call.
				pasteable.setContext(ctx);
			}
		} catch (Exception e) {
			Log.e("uc_cop_mov", "Unable to query for copy move items" , e);
			return null;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return pasteable;
	}
	
	/**
	 * Counts lists that are active and permitted, the same set the sorted list cursor returns.
	 */
	public int getTotalNumberOfLists() {
		int totalNumberOfLists = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", null, null, null, null, null);
			if (c == null) {
				totalNumberOfLists = 0;
			} else {
				totalNumberOfLists = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for total number of lists" , e);
			totalNumberOfLists = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return totalNumberOfLists;
	}
	
	/**
	 * Active items of one list, the same count as getNumberOfItemsInList.
	 */
	public int getTotalNumberOfItemsInList(String myListsLinkId) {
		int totalNumberOfItemsInList = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_list", null, "ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null) {
				totalNumberOfItemsInList = 0;
			} else {
				totalNumberOfItemsInList = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for total number of items" , e);
			totalNumberOfItemsInList = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return totalNumberOfItemsInList;
	}
	
	/**
	 * Unchecked active items of one list.
	 */
	public int getTotalNumberOfUnCheckedItemsInList(String myListsLinkId) {
		int numberOfUnCheckedItems = 0;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_list", null, "STATE = 0 and ML_ID = ? and I_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
			if (c == null) {
				numberOfUnCheckedItems = 0;
			} else {
				numberOfUnCheckedItems = c.getCount();
			}
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for total number of unchecked items " , e);
			numberOfUnCheckedItems = 0;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return numberOfUnCheckedItems;
	}
	
	/**
	 * Sort type 0: title ascending, 1: title descending, otherwise custom order.
	 * 
	 * @param myListsLinkId
	 * @return cursor over the active categories of the list
	 */
	public Cursor getAllCategoriesCursorInSortedOrder(String myListsLinkId) {
		Cursor c = null;
		try {
			
			// Read on every call, so a changed sort setting applies to the next query. The
			// returned cursor belongs to the caller, who must close it.
			int sortOrder = getCategorySortType();
			
			switch(sortOrder){
				case 0:
					// COLLATE NOCASE sorts titles ignoring ASCII case, so "apple" comes before
					// "Banana".
					c = db.query(false, "emkf_category", null, "ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) }, null, null,
							"O_TITLE COLLATE NOCASE ASC ", null);
					break;
				case 1:
					c = db.query(false, "emkf_category", null, "ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) }, null, null,
							"O_TITLE COLLATE NOCASE DESC ", null);
					break;
				default:
					c = db.query(false, "emkf_category", null, "ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) }, null, null,
							"C_ORDER ASC ", null);
					break;
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all active categories " , e);
			// Reached only if the query threw, in which case c is still null and null is returned.
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Sort type 0: title ascending, 1: title descending, otherwise custom order.
	 */
	public Cursor getAllListsCursorInSortedOrder() { 
		Cursor c = null;
		try {
			
			// Same scheme as for categories: 0 and 1 sort by title, anything else, including -1
			// and the seeded 2, by ML_ORDER.
			int sortOrder = getMyListsSortType();

			switch(sortOrder){
				case 0:
					c = db.query(false, "emkf_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", null, null, null,
							"O_TITLE COLLATE NOCASE ASC ", null);
					break;
				case 1:
					c = db.query(false, "emkf_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", null, null, null,
							"O_TITLE COLLATE NOCASE DESC ", null);
					break;
				default:
					c = db.query(false, "emkf_my_lists", null, "O_STATUS = 1 and ML_PERMIT = 1", null, null, null,
							"ML_ORDER ASC ", null);
					break;
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all active my lists " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	/**
	 * Every list row, deleted and hidden ones included, so their status changes still reach
	 * getSyncableContent.
	 */
	public Cursor getAllListsCursorForSync() {
		Cursor c = null;
		try {
			c = db.query(false, "emkf_my_lists", null, null, null, null,
					null, null, null);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for all lists " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	public Cursor getAllCategoriesCursorForSync(long sinceDelta, String myListsLinkId) {
		Cursor c = null;
		try {
			// Selects rows of the list whose C_MAX_DELTA exceeds sinceDelta, that is, changed
			// after the last delta the server confirmed; e.g. sinceDelta 4 returns rows stamped 5
			// or higher.
			c = db.query(false, "emkf_category", null, "ML_ID = ? and C_MAX_DELTA > " + sinceDelta,
					new String[] { String.valueOf(myListsLinkId) }, null, null, null, null);
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all categories " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	public Cursor getAllItemsCursorForSync(long sinceDelta, String myListsLinkId) {
		Cursor c = null;
		try {
			// Items version of the same filter, on I_MAX_DELTA; deleted items are included so
			// their status 2 is sent.
			c = db.query(false, "emkf_list", null, "ML_ID = ? and I_MAX_DELTA > " + sinceDelta,
					new String[] { String.valueOf(myListsLinkId) },
					null, null, null, null);
		} catch (Exception e) {
			Log.e("uc_item_query", "Unable to query for all items " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	public Cursor getAllUserListsCursorForSync(long sinceDelta, String myListsLinkId) {
		Cursor c = null;
		try {
			// Share rows of the list changed after sinceDelta, filtered on UL_MAX_DELTA.
			c = db.query(false, "emkf_user_list", null, "ML_ID = ? and UL_MAX_DELTA > " + sinceDelta,
					new String[] { String.valueOf(myListsLinkId) },
					null, null, null, null);
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all User Lists " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}
	
	public Cursor getAllUndeletedUserListsCursorForSync(String myListsLinkId) {
		Cursor c = null;
		try {
			// Share rows still active (UL_STATUS 1), whatever their delta; isListShared counts
			// them.
			c = db.query(false, "emkf_user_list", null, "ML_ID = ? and UL_STATUS = 1",
					new String[] { String.valueOf(myListsLinkId) },
					null, null, null, null);
		} catch (Exception e) {
			Log.e("uc_ulist_query", "Unable to query for all User Lists " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return c;
	}

    /**
     * Extract mylist from cursor
     */
    private static MyList extractMyListFromCursor(Cursor c) {
        // Maps an emkf_my_lists row onto a MyList, including its four sync counters: latest local
        // delta, delta last sent, delta the server confirmed, and the server's own delta.
        MyList myList = new MyList();
        myList.setId(c.getLong(c
                .getColumnIndex("_id")));
        myList.setMyListsLinkId(c.getString(c
                .getColumnIndex("ML_ID")));
        myList.setOrder(c.getInt(c
                .getColumnIndex("ML_ORDER")));
        myList.setMaxDelta(c.getLong(c
                .getColumnIndex("ML_MAX_DELTA")));
        myList.setTitle(c.getString(c
                .getColumnIndex("O_TITLE")));
        myList.setTitleDelta(c.getLong(c
                .getColumnIndex("O_TITLE_DELTA")));
        myList.setTitleLmd(c.getLong(c
                .getColumnIndex("O_TITLE_LMD")));
        myList.setStatus(c.getInt(c
                .getColumnIndex("O_STATUS")));
        myList.setStatusDelta(c.getLong(c
                .getColumnIndex("O_STATUS_DELTA")));
        myList.setStatusLmd(c.getLong(c
                .getColumnIndex("O_STATUS_LMD")));
        // These counters drive getSyncableContent: rows stamped above the confirmed value are
        // sent, and the sent value is recorded when they go out.
        myList.setCurrentLatestClientDelta(c.getLong(c.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA")));
        myList.setClientDeltaSentToServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER")));
        myList.setClientDeltaSyncedWithServer(c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SYNC_SERVER")));
        myList.setServerDeltaAlreadySyncedWithClient(c.getLong(c.getColumnIndex("ML_SERVER_DELTA")));
        return myList;
    }

    /**
     * Get cursor for the active items of a category in the sort order chosen by
     * the user. A checkedOptionOverride of -1 uses the saved checked behavior.
     */
    public Cursor getAllItemsCursorInSortedOrder(String categoryLinkId, int checkedOptionOverride) {
        boolean cursorOpened = false;
        Cursor c = null;
        String[] selectionArgs = new String[]{String.valueOf(categoryLinkId)};
        try {
            int sortType = getItemSortType();
            // -1 defers to the saved i_cb value; callers that need every item pass 3, which no
            // checked case matches.
            int checkedBehavior = checkedOptionOverride;
            if (checkedBehavior == -1) {
                checkedBehavior = getCheckedBehavior();
            }
            // sort type: 0 = a-z, 1 = z-a, other = item order
            // checked behavior: 0 = only STATE 0 items, 1 = STATE ascending, 2 = STATE descending
            switch (sortType) {
                case 0:
                    switch (checkedBehavior) {
                        // Option 0 hides checked items; e.g. items A (checked) and B give only B.
                        case 0:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null,
                                    "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 1:
                            // Option 1 lists unchecked (STATE 0) items before checked ones, each
                            // group sorted by title; option 2 reverses the groups.
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "STATE ASC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 2:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "STATE DESC, O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        default:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                    }
                    break;
                case 1:
                    switch (checkedBehavior) {
                        case 0:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null,
                                    "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 1:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "STATE ASC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        case 2:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "STATE DESC, O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                        default:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "O_TITLE COLLATE NOCASE DESC ", null);
                            break;
                    }
                    break;
                // Any sort value other than 0 or 1, including -1 and the seeded 2, orders by
                // I_ORDER.
                default:
                    switch (checkedBehavior) {
                        case 0:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null,
                                    "I_ORDER ASC ", null);
                            break;
                        case 1:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "STATE ASC, I_ORDER ASC ", null);
                            break;
                        case 2:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "STATE DESC, I_ORDER ASC ", null);
                            break;
                        default:
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and I_STATUS = 1", selectionArgs, null, null,
                                    "I_ORDER ASC ", null);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for all active items", e);
            if (cursorOpened && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
        return c;
    }

    /**
     * Get mylist object based on its database id
     */
    public MyList getMyList(Long id) {
        Cursor c = null;
        MyList myList = null;
        try {
            // The Long is concatenated into the SQL, so a null id becomes "_id = null", which
            // matches no row and yields null.
            c = db.query(false, "emkf_my_lists", null,
                    "_id = " + id, null, null, null,
                    null, null);
            // Exactly one row is required; none or several give null.
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                myList = extractMyListFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query",
                    "Unable to query for mylist id " + id,
                    e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return myList;
    }

    /**
     * Get mylist object based on its link id
     */
    public MyList getMyList(String myListsLinkId) {
        Cursor c = null;
        MyList myList = null;
        try {
            // Matches by link id with no status filter, so deleted and hidden lists are found too;
            // the sync merge therefore updates such lists instead of inserting them again.
            c = db.query(false, "emkf_my_lists", null,
                    "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)}, null, null, null,
                    null);
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                myList = extractMyListFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query",
                    "Unable to query for mylist link id " + myListsLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return myList;
    }

    /**
     * Get category object based on its database id
     */
    public Category getCategory(Long id) {
        Cursor c = null;
        Category category = null;
        try {
            // Any status; paste and duplicate use it with ids taken from the pending copy entry or
            // the screen.
            c = db.query(false, "emkf_category", null,
                    "_id = " + id, null, null, null,
                    null, null);
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                category = extractCategoryFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_cat_query", "Unable to query for categoryid " + id, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return category;
    }

    /**
     * Get category object based on link id
     */
    public Category getCategory(String categoryListLinkId) {
        Cursor c = null;
        Category category = null;
        try {
            // By C_ID, any status; the sync merge uses a null result to choose insert over update.
            c = db.query(false, "emkf_category", null,
                    "C_ID = ?", new String[]{String.valueOf(categoryListLinkId)}, null, null,
                    null, null);
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                category = extractCategoryFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_cat_query",
                    "Unable to query for categoryListLinkId "
                            + categoryListLinkId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return category;
    }

    /**
     * Get user list object for given email id and mylists link id.
     */
    public UserList getUserList(String emailId, String myListsLinkId) {
        Cursor c = null;
        UserList userList = null;
        try {
            // Finds the share row for one email and list; several rows for the same pair give
            // null.
            c = db.query(false, "emkf_user_list", null,
                    "UL_EMAIL_ID = ? and ML_ID = ?",
                    new String[]{String.valueOf(emailId), String.valueOf(myListsLinkId)}, null, null,
                    null, null);
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                userList = extractUserListFromCursor(c);
            }

        } catch (Exception e) {
            Log.e("uc_ulist_query",
                    "Unable to query for userlist for email id =" + emailId, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return userList;
    }

    /**
     * Extract user list from cursor object
     */
    public static UserList extractUserListFromCursor(Cursor c) {
        // Maps an emkf_user_list row; UL_O_STATUS is the owner flag that amIListOwner compares
        // with 1.
        UserList userList = new UserList();
        userList.setId(c.getLong(
                c.getColumnIndex("_id")));
        userList.setEmailId(c.getString(c
                .getColumnIndex("UL_EMAIL_ID")));
        userList.setMyListsLinkId(c.getString(c
                .getColumnIndex("ML_ID")));
        userList.setMaxDelta(c.getLong(c
                .getColumnIndex("UL_MAX_DELTA")));
        userList.setOrder(c.getInt(c
                .getColumnIndex("UL_ORDER")));
        userList.setOrderDelta(c.getLong(c
                .getColumnIndex("UL_ORDER_DELTA")));
        userList.setOrderLmd(c.getLong(c
                .getColumnIndex("UL_ORDER_LMD")));

        userList.setOwnerStatus(c.getInt(c
                .getColumnIndex("UL_O_STATUS")));
        userList.setOwnerStatusDelta(c.getLong(c
                .getColumnIndex("UL_O_STATUS_DELTA")));
        userList.setOwnerStatusLmd(c.getLong(c
                .getColumnIndex("UL_O_STATUS_LMD")));

        userList.setStatus(c.getInt(c
                .getColumnIndex("UL_STATUS")));
        userList.setStatusDelta(c.getLong(c
                .getColumnIndex("UL_STATUS_DELTA")));
        userList.setStatusLmd(c.getLong(c
                .getColumnIndex("UL_STATUS_LMD")));

        userList.setAppId(c.getInt(c
                .getColumnIndex("UL_APP_ID")));
        userList.setAppIdDelta(c.getLong(c
                .getColumnIndex("UL_APP_ID_DELTA")));
        userList.setAppIdLmd(c.getLong(c
                .getColumnIndex("UL_APP_ID_LMD")));
        return userList;
    }

    /**
     * Get list of all mylist objects
     */
    public List<MyList> getAllLists() {
        // Visible lists in the user's sort order; never null, and empty on error or when none
        // exist.
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        MyList myList;
        try {
            c = getAllListsCursorInSortedOrder();
            if (c != null && c.getCount() >= 1) {
                boolean moveSuccessful;
                if (c.getCount() > 0) {
                    moveSuccessful = c.moveToFirst();
                    while (moveSuccessful) {
                        myList = extractMyListFromCursor(c);
                        allLists.add(myList);
                        moveSuccessful = c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query",
                    "Unable to query for all lists ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return allLists;
    }

    /**
     * Get all lists in unsorted order. this is mainly useful for server sync.
     */
    public List<MyList> getAllListsForSync() {
        // Every list row in table order, for sync; never null.
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        MyList myList;
        try {
            c = getAllListsCursorForSync();
            if (c != null && c.getCount() >= 1) {
                boolean moveSuccessful;
                if (c.getCount() > 0) {
                    moveSuccessful = c.moveToFirst();
                    while (moveSuccessful) {
                        myList = extractMyListFromCursor(c);
                        allLists.add(myList);
                        moveSuccessful = c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uc_mylists_query",
                    "Unable to query for all lists ",
                    e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return allLists;
    }

    /**
     * Categories changed after sinceDelta, as objects; empty, never null, on error.
     */
    public List<Category> getAllCategoriesForSync(long sinceDelta,
                                                  String myListsLinkId) {
        Cursor c = null;
        List<Category> allCategories = new ArrayList<Category>();
        Category category;
        try {
            c = getAllCategoriesCursorForSync(sinceDelta, myListsLinkId);
            if (c != null && c.getCount() >= 1) {
                boolean moveSuccessful;
                if (c.getCount() > 0) {
                    moveSuccessful = c.moveToFirst();
                    while (moveSuccessful) {
                        category = extractCategoryFromCursor(c);
                        allCategories.add(category);
                        moveSuccessful = c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uc_cat_query",
                    "Unable to query for all categories ",
                    e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return allCategories;
    }


    /**
     * Items changed after sinceDelta, as objects; empty, never null, on error.
     */
    public List<ItemList> getAllItemsForSync(long sinceDelta,
                                             String myListsLinkId) {
        Cursor c = null;
        List<ItemList> allItems = new ArrayList<ItemList>();
        ItemList itemList;
        try {
            c = getAllItemsCursorForSync(sinceDelta, myListsLinkId);
            if (c != null && c.getCount() >= 1) {
                boolean moveSuccessful;
                if (c.getCount() > 0) {
                    moveSuccessful = c.moveToFirst();
                    while (moveSuccessful) {
                        itemList = extractListItemFromCursor(c);
                        allItems.add(itemList);
                        moveSuccessful = c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for all items ",
                    e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return allItems;

    }

    /**
     * Checks to see if the passed in my lists id is already shared - i.e.
     * there are more than 1 undeleted user lists for the mylist.
     */
    public boolean isListShared(String myListsLinkId) {
        // True only when more than one active share row exists; a list with a single active row
        // counts as not shared.
        List<UserList> allSharedUserLists = getAllUnDeletedUserListsForSync(myListsLinkId);

        if (allSharedUserLists != null && allSharedUserLists.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get all undeleted user lists of the given mylist.
     */
    public List<UserList> getAllUnDeletedUserListsForSync(String myListsLinkId) {
        // Active share rows of one list as objects; empty on error.
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        UserList userList;
        try {
            c = getAllUndeletedUserListsCursorForSync(myListsLinkId);
            if (c != null && c.getCount() >= 1) {
                boolean moveSuccessful;
                if (c.getCount() > 0) {
                    moveSuccessful = c.moveToFirst();
                    while (moveSuccessful) {
                        userList = extractUserListFromCursor(c);
                        allUserLists.add(userList);
                        moveSuccessful = c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uc_ulist_query",
                    "Unable to query for all user lists ",
                    e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return allUserLists;
    }

    /**
     * Share rows changed after sinceDelta as objects; empty on error.
     */
    public List<UserList> getAllUserListsForSync(long sinceDelta,
                                                 String myListsLinkId) {
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        UserList userList;
        try {
            c = getAllUserListsCursorForSync(sinceDelta, myListsLinkId);
            if (c != null && c.getCount() >= 1) {
                boolean moveSuccessful;
                if (c.getCount() > 0) {
                    moveSuccessful = c.moveToFirst();
                    while (moveSuccessful) {
                        userList = extractUserListFromCursor(c);
                        allUserLists.add(userList);
                        moveSuccessful = c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("uc_ulist_query",
                    "Unable to query for all user lists ", e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return allUserLists;
    }

    /**
     * By _id, any status; used by the move, edit, paste and delete methods.
     */
    public ItemList getItem(Long id) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "emkf_list", null,
                    "_id = " + id, null, null, null,
                    null, null);
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                listItem = extractListItemFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for itemid " + id, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return listItem;
    }

    /**
     * By I_ID, the id items carry in sync payloads; a null result tells the merge to insert.
     */
    public ItemList getItem(String itemGuid) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "emkf_list", null,
                    "I_ID = ?", new String[]{String.valueOf(itemGuid)},
                    null, null, null, null);
            if (c != null && c.getCount() <= 1 && c.getCount() >= 1) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                }
                listItem = extractListItemFromCursor(c);
            }
        } catch (Exception e) {
            Log.e("uc_item_query", "Unable to query for itemid " + itemGuid, e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return listItem;
    }

    /**
     * Edit the order of a mylist. Note that this update has to happen for both
     * the mylists and the user list table. For consistency, both items should
     * get updated or none.
     * <p/>
     * Returns a integer that has the rows affected from both the updates.
     */
    private int editMyListsOrderWithoutTransaction(String myListsLinkId,
                                                   int newOrder, long delta) {
        ContentValues values;
        int totalRowsAffected = 0;
        values = new ContentValues();
        // ML_ORDER on the list row gets no delta; the order reaches the server through the current
        // user's share row below.
        values.put("ML_ORDER", newOrder);

        totalRowsAffected += db.update("emkf_my_lists",
                values, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
        // we also need to update our order reference in the user list
        values = new ContentValues();
        // Only the current user's share row is touched, since list order is kept per user.
        String myEmail = getUsername();
        long lmd = GeneralUtility.getCurrentTime();
        values.put("UL_MAX_DELTA", delta);
        values.put("UL_ORDER", newOrder);
        values.put("UL_ORDER_DELTA", delta);
        values.put("UL_ORDER_LMD", lmd);
        totalRowsAffected += db.update("emkf_user_list",
                values,
                "ML_ID = ? and UL_EMAIL_ID = ?",
                new String[]{String.valueOf(myListsLinkId), String.valueOf(myEmail)});
        // Example: list row and share row both present give 2; a list with no share row for this
        // user gives 1, which callers still count as a change.
        return totalRowsAffected;
    }

    /**
     * Edit the name of a category.
     */
    public void editCategory(Long id, String categoryTitle) {
        // Renames a category and stamps title delta, title time and C_MAX_DELTA with one new list
        // delta; the counter advances only when the row was found.
        db.beginTransaction();
        try {
            Category category = getCategory(id);
            String myListsLinkId = category.getMyListsLinkId();
            // Example: latest 3 stamps O_TITLE_DELTA and C_MAX_DELTA with 4.
            long newGlobalDelta = getCurrentLatestClientDelta(
                    myListsLinkId) + 1;
            long lmd = GeneralUtility.getCurrentTime();
            ContentValues values = new ContentValues();
            values.put("O_TITLE",
                    categoryTitle);
            values.put("O_TITLE_DELTA",
                    newGlobalDelta);
            values.put("O_TITLE_LMD", lmd);
            values.put("C_MAX_DELTA", newGlobalDelta);
            int totalRowsAffected = db.update("emkf_category",
                    values,
                    "_id = " + id,
                    null);
            // update the myLists delta, if the update was successful
            if (totalRowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newGlobalDelta);
            }
            // if have gotten till here, the transaction is fine, so change the
            // status
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_cat_update", "Unable to update category with id ="
                    + id, e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Edit the order of a category in the category table.
     * <p/>
     * Returns the number of rows affected.
     */
    private int editCategoryOrderWithoutTransaction(Long id, int newOrder, long delta) {
        // Writes a new C_ORDER with its delta, time and C_MAX_DELTA and returns the rows changed;
        // the caller owns the transaction and the counter.
        int totalRowsAffected = 0;
        ContentValues values;
        long lmd = GeneralUtility.getCurrentTime();
        values = new ContentValues();
        values.put("C_ORDER", newOrder);
        values.put("C_ORDER_DELTA", delta);
        values.put("C_ORDER_LMD", lmd);
        values.put("C_MAX_DELTA", delta);
        totalRowsAffected += db.update("emkf_category",
                values,
                "_id = " + id,
                null);
        return totalRowsAffected;
    }

    /**
     * Edit all of the details associated with given item.
     */
    public void editItem(Long id, String itemTitle, String notes,
                         float quantity, float measurementAmount, String measurementUnit) {
        // Overwrites all five editable item fields and stamps each with the same new delta, so a
        // save that changed only the title still sends every field on the next sync.
        db.beginTransaction();
        try {
            ItemList listItem = getItem(id);
            String myListsLinkId = listItem.getMyListsLinkId();
            long newGlobalDelta = getCurrentLatestClientDelta(
                    myListsLinkId) + 1;
            long lmd = GeneralUtility.getCurrentTime();
            ContentValues values = new ContentValues();
            values.put("O_TITLE",
                    itemTitle);
            values.put("O_TITLE_DELTA",
                    newGlobalDelta);
            values.put("O_TITLE_LMD", lmd);

            values.put("I_NOTES", notes);
            values.put("I_NOTES_DELTA",
                    newGlobalDelta);
            values.put("I_NOTES_LMD", lmd);

            values.put("I_QTY", quantity);
            values.put("I_QTY_DELTA",
                    newGlobalDelta);
            values.put("I_QTY_LMD",
                    lmd);

            values.put("I_MSR_A",
                    measurementAmount);
            values.put("I_MSR_A_DELTA",
                    newGlobalDelta);
            values.put("I_MSR_A_LMD",
                    lmd);

            values.put("I_MSR_U",
                    measurementUnit);
            values.put("I_MSR_U_DELTA",
                    newGlobalDelta);
            values.put("I_MSR_U_LMD",
                    lmd);

            // I_MAX_DELTA must match the field deltas, otherwise getAllItemsCursorForSync would
            // not select the row.
            values.put("I_MAX_DELTA", newGlobalDelta);
            int totalRowsAffected = db.update("emkf_list",
                    values,
                    "_id = " + id,
                    null);
            // if there was one list item successfully updated, we
            // update the global delta for the associated list
            if (totalRowsAffected > 0) {
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newGlobalDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Unable to update item with id =" + id, e);
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Item counterpart of editCategoryOrderWithoutTransaction; returns 1 when the _id exists and 0
	 * otherwise.
	 */
	private int editItemOrderWithoutTransaction(Long id, int newListOrder, long newDeltaForListOrder) {
		long now = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
        values.put("I_ORDER", newListOrder);
        values.put("I_ORDER_DELTA", newDeltaForListOrder);
        values.put("I_ORDER_LMD", now);
        values.put("I_MAX_DELTA", newDeltaForListOrder);
        
        return db.update("emkf_list", values, "_id = " + id, null);
	}

	/**
	 * Highest C_ORDER in the list, deleted categories included, or 0 when the list has none.
	 * Example: orders 1, 2 and a deleted 5 give 5, so the next category gets 6.
	 */
	private int getMaxCategoryOrder(String myListId) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "emkf_category",
							null, "ML_ID = ?", new String[] { myListId }, null, null, "C_ORDER DESC ", "1");
			if (cursor == null || cursor.getCount() < 1) {
				return 0;
			} else {
				if (cursor.getCount() > 0) {
		            cursor.moveToFirst();
		        }
				return cursor.getInt(cursor.getColumnIndex("C_ORDER"));
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for maximum category order ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Reads the list's ML_CURR_LATEST_CLIENT_DELTA; a missing list or a failed query gives 0, so
	 * the next delta used is 1.
	 */
	private long getCurrentLatestClientDelta(String myListId) {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "emkf_my_lists",
							null, "ML_ID = ?", new String[] { myListId }, null, null, null, null);
			if (cursor == null || cursor.getCount() < 1) {
				return 0;
			} else {
				if (cursor.getCount() > 0) {
		            cursor.moveToFirst();
		        }
				return cursor.getLong(cursor.getColumnIndex("ML_CURR_LATEST_CLIENT_DELTA"));
			}
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Unable to query for current latest client delta ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Reads setting 'u' through the open helper, so the same lookup also serves list creation
	 * during onCreate, before this class has an instance.
	 */
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}
	
	/**
	 * Reads the cloud password setting 'p', seeded with a temporary value until
	 * updateUsernamePassword or updateCloudPassword stores another.
	 */
	public String getCloudPassword() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "emkf_settings",
							null, "SE_KEY = 'p'", null, null, null, null, null);
			if (cursor == null || cursor.getCount() > 1 || cursor.getCount() < 1) {
				return null;
			} else {
				if (cursor.getCount() > 0) {
		            cursor.moveToFirst();
		        }
				return cursor.getString(cursor.getColumnIndex("SE_VALUE"));
			}
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to query for cloud password ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Builds the JSON sync request. For each list row it adds the fields stamped above the
	 * confirmed delta, then records either that nothing was pending or which delta was sent. It
	 * writes counters but opens no transaction.
	 */
	public String getSyncableContent() {
		SyncDto syncDto = new SyncDto();
		List<ListDto> listDtos = new ArrayList<ListDto>();
		syncDto.setMyLists(listDtos);
		List<MyList> allLists = getAllListsForSync();
		ListDto listDto = null;
		long sinceDelta;
		boolean isChangesAvailable;
		List<CategoryDto> categoryDtos;
		List<ItemDto> itemDtos;
		List<UserListDto> userListDtos;
		for (MyList cList : allLists) {
			listDto = new ListDto();
			listDtos.add(listDto);
			listDto.setListGuid(cList.getMyListsLinkId());
			// Tells the server which of its deltas this device already holds.
			listDto.setClientsServerDeltaBeforeSync(cList.getServerDeltaAlreadySyncedWithClient() + "");
			isChangesAvailable = false;
			// Example: latest 9 and confirmed 6 make sinceDelta 6, so rows stamped 7, 8 or 9 are
			// sent; with latest equal to confirmed the list carries only its id and server delta.
			if (cList.getCurrentLatestClientDelta() > cList.getClientDeltaSyncedWithServer()) {
				// Client has some new updates not yet sent to server
				sinceDelta = cList.getClientDeltaSyncedWithServer();
				// ML_MAX_DELTA gates the list row's own fields; title and status are then checked
				// one by one against their own deltas.
				if (cList.getMaxDelta() > sinceDelta) {
					if (cList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(cList.getTitle());
						listDto.setTitleLmd(cList.getTitleLmd() + "");
					}
					if (cList.getStatusDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setStatus(cList.getStatus() + "");
						listDto.setStatusLmd(cList.getStatusLmd() + "");
					}
				}
				categoryDtos = getSyncableCategoryUpdates(sinceDelta, cList.getMyListsLinkId());
				if (categoryDtos != null && categoryDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setCategories(categoryDtos);
				}
				itemDtos = getSyncableItemUpdates(sinceDelta, cList.getMyListsLinkId());
				if (itemDtos != null && itemDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setItems(itemDtos);
				}
				userListDtos = getSyncableUserListUpdates(sinceDelta, cList.getMyListsLinkId());
				if (userListDtos != null && userListDtos.size() > 0) {
					isChangesAvailable = true;
					listDto.setUserLists(userListDtos);
				}
			}
			// With nothing to send, the confirmed delta jumps to the latest, so the next call
			// skips the list.
			if (!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(cList.getMyListsLinkId(), cList.getCurrentLatestClientDelta());
			} else {
				// The sent delta goes into the payload and into ML_CLIENT_DELTA_SENT_SERVER; the
				// confirmed value is only raised when the server reply is merged.
				listDto.setClientsClientDeltaSentToServer(cList.getCurrentLatestClientDelta() + "");
				updateClientDeltaSentToServer(cList.getMyListsLinkId(), cList.getCurrentLatestClientDelta());
			}
		}
		return syncDto.toJson();
	}
	
	/**
	 * Turns each changed category into a DTO that always carries its C_ID plus only the fields
	 * whose own delta is above sinceDelta.
	 */
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listId) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();
		List<Category> allDbCategories = getAllCategoriesForSync(sinceDelta, listId);
		CategoryDto categoryDto;
		for (Category dbCategory : allDbCategories) {
			categoryDto = new CategoryDto();
			categoryDto.setCategoryGuid(dbCategory.getListLinkId());
			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
				// Only the time of a list change is sent; the category DTO gets no list id here.
				categoryDto.setListGuidLmd(dbCategory.getMyListsLinkIdLmd() + "");
			}
			if (dbCategory.getTitleDelta() > sinceDelta) {
				categoryDto.setTitle(dbCategory.getTitle());
				categoryDto.setTitleLmd(dbCategory.getTitleLmd() + "");
			}
			if (dbCategory.getOrderDelta() > sinceDelta) {
				categoryDto.setSortOrder(dbCategory.getOrder() + "");
				categoryDto.setSortOrderLmd(dbCategory.getOrderLmd() + "");
			}
			if (dbCategory.getStatusDelta() > sinceDelta) {
				categoryDto.setStatus(dbCategory.getStatus() + "");
				categoryDto.setStatusLmd(dbCategory.getStatusLmd() + "");
			}
			categoryDtos.add(categoryDto);
		}
		return categoryDtos;
	}
	
	/**
	 * Item version: I_ID always, each other field only when its delta exceeds sinceDelta; numbers
	 * are sent as strings by concatenating with "".
	 */
	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String listId) {
		List<ItemDto> itemDtos = new ArrayList<ItemDto>();
		List<ItemList> allDbItems = getAllItemsForSync(sinceDelta, listId);
		ItemDto itemDto;
		for (ItemList dbItem : allDbItems) {
			itemDto = new ItemDto();
			itemDto.setItemGuid(dbItem.getItemId());
			if (dbItem.getCategoryLinkIdDelta() > sinceDelta) {
				itemDto.setCategoryGuid(dbItem.getCategoryLinkId());
				itemDto.setCategoryGuidLmd(dbItem.getCategoryLinkIdLmd() + "");
			}
			if (dbItem.getMyListsLinkIdDelta() > sinceDelta) {
				itemDto.setListGuidLmd(dbItem.getMyListsLinkIdLmd() + "");
			}
			if (dbItem.getTitleDelta() > sinceDelta) {
				itemDto.setTitle(dbItem.getTitle());
				itemDto.setTitleLmd(dbItem.getTitleLmd() + "");
			}
			if (dbItem.getOrderDelta() > sinceDelta) {
				itemDto.setSortOrder(dbItem.getOrder() + "");
				itemDto.setSortOrderLmd(dbItem.getOrderLmd() + "");
			}
			if (dbItem.getNotesDelta() > sinceDelta) {
				itemDto.setNotes(dbItem.getNotes());
				itemDto.setNotesLmd(dbItem.getNotesLmd() + "");
			}
			if (dbItem.getStateDelta() > sinceDelta) {
				itemDto.setState(dbItem.getState() + "");
				itemDto.setStateLmd(dbItem.getStateLmd() + "");
			}
			if (dbItem.getQuantityDelta() > sinceDelta) {
				itemDto.setQuantity(dbItem.getQuantity() + "");
				itemDto.setQuantityLmd(dbItem.getQuantityLmd() + "");
			}
			if (dbItem.getMeasurementAmountDelta() > sinceDelta) {
				itemDto.setMeasurementAmount(dbItem.getMeasurementAmount() + "");
				itemDto.setMeasurementAmountLmd(dbItem.getMeasurementAmountLmd() + "");
			}
			if (dbItem.getMeasurementUnitDelta() > sinceDelta) {
				itemDto.setMeasurementUnit(dbItem.getMeasurementUnit());
				itemDto.setMeasurementUnitLmd(dbItem.getMeasurementUnitLmd() + "");
			}
			if (dbItem.getStatusDelta() > sinceDelta) {
				itemDto.setStatus(dbItem.getStatus() + "");
				itemDto.setStatusLmd(dbItem.getStatusLmd() + "");
			}
			itemDtos.add(itemDto);
		}
		return itemDtos;
	}
	
	/**
	 * Share rows keyed by email; order, owner flag, status and app id are each sent with their
	 * time only when changed.
	 */
	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listId) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();
		List<UserList> allDbUserLists = getAllUserListsForSync(sinceDelta, listId);
		UserListDto userListDto;
		for (UserList dbUserList : allDbUserLists) {
			userListDto = new UserListDto();
			userListDto.setEmailId(dbUserList.getEmailId());
			if (dbUserList.getOrderDelta() > sinceDelta) {
				userListDto.setSortOrder(dbUserList.getOrder() + "");
				userListDto.setSortOrderLmd(dbUserList.getOrderLmd() + "");
			}
			if (dbUserList.getOwnerStatusDelta() > sinceDelta) {
				userListDto.setOwnerStatus(dbUserList.getOwnerStatus() + "");
				userListDto.setOwnerStatusLmd(dbUserList.getOwnerStatusLmd() + "");
			}
			if (dbUserList.getStatusDelta() > sinceDelta) {
				userListDto.setStatus(dbUserList.getStatus() + "");
				userListDto.setStatusLmd(dbUserList.getStatusLmd() + "");
			}
			if (dbUserList.getAppIdDelta() > sinceDelta) {
				userListDto.setAppId(dbUserList.getAppId() + "");
				userListDto.setAppIdLmd(dbUserList.getAppIdLmd() + "");
			}
			userListDtos.add(userListDto);
		}
		return userListDtos;
	}
	
	/**
	 * Parses the server reply, returns at once unless the overall status is 55, then merges every
	 * list and returns a consolidated status. A list whose merge throws adds 57 but does not stop
	 * the others.
	 */
	public int applyCloudSyncChanges(String json) {
		SyncDto syncDto = new SyncDto();
		syncDto.fromJson(json);
		// A missing or non-numeric status makes parseInt throw out of this method.
		int syncGlobalStatus = Integer.parseInt(syncDto.getSyncStatus());
		// 55: whole syncable content was processed successfully
		if (syncGlobalStatus != 55) {
			return syncGlobalStatus;
		}
		List<ListDto> listDtos = syncDto.getMyLists();
		if (listDtos == null) {
			return syncGlobalStatus;
		}
		int currentSyncStatus = 0;
		for (ListDto listDto : listDtos) {
			// A list whose own status is not 55 changes the returned status but is still merged
			// below.
			currentSyncStatus = Integer.parseInt(listDto.getSyncStatus());
			if (currentSyncStatus != 55) {
				syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, currentSyncStatus);
			}
			
			try {
				// Each list merges in its own transaction, so one failing list rolls back alone.
				updateServerSyncUpdates(listDto);
				
			} catch (Exception e) {
				syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
			}
		}
		return syncGlobalStatus;
	}

    /**
     * Merges a server list DTO, with its categories, items and user lists,
     * into the local database tables in a single transaction.
     */
    private void updateServerSyncUpdates( ListDto myListDto ) throws Exception
    {
	// A null DTO is ignored. Otherwise every write below shares one transaction; an exception is
	// logged and rethrown, so endTransaction rolls back this list alone and the caller adds status
	// 57.
	if ( myListDto != null )
	{
	    db.beginTransaction();
	
	    try
	    {

		// ********** MY LISTS **********

		// get shared list guid
		String returnedListsLinkId = myListDto.getListGuid();

		// Any status is accepted, so a deleted or hidden local list is updated rather than
		// inserted a second time.
		MyList myList = getMyList(returnedListsLinkId);

		// Every server value written below is stamped with this delta; it stays 1 for a list new
		// to this device.
		long clientDelta = 1;

		// if local list exists
		if ( myList != null)
		{
		    // For a known list it starts at the delta the server last confirmed and is replaced by
		    // the value in the reply, if one is given.
		    clientDelta = myList.getClientDeltaSyncedWithServer();
		    
		    ContentValues myListUpdateValues = new ContentValues();

		    // if client delta sent to server
		    if (GeneralUtility.isValid(myListDto.getClientDeltaSyncedWithServer()) )
		    {
			clientDelta = Long.parseLong(myListDto
				.getClientDeltaSyncedWithServer());
			
			// if client delta sent server is new
			if ( myList.getClientDeltaSyncedWithServer() != clientDelta )
			{
			    // Raising the confirmed delta to the server's value marks everything sent up to it
			    // as accepted; fields written below get the same number, which is not above the
			    // confirmed value, so they are not sent back.
			    myListUpdateValues.put("ML_CLIENT_DELTA_SYNC_SERVER",
				    clientDelta);
			}
		    }

		    // if my list server delta exists
		    if ( GeneralUtility.isValid(myListDto.getServerDeltaAfterSync()) )
		    {
			// if my list server delta is new
			long serverDelta = Long
				.parseLong(myListDto.getServerDeltaAfterSync());
			if ( myList.getServerDeltaAlreadySyncedWithClient() != serverDelta )
			{
			    // Stored so the next request can report it as clientsServerDeltaBeforeSync.
			    myListUpdateValues.put("ML_SERVER_DELTA",
				    serverDelta);
			}
		    }

		    boolean shouldIUpdateMaxDelta = false;

		    // check for list title update
		    if ( GeneralUtility.isValid(myListDto.getTitleLmd()) )
		    {
			long titleLmd = Long.parseLong(myListDto.getTitleLmd());
			// Last writer wins by time: the server title replaces the local one only when its LMD
			// is strictly later; e.g. local 500 and server 500 keep the local title.
			if ( myList.getTitleLmd() < titleLmd )
			{
			    shouldIUpdateMaxDelta = true;
			    myListUpdateValues
				    .put("O_TITLE", myListDto.getTitle());
			    myListUpdateValues.put("O_TITLE_DELTA", clientDelta);
			    myListUpdateValues.put("O_TITLE_LMD", titleLmd);
			}
		    }
		    
		    // check for status update
		    if ( GeneralUtility.isValid(myListDto.getStatusLmd()) )
		    {
			long statusLmd = Long.parseLong(myListDto.getStatusLmd());
			// Same time rule for the status; a newer server status of 2 soft-deletes the list
			// here.
			if ( myList.getStatusLmd() < statusLmd )
			{
			    shouldIUpdateMaxDelta = true;
			    myListUpdateValues
				    .put("O_STATUS", Integer
					    .parseInt(myListDto.getStatus()));
			    myListUpdateValues.put("O_STATUS_DELTA", clientDelta);
			    myListUpdateValues.put("O_STATUS_LMD",
				    statusLmd);
			}
		    }
		    
		    // if title or status changed and max delta is behind
		    // then update max delta
		    if( shouldIUpdateMaxDelta && myList.getMaxDelta() < clientDelta )
		    {
			// ML_MAX_DELTA is only raised, never lowered, so a local edit already stamped higher
			// still gets sent.
			myListUpdateValues
			    .put("ML_MAX_DELTA", clientDelta);
		    }

		    // An empty set of values skips the update call.
		    if(myListUpdateValues.size() >0)
		    {
			// update data
			db.update("emkf_my_lists", myListUpdateValues,
    			    "ML_ID = ?", new String[] { String.valueOf(returnedListsLinkId) });   
		    }
		    
		}
		else
		{
		    // A list new to this device: latest, sent and confirmed counters all start at 1, so
		    // nothing of it counts as pending on the next request.
		    ContentValues newMyList = new ContentValues();

		    // add my list id
		    newMyList.put("ML_ID", returnedListsLinkId);
		    newMyList.put("ML_CURR_LATEST_CLIENT_DELTA",
			    clientDelta);
		    newMyList.put("ML_CLIENT_DELTA_SENT_SERVER",
			    clientDelta);
		    newMyList.put("ML_CLIENT_DELTA_SYNC_SERVER",
			    clientDelta);
		    
		    // if my list server delta exists
		    if ( GeneralUtility.isValid(myListDto.getServerDeltaAfterSync()) )
		    {
			// set my list server delta
			newMyList.put(
				"ML_SERVER_DELTA",
				Long.parseLong(myListDto.getServerDeltaAfterSync()));
		    }

		    // Title and status are copied only when the reply carries their times.
		    newMyList.put("ML_MAX_DELTA", clientDelta);
		    if (GeneralUtility.isValid(myListDto.getTitleLmd()) )
		    {
			newMyList.put("O_TITLE", myListDto.getTitle() );
			newMyList.put("O_TITLE_DELTA", clientDelta);
			newMyList.put("O_TITLE_LMD", Long
				.parseLong(myListDto.getTitleLmd()));
		    }

		    if (GeneralUtility.isValid(myListDto.getStatusLmd()) )
		    {
			newMyList
				.put("O_STATUS", Integer.parseInt(myListDto
					.getStatus()));
			newMyList.put("O_STATUS_DELTA", clientDelta);
			newMyList.put("O_STATUS_LMD", Long
				.parseLong(myListDto.getStatusLmd()));
		    }

		    // default order and permission
		    newMyList.put("ML_ORDER", 1);
		    newMyList.put("ML_PERMIT", 1);

		    // The list becomes visible at order 1 until a share row for the current user below
		    // sets its ML_ORDER.
		    db.insert("emkf_my_lists", null, newMyList);
		}


		// ********** CATEGORY LISTS **********

		List<CategoryDto> categories = myListDto.getCategories();
		if (categories != null)
		{
		    
		    // Each category is merged field by field, keyed by C_ID.
		    for(CategoryDto category: categories )
		    {
			
			String returnedCategoryListsLinkId = category
			.getCategoryGuid();
			Category categoryList = 
			getCategory(returnedCategoryListsLinkId);
			
			// if local cate list exists
			if ( categoryList != null)
			{
			    ContentValues updateCategoryList = new ContentValues();

			    // check for my list id update
			    if ( GeneralUtility.isValid(category.getListGuidLmd()) )
			    {
				long listGuidLmd = Long
				.parseLong(category.getListGuidLmd());
				if ( categoryList.getMyListsLinkIdLmd() < listGuidLmd )
				{
				    // The category is moved to the list being merged; the DTO only says when that
				    // happened.
				    updateCategoryList.put(
					    "ML_ID", returnedListsLinkId);
				    updateCategoryList
					    .put(
						    "ML_ID_DELTA",
						    clientDelta);
				    updateCategoryList.put(
					    "ML_ID_LMD",
					    listGuidLmd);
				}
			    }

			    // check for category title update
			    if ( GeneralUtility.isValid(category.getTitleLmd()) )
			    {
				long titleLmd = Long
				.parseLong(category.getTitleLmd());
				// The server title wins only with a strictly later LMD, as for the list title.
				if ( categoryList.getTitleLmd() < titleLmd )
				{
				    updateCategoryList.put("O_TITLE",
					    category.getTitle());
				    updateCategoryList
					    .put(
						    "O_TITLE_DELTA",
						    clientDelta);
				    updateCategoryList.put(
					    "O_TITLE_LMD", titleLmd);
				}
			    }

			    // check for category status update
			    if ( GeneralUtility.isValid(category.getStatusLmd()) )
			    {
				long statusLmd = Long
				.parseLong(category.getStatusLmd());
				if ( categoryList.getStatusLmd() < statusLmd )
				{
				    updateCategoryList
					    .put(
						    "O_STATUS",
						    Integer.parseInt(category.getStatus()));
				    updateCategoryList.put(
					    "O_STATUS_DELTA", clientDelta);
				    updateCategoryList.put(
					    "O_STATUS_LMD", statusLmd);
				}
			    }

			    // check for category order update
			    if ( GeneralUtility.isValid(category.getSortOrderLmd()) )
			    {
				long orderLmd = Long
				.parseLong(category.getSortOrderLmd());
				if ( categoryList.getOrderLmd() < orderLmd )
				{
				    updateCategoryList.put("C_ORDER",
					    Integer.parseInt(category.getSortOrder()));
				    updateCategoryList
					    .put(
						    "C_ORDER_DELTA",
						    clientDelta);
				    updateCategoryList.put(
					    "C_ORDER_LMD", orderLmd);
				}
			    }
			    
			    // if anything changed and max delta is behind
			    // then update max delta
			    if( updateCategoryList.size() > 0 && categoryList.getMaxDelta() < clientDelta )
			    {
				// Evaluated after all field checks, so C_MAX_DELTA rises only when at least one
				// field was taken from the server.
				updateCategoryList
				.put(
					"C_MAX_DELTA", clientDelta);
			    }

			    if(updateCategoryList.size() >0)
			    {
				// update data
				db.update("emkf_category", updateCategoryList,
					"C_ID = ?",
					new String[] { String.valueOf(returnedCategoryListsLinkId) });
			    }
			    
			}
			else
			{
			    // New category: C_ID always; list, title, status and order only when the reply
			    // carries their times. CREATED_BY is set because that column is NOT NULL.
			    ContentValues newCategory = new ContentValues();

			    // add category list id
			    newCategory.put("C_ID",
				    returnedCategoryListsLinkId);
			    // set my list id
			    if ( GeneralUtility.isValid(category.getListGuidLmd()) )
			    {
				newCategory.put("ML_ID",
					returnedListsLinkId);
				newCategory.put(
					"ML_ID_DELTA",
					clientDelta);
				newCategory.put("ML_ID_LMD",
					Long.parseLong(category.getListGuidLmd()));
			    }

			    newCategory.put("C_MAX_DELTA", clientDelta);
			    if ( GeneralUtility.isValid(category.getTitleLmd()) )
			    {
				newCategory.put("O_TITLE",
					category.getTitle());
				newCategory.put("O_TITLE_DELTA",
					clientDelta);
				newCategory.put("O_TITLE_LMD", Long
					.parseLong(category.getTitleLmd()));
			    }

			    if ( GeneralUtility.isValid(category.getStatusLmd()) )
			    {
				newCategory.put("O_STATUS", Integer
					.parseInt(category.getStatus()));
				newCategory.put("O_STATUS_DELTA",
					clientDelta);
				newCategory.put("O_STATUS_LMD", Long
					.parseLong(category.getStatusLmd()));
			    }
			    if (GeneralUtility.isValid(category.getSortOrderLmd()))
			    {
				newCategory.put("C_ORDER", Integer
					.parseInt(category.getSortOrder()));
				newCategory.put("C_ORDER_DELTA", clientDelta);
				newCategory.put("C_ORDER_LMD",
					category.getSortOrderLmd());
			    }
			    newCategory.put("CREATED_BY", "_guest");
			    // insert data  
			    db.insert("emkf_category", null,
				    newCategory);
			    
			}
		    }
		    
		}

		// ********** ITEM LISTS **********

		List<ItemDto> items = myListDto.getItems();
		if (items != null)
		{
		    
		    // Items merge like categories, keyed by I_ID.
		    for(ItemDto item : items)
		    {

			String returnedItemListsLinkId = item
			.getItemGuid();
			ItemList itemList = 
			getItem(returnedItemListsLinkId);
			
			// if local item list exists
			if ( itemList != null)
			{
			    
			    ContentValues updateItemList = new ContentValues();
			    
			    // check for category list id update
			    if (GeneralUtility.isValid(item.getCategoryGuidLmd()) )
			    {
				long catGuidLmd = Long.parseLong(item
					.getCategoryGuidLmd());
				if ( itemList.getCategoryLinkIdLmd() < catGuidLmd )
				{
				    // The category id comes from the DTO, unlike the list id, which is the list
				    // being merged.
				    updateItemList.put("C_ID", item
					    .getCategoryGuid());
				    updateItemList.put("C_ID_DELTA",
					    clientDelta);
				    updateItemList
					    .put("C_ID_LMD", catGuidLmd);
				}
			    }

			    // check for my list id update
			    if ( GeneralUtility.isValid(item.getListGuidLmd()) )
			    {
				long listGuidLmd = Long.parseLong(item
					.getListGuidLmd());
				if ( itemList.getMyListsLinkIdLmd() < listGuidLmd )
				{
				    updateItemList.put("ML_ID", returnedListsLinkId);
				    updateItemList.put("ML_ID_DELTA",
					    clientDelta);
				    updateItemList.put("ML_ID_LMD",
					    listGuidLmd);
				}
			    }

			    // check for item title update
			    if ( GeneralUtility.isValid(item.getTitleLmd()) )
			    {
				long titleLmd = Long.parseLong(item.getTitleLmd());
				if ( itemList.getTitleLmd() < titleLmd )
				{
				    updateItemList.put("O_TITLE", item
					    .getTitle());
				    updateItemList.put("O_TITLE_DELTA",
					    clientDelta);
				    updateItemList.put("O_TITLE_LMD",
					    titleLmd);
				}
			    }

			    // check for item order update
			    if ( GeneralUtility.isValid(item.getSortOrderLmd()) )
			    {
				long orderLmd = Long
				.parseLong(item.getSortOrderLmd());
				if ( itemList.getOrderLmd() < orderLmd )
				{
				    updateItemList.put("I_ORDER", Integer
					    .parseInt(item.getSortOrder()));
				    updateItemList.put("I_ORDER_DELTA",
					    clientDelta);
				    updateItemList.put("I_ORDER_LMD",
					    orderLmd);
				}
			    }

			    // check for item notes update
			    if ( GeneralUtility.isValid(item.getNotesLmd()) )
			    {
				long notesLmd = Long.parseLong(item.getNotesLmd());
				if ( itemList.getNotesLmd() < notesLmd )
				{
				    updateItemList.put("I_NOTES", item
					    .getNotes());
				    updateItemList.put("I_NOTES_DELTA",
					    clientDelta);
				    updateItemList.put("I_NOTES_LMD",
					    notesLmd);
				}
			    }

			    // check for item state update
			    if ( GeneralUtility.isValid(item.getStateLmd()) )
			    {
				long stateLmd = Long.parseLong(item.getStateLmd());
				// STATE follows the same time rule, so a check mark made later on another device
				// replaces the local one.
				if ( itemList.getStateLmd() < stateLmd )
				{
				    updateItemList.put("STATE", Integer
					    .parseInt(item.getState()));
				    updateItemList.put("STATE_DELTA",
					    clientDelta);
				    updateItemList.put("STATE_LMD",
					    stateLmd);
				}
			    }

			    // check for item quantity update
			    if ( GeneralUtility.isValid(item.getQuantityLmd()) )
			    {
				long quantityLmd = Long.parseLong(item
					.getQuantityLmd());
				if ( itemList.getQuantityLmd() < quantityLmd )
				{
				    // Quantity and measurement amount arrive as strings and are parsed as floats.
				    updateItemList
					    .put("I_QTY", Float
						    .parseFloat(item.getQuantity()));
				    updateItemList.put(
					    "I_QTY_DELTA", clientDelta);
				    updateItemList
					    .put("I_QTY_LMD",
						    quantityLmd);
				}
			    }

			    // check for item measurement amount update
			    if ( GeneralUtility.isValid(item
					    .getMeasurementAmountLmd()) )
			    {
				long measurementAmountLmd = Long
				.parseLong(item.getMeasurementAmountLmd());
				if ( itemList
				    .getMeasurementAmountLmd() < measurementAmountLmd )
				{
				    updateItemList
					    .put("I_MSR_A", Float
						    .parseFloat(item.getMeasurementAmount()));
				    updateItemList.put(
					    "I_MSR_A_DELTA", clientDelta);
				    updateItemList
					    .put("I_MSR_A_LMD",
						    measurementAmountLmd);
				}
			    }

			    // check for item measurement unit update
			    if ( GeneralUtility.isValid(item
					    .getMeasurementUnitLmd()) )
			    {
				long measurementUnitLmd = Long
				.parseLong(item.getMeasurementUnitLmd());
				if ( itemList
				    .getMeasurementUnitLmd() < measurementUnitLmd )
				{
				    updateItemList.put("I_MSR_U", item
					    .getMeasurementUnit());
				    updateItemList.put(
					    "I_MSR_U_DELTA", clientDelta);
				    updateItemList.put(
					    "I_MSR_U_LMD",
					    measurementUnitLmd);
				}
			    }

			    // check for item status update
			    if ( GeneralUtility.isValid(item.getStatusLmd()) )
			    {
				long statusLmd = Long.parseLong(item.getStatusLmd());
				if ( itemList.getStatusLmd() < statusLmd )
				{
				    updateItemList.put("I_STATUS", Integer
					    .parseInt(item.getStatus()));
				    updateItemList.put("I_STATUS_DELTA",
					    clientDelta);
				    updateItemList.put("I_STATUS_LMD",
					    statusLmd);
				}
			    }

			    // if anything changed and max delta is behind
			    // then update max delta
			    if( updateItemList.size() > 0 && itemList.getMaxDelta() < clientDelta )
			    {
				// Same rule as for categories: raised only when a field changed and only upward.
				updateItemList
				.put("I_MAX_DELTA",clientDelta);
			    }
			    
			    if(updateItemList.size() >0)
			    {
				// update data
				db.update("emkf_list",updateItemList,
					"I_ID = ?", new String[] { String.valueOf(returnedItemListsLinkId) });
			    }
			    
			}
			else
			{
			    // New item: I_ID always, the rest only when timed in the reply; I_QTY and I_MSR_A
			    // fall back to the column default when absent.
			    ContentValues newItemList = new ContentValues();

			    // add item list guid
			    newItemList.put("I_ID", item
				    .getItemGuid());

			    // set category list id
			    if ( GeneralUtility.isValid(item.getCategoryGuidLmd()) )
			    {
				newItemList.put("C_ID", item
					.getCategoryGuid());
				newItemList.put("C_ID_DELTA",
					clientDelta);
				newItemList
				.put("C_ID_LMD", Long.parseLong(item
						.getCategoryGuidLmd()));
			    }

			    newItemList.put("I_MAX_DELTA", clientDelta);

			    // set my list id
			    if (GeneralUtility.isValid(item.getListGuidLmd()) )
			    {
				newItemList.put("ML_ID", returnedListsLinkId);
				newItemList.put("ML_ID_DELTA",
					clientDelta);
				newItemList.put("ML_ID_LMD", Long
					.parseLong(item.getListGuidLmd()));
			    }
			    
			    if (GeneralUtility.isValid(item.getTitleLmd()) )
			    {
				newItemList.put("O_TITLE", item
					.getTitle());
				newItemList.put("O_TITLE_DELTA",
					clientDelta);
				newItemList.put("O_TITLE_LMD", Long
					.parseLong(item.getTitleLmd()));
			    }
			    if (GeneralUtility.isValid(item.getSortOrderLmd()))
			    {
				newItemList.put("I_ORDER", Integer
					.parseInt(item.getSortOrder()));
				newItemList.put("I_ORDER_DELTA",
					clientDelta);
				newItemList.put("I_ORDER_LMD",
					Long.parseLong(item.getSortOrderLmd()));
			    }
			    
			    if (GeneralUtility.isValid(item.getNotesLmd()) )
			    {
				newItemList.put("I_NOTES", item
					.getNotes());
				newItemList.put("I_NOTES_DELTA",
					clientDelta);
				newItemList.put("I_NOTES_LMD", Long
					.parseLong(item.getNotesLmd()));
			    }
			    if (GeneralUtility.isValid(item.getStateLmd()) )
			    {
				newItemList.put("STATE", Integer
					.parseInt(item.getState()));
				newItemList.put("STATE_DELTA", clientDelta);
				newItemList.put("STATE_LMD", Long
					.parseLong(item.getStateLmd()));
			    }
			    if ( GeneralUtility.isValid(item.getQuantityLmd()) )
			    {
				newItemList.put("I_QTY", Float
					.parseFloat(item.getQuantity()));
				newItemList.put("I_QTY_DELTA", clientDelta);
				newItemList.put("I_QTY_LMD", Long
					.parseLong(item.getQuantityLmd()));
			    }
			    if ( GeneralUtility.isValid(item
				    .getMeasurementAmountLmd()) )
			    {
				newItemList.put("I_MSR_A", Float
					.parseFloat(item.getMeasurementAmount()));
				newItemList.put("I_MSR_A_DELTA", clientDelta);
				newItemList.put("I_MSR_A_LMD", Long
					.parseLong(item.getMeasurementAmountLmd()));
			    }
			    if ( GeneralUtility.isValid(item.getMeasurementUnitLmd()) )
			    {
				newItemList.put("I_MSR_U", item
					.getMeasurementUnit());
				newItemList.put("I_MSR_U_DELTA", clientDelta);
				newItemList.put("I_MSR_U_LMD", Long
					.parseLong(item.getMeasurementUnitLmd()));
			    }
			    if ( GeneralUtility.isValid(item.getStatusLmd()) )
			    {
				newItemList.put("I_STATUS", Integer
					.parseInt(item.getStatus()));
				newItemList.put("I_STATUS_DELTA",
					clientDelta);
				newItemList.put("I_STATUS_LMD", Long
					.parseLong(item.getStatusLmd()));
			    }
			    newItemList.put("CREATED_BY", "_guest");

			    db.insert("emkf_list", null,
				    newItemList);
			}
		    }
		       
		}

		// ********** USERLISTS **********

		List<UserListDto> userMyLists = myListDto.getUserLists();
		if (userMyLists != null)
		{
		    // Share rows are merged last, since one of them may purge the whole list.
		    for(UserListDto usermylist : userMyLists )
		    {
			
			String returnedUserListEmailId = usermylist.getEmailId();

			UserList userList = getUserList(returnedUserListEmailId,
				returnedListsLinkId);
			
			// Read once per share row to compare emails with the current account.
			String activeAccountEmailId = getUsername();
			int userListStatus = 1;
			// A share without a status in the reply counts as active (1).
			if ( GeneralUtility.isValid(usermylist.getStatus()) )
			{
			    userListStatus = Integer.parseInt(usermylist
				    .getStatus());
			}
			// the active account lost access to this list: drop it locally
			if ( userListStatus == 2 &&
				returnedUserListEmailId.equals(activeAccountEmailId) )
			{
			    // Hard-deletes the list, its categories, items and shares inside this transaction;
			    // rows of this list written above are removed with them.
			    purgeMyListsWithoutTransaction(returnedListsLinkId);
			}
			else if ( userList != null) // if local user list exists
			{
			    
			    ContentValues updateUserList = new ContentValues();

			    
			    // check for order update
			    if ( GeneralUtility.isValid(usermylist.getSortOrderLmd()) )
			    {
				long orderLmd = Long.parseLong(usermylist
					.getSortOrderLmd());
				if ( userList.getOrderLmd() < orderLmd )
				{
				    updateUserList
					    .put("UL_ORDER",
						    Integer.parseInt(usermylist
							    .getSortOrder()));
				    updateUserList.put(
					    "UL_ORDER_DELTA", clientDelta);
				    updateUserList
					    .put("UL_ORDER_LMD",
						    orderLmd);

				    // if active account, then update user's personal sort order
				    if ( returnedUserListEmailId.equals(activeAccountEmailId) )
				    {
					ContentValues sortValues = new ContentValues();
					sortValues.put("ML_ORDER",
						Integer.parseInt(usermylist.getSortOrder()));
					db.update("emkf_my_lists",
						sortValues, "ML_ID = ?",
						new String[] { String.valueOf(returnedListsLinkId) });
				    }
				}
			    }

			    // check for owner status update
			    if ( GeneralUtility.isValid(usermylist.getOwnerStatusLmd()) )
			    {
				long ownerStatusLmd = Long.parseLong(usermylist
					.getOwnerStatusLmd());
				if ( userList.getOwnerStatusLmd() < ownerStatusLmd )
				{
				    updateUserList.put(
					    "UL_O_STATUS", Integer
						    .parseInt(usermylist
							    .getOwnerStatus()));
				    updateUserList.put(
					    "UL_O_STATUS_DELTA",
					    clientDelta);
				    updateUserList.put(
					    "UL_O_STATUS_LMD",
					    ownerStatusLmd);
				}
			    }

			    // check for status update
			    if ( GeneralUtility.isValid(usermylist.getStatusLmd()) )
			    {
				long statusLmd = Long.parseLong(usermylist
					.getStatusLmd());
				if ( userList.getStatusLmd() < statusLmd )
				{
				    int status = Integer.parseInt(usermylist.getStatus());
				    // The new status also drives the list's visibility for the current account
				    // below.
				    updateUserList.put("UL_STATUS", status);
				    updateUserList.put(
					    "UL_STATUS_DELTA",clientDelta);
				    updateUserList.put(
					    "UL_STATUS_LMD",statusLmd);

				    // if active account, then update permissions for list
				    if ( returnedUserListEmailId.equals(activeAccountEmailId) )
				    {
					ContentValues permitValues = new ContentValues();
					// Only statuses 1 and 2 map to a permission value, copied one to one into
					// ML_PERMIT; any other status leaves ML_PERMIT as it is.
					if(status == 1)
					{
					    permitValues.put("ML_PERMIT", 1);
					}
					else if(status == 2)
					{
					    permitValues.put("ML_PERMIT", 2);
					}
					if ( permitValues.size() > 0 )
					{
					    db.update("emkf_my_lists",
						    permitValues, "ML_ID = ?",
						    new String[] { String.valueOf(returnedListsLinkId) });
					}
				    }

				}
			    }

			    // check for app id update
			    if ( GeneralUtility.isValid(usermylist.getAppIdLmd()) )
			    {
				long appIdLmd = Long.parseLong(usermylist
					.getAppIdLmd());
				if ( userList.getAppIdLmd() < appIdLmd )
				{
				    updateUserList
					    .put("UL_APP_ID", Integer
						    .parseInt(usermylist
							    .getAppId()));
				    updateUserList.put(
					    "UL_APP_ID_DELTA", clientDelta);
				    updateUserList
					    .put("UL_APP_ID_LMD",
						    appIdLmd);
				}
			    }

			    // if anything changed and max delta is behind
			    // then update max delta
			    if( updateUserList.size() > 0 && userList.getMaxDelta() < clientDelta )
			    {
				// Same rule as for items: raised only when a field changed and only upward.
				updateUserList
				.put("UL_MAX_DELTA",clientDelta);
			    }
			    
			    if(updateUserList.size() >0)
			    {
				// update data
				db.update("emkf_user_list", updateUserList,
					"ML_ID = ? and UL_EMAIL_ID = ?",
					new String[] { String.valueOf(returnedListsLinkId), String.valueOf(returnedUserListEmailId) });
			    }
			    
			}
			else
			{
			    // New share row: email and list always, the rest when timed; a reply without
			    // status leaves UL_STATUS NULL.
			    ContentValues newUserList = new ContentValues();

			    // add email id
			    newUserList.put("UL_EMAIL_ID",
				    returnedUserListEmailId);

			    // base data about user lists
			    newUserList.put("ML_ID",
				    returnedListsLinkId);
			    newUserList.put("UL_MAX_DELTA",clientDelta);
			    if(GeneralUtility.isValid(usermylist.getSortOrderLmd()))
			    {
				newUserList.put("UL_ORDER", Integer
					.parseInt(usermylist.getSortOrder()));
				newUserList.put("UL_ORDER_DELTA",clientDelta);
				newUserList.put("UL_ORDER_LMD", Long
					.parseLong(usermylist.getSortOrderLmd()));

				// if active account, then update user's personal sort order
				if ( returnedUserListEmailId.equals(activeAccountEmailId) )
				{
				    // Sets the list's ML_ORDER from the current user's order, as for existing
				    // rows.
				    ContentValues sortValues = new ContentValues();
				    sortValues.put("ML_ORDER",Integer.parseInt(usermylist.getSortOrder()));
				    db.update("emkf_my_lists",sortValues, "ML_ID = ?", new String[] { String.valueOf(returnedListsLinkId) });
				}
			    }
			    if ( GeneralUtility.isValid(usermylist.getOwnerStatusLmd()) )
			    {
				newUserList.put("UL_O_STATUS",
					Integer.parseInt(usermylist.getOwnerStatus()));
				newUserList.put(
					"UL_O_STATUS_DELTA",clientDelta);
				newUserList.put("UL_O_STATUS_LMD",
					Long.parseLong(usermylist.getOwnerStatusLmd()));
			    }
			    if ( GeneralUtility.isValid(usermylist.getStatusLmd()) )
			    {
				int status = Integer.parseInt(usermylist.getStatus());
				newUserList.put("UL_STATUS", status);
				newUserList.put(
					"UL_STATUS_DELTA",clientDelta);
				newUserList.put("UL_STATUS_LMD",
					Long.parseLong(usermylist.getStatusLmd()));
				
				// if active account, then update permissions for list
				if ( returnedUserListEmailId.equals(activeAccountEmailId) )
				{
				    ContentValues permitValues = new ContentValues();
				    if(status == 1)
				    {
					permitValues.put("ML_PERMIT", 1);
				    }
				    else if(status == 2)
				    {
					permitValues.put("ML_PERMIT", 2);
				    }
				    if ( permitValues.size() > 0 )
				    {
					db.update("emkf_my_lists",
						permitValues, "ML_ID = ?",
						new String[] { String.valueOf(returnedListsLinkId) });
				    }
				}
			    }
			    if ( GeneralUtility.isValid(usermylist.getAppIdLmd()) )
			    {
				newUserList.put("UL_APP_ID",
					Integer.parseInt(usermylist.getAppId()));
				newUserList.put(
					"UL_APP_ID_DELTA",clientDelta);
				newUserList.put("UL_APP_ID_LMD",
					Long.parseLong(usermylist.getAppIdLmd()));
			    }
			    
			    // insert data
			    db.insert("emkf_user_list", null,
				    newUserList);
			}
		    }
		    
		}
		// Reached only when every step succeeded; category, item and share writes commit together
		// with the list row.
		db.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
		Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e );
		throw e;
	    }
	    finally
	    {
		db.endTransaction();
	    }
	}
    }

	// merges two sync states: 52 takes precedence, then 51 (unless the
	// current one is 52); 58 always wins as the current one
	private static int getConsolidatedSyncStatus(int previousSyncStatus,
			int currentSyncStatus) {
		// Examples: (55, 57) gives 57; (52, 57) keeps 52; (51, 57) keeps 51; (51, 52) gives 52;
		// any previous status with 58 gives 58; equal statuses pass through.
		if (previousSyncStatus != currentSyncStatus && currentSyncStatus != 58) {
			if (previousSyncStatus == 52) {
				currentSyncStatus = previousSyncStatus;
			} else if (previousSyncStatus == 51 && currentSyncStatus != 52) {
				currentSyncStatus = previousSyncStatus;
			}
		}
		return currentSyncStatus;
	}

	/**
	 * Reads the server address stored under key slu; null when the row is missing or duplicated.
	 * The next methods differ only in key: scu, sfu, scp, ssu and tsu.
	 */
	public String getCloudServerLoginUrl() {

		Cursor csr = null;

		try {

			csr = db.query(false, "emkf_settings", null,
					"SE_KEY = 'slu'", null, null, null, null,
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

	/**
	 * Same lookup with key scu.
	 */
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

	/**
	 * Same lookup with key sfu.
	 */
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

	/**
	 * Same lookup with key scp.
	 */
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

	/**
	 * Same lookup with key ssu.
	 */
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

	/**
	 * Same lookup with key tsu.
	 */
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

	/**
	 * Highest I_ORDER in the category, deleted items included, or 0 when empty; a new item gets
	 * one more.
	 */
	private int getMaxListItemOrder(String categoryLinkId) {
		Cursor csr = null;

		try {
			csr = db.query(false, "emkf_list", null,
					"C_ID = ?", new String[] { String.valueOf(categoryLinkId) },
					null, null, "I_ORDER DESC ", "1");
			if (csr == null || csr.getCount() < 1) {
				return 0;
			} else {
				if (csr.getCount() > 0) {
					csr.moveToFirst();
				}

				return csr.getInt(csr.getColumnIndex("I_ORDER"));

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

	/**
	 * Adds a category at the end of a list in its own transaction and returns its new C_ID, or
	 * null on failure.
	 */
	public String addNewCategory(String myListsLinkId, String categoryTitle) {
		db.beginTransaction();

		String result = null;
		try {

			// Example: latest 5 stamps the new category with 6 and stores 6.
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			result = addNewCategoryWithExceptionWithoutTransaction(
					myListsLinkId, categoryTitle, delta);

			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId,
					delta);

			db.setTransactionSuccessful();

			return result;

		} catch (Exception ex) {

			Log.e("uc_cat_update", "Unable to add new category ", ex);
		} finally {

			db.endTransaction();

		}
		return null;
	}

	/**
	 * Adds an item with no notes or unit and with unset quantity and amount, at the end of its
	 * category, under one new list delta.
	 */
	public void addNewItem(String itemTitle, String categoryLinkId,
			String myListsLinkId) {

		db.beginTransaction();

		try {
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			// sentinel for unset quantity and measurement amount
			addNewItemWithExceptionWithoutTransaction(itemTitle, categoryLinkId,
					myListsLinkId, null, GeneralUtility.UNSET_FLOAT,
					GeneralUtility.UNSET_FLOAT, null, delta);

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

	/**
	 * Shares a list with an email: an existing row for the pair is set active again, otherwise a
	 * new row is inserted; either way the list's counter advances.
	 */
	public void addNewUserList(String emailId, String myListsLinkId) {

		db.beginTransaction();
		try {
			long delta = getCurrentLatestClientDelta(myListsLinkId) + 1;

			UserList ulist = getUserList(emailId, myListsLinkId);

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

	/**
	 * Inserts an item at the end of the category, then moves it up until it sits directly after
	 * the anchor item; returns the new _id or null. The insert and every swap use one delta.
	 */
	public Long addNewItemAfterThis(Long afterThisItemId, String itemTitle,
			String categoryLinkId, String myListsLinkId, String notes,
			float quantity, float measurementSystemAmount,
			String measurementSystemUnit) {

		db.beginTransaction();
		Long newItemId = null;

		try {

			ItemList beforeItem = getItem(afterThisItemId);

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

			// Example: items at 1 to 5 with the anchor at 2 put the new item at 6 and find 3 here;
			// moving up returns 5, 4, then 3 and stops. If the anchor is last, this finds the new
			// item itself and no move happens.
			int nextItemListOrder = nextItemList.getOrder();

			// keep moving the new item up till it takes the place of the
			// item that follows the anchor item

			for (; afterItemOrder != nextItemListOrder; afterItemOrder = moveUpItemListWithoutTransaction(
					afterItem.getId(), delta)) {
				// moveUp returns -1 when it cannot swap, which ends the loop instead of repeating
				// it.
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
		return null;

	}

	/**
	 * Inserts an item at the end of the category and moves it up until it holds the anchor's old
	 * order, pushing the anchor down one. Example: anchor at 2 of five items; the new item goes 6,
	 * 5, 4, 3, 2 and the anchor ends at 3.
	 */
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
		return null;

	}

	/**
	 * Adds an item with all fields in its own transaction; returns the new _id or -1.
	 */
	public long addNewItem(String itemTitle, String categoryLinkId,
			String myListsLinkId, String notes, float quantity,
			float measurementSystemAmount, String measurementSystemUnit) {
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
		return -1;

	}

	/**
	 * Inserts an active category at the end of the list with every field stamped by delta and one
	 * shared time, and returns the generated C_ID. It writes no counter and opens no transaction.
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

		// CREATED_BY is NOT NULL in the schema.
		cv.put("CREATED_BY", "_guest");

		db.insert("emkf_category", null, cv);

		return result;

	}

	/**
	 * Inserts an active share row whose owner flag UL_O_STATUS is 2, so amIListOwner is false for
	 * that email, whereas addNewListWithoutTransaction gives the creator 1.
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

	/**
	 * Revives a share row: only status, its stamps and UL_MAX_DELTA change, while order and owner
	 * flag stay as they were.
	 */
	public void resurrectUserListWithExceptionWithoutTransaction(
			String emailId, String myListsLinkId, long delta) {

		long lmd = GeneralUtility.getCurrentTime();

		ContentValues cv = new ContentValues();

		cv.put("UL_MAX_DELTA", delta);

		cv.put("UL_STATUS", 1);
		cv.put("UL_STATUS_DELTA", delta);
		cv.put("UL_STATUS_LMD", lmd);

		db.update("emkf_user_list", cv, "ML_ID = ? and UL_EMAIL_ID = ?",
				new String[] { String.valueOf(myListsLinkId),
						String.valueOf(emailId) });

	}

	/**
	 * Inserts an active, unchecked item at the end of its category with every field stamped by
	 * delta and one shared time, and returns db.insert's row id (-1 on failure). Writes no counter
	 * and opens no transaction.
	 */
	public long addNewItemWithExceptionWithoutTransaction(String itemTitle,
			String categoryLinkId, String myListsLinkId, String notes,
			float quantity, float measurementSystemAmount,
			String measurementSystemUnit, long delta) {

		// Example: items at orders 1 to 3 give 3 here, so the new item gets 4.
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

		// New items start unchecked, which is why pastes and duplicates drop the checked state.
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

		return db.insert("emkf_list", null, cv);

	}

	/**
	 * Title of the list with this link id, any status; null when missing or duplicated.
	 */
	public String getListName(String myListsLinkId) {

		Cursor csr = null;
		try {

			csr = db.query(false, "emkf_my_lists", null,
					"ML_ID = ?", new String[] { String.valueOf(myListsLinkId) },
					null, null, null, null);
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
					"O_TITLE = ? COLLATE NOCASE and O_STATUS = 1 and ML_PERMIT = 1",
					new String[] { String.valueOf(listName) }, null, null, null, null);
			// Only active, permitted lists are matched, and titles match ignoring case, as in
			// isListNameExists. Two such lists with the same title give null rather than picking
			// one.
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

	/**
	 * Builds the plain-text form of a list: its title and a blank line, then each active category
	 * title followed by its items as "[x]" or "[ ]" lines, optional quantity/measurement and notes
	 * lines, and a blank line after each category that has items.
	 */
	public String getAllCategoriesAndItemsForSharing(final Context ctx, final String myListsLinkId, final String title)
	{
		Cursor categoryCursor = null;
		Cursor itemCursor = null;

		String result = null;
		StringBuilder strb = new StringBuilder();
		strb.append(title);
		strb.append("\n");
		strb.append("\n");

		try
		{
			// Categories and items follow the user's saved sort orders; override 3 keeps checked
			// items.
			categoryCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if ( categoryCursor != null && categoryCursor.getCount() > 0 )
			{
				categoryCursor.moveToFirst();
				while (!categoryCursor.isAfterLast())
				{
					String categoryTitle = categoryCursor.getString(categoryCursor
							.getColumnIndex("O_TITLE"));
					strb.append(categoryTitle);
					strb.append("\n");

					String categoryLinkId = categoryCursor.getString(categoryCursor
							.getColumnIndex("C_ID"));
					// The cursor advances before the items are read; title and C_ID are already
					// copied, so the loop still ends after the last category.
					categoryCursor.moveToNext();

					itemCursor = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
					if ( itemCursor != null && itemCursor.getCount() > 0 )
					{
						itemCursor.moveToFirst();
						while (!itemCursor.isAfterLast())
						{
							ItemList itemList = DBHelper
									.extractListItemFromCursor(itemCursor);

							strb.append("   ");
							if ( itemCursor.getInt(itemCursor.getColumnIndex("STATE")) == 1 )
							{
								strb.append("[x]");
							}
							else
							{
								strb.append("[ ]");
							}
							strb.append(" " + itemList.getTitle());
							strb.append("\n");

							boolean isQuantityMeasurementExist = false;
							// Example: quantity 2 with no amount appends seven spaces, "2.0", a
							// space, the quantity label, four spaces and then a newline.
							if ( GeneralUtility.isValid(itemList.getQuantity()) )
							{
								strb.append("       ");
								isQuantityMeasurementExist = true;
								strb.append(itemList.getQuantity());
								strb.append(" ");
								strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
								strb.append("    ");
							}
							// The amount may share the quantity line; the unit follows it only
							// when valid.
							if ( GeneralUtility.isValid(itemList.getMeasurementAmount()) )
							{
								if ( !isQuantityMeasurementExist )
								{
									strb.append("       ");
									isQuantityMeasurementExist = true;
								}

								strb.append(itemList.getMeasurementAmount());

								if ( GeneralUtility.isValid(itemList.getMeasurementUnit()) )
								{
									strb.append(" ");
									strb.append(itemList.getMeasurementUnit());
								}
							}
							
							if ( isQuantityMeasurementExist )
							{
								strb.append("\n");
							}

							if ( GeneralUtility.isValid(itemList.getNotes()) )
							{
								strb.append("       ");
								strb.append(itemList.getNotes());
								strb.append("\n");
							}

							itemCursor.moveToNext();
						}
						// Closed per category; the finally block covers a cursor still open after
						// an exception.
						itemCursor.close();
						strb.append("\n");
					}
					else if ( itemCursor != null )
					{
						itemCursor.close();
					}
				}
			}

		}
		catch (Exception e)
		{
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
		}
		finally
		{
			if ( categoryCursor != null )
			{
				if ( !categoryCursor.isClosed() )
				{
					categoryCursor.close();
				}
			}
			if ( itemCursor != null )
			{
				if ( !itemCursor.isClosed() )
				{
					itemCursor.close();
				}
			}
		}

		result = strb.toString();
		return result;
	}


	/**
	 * A stored personal password counts as set when it passes GeneralUtility.isValid.
	 */
	public boolean isPasswordSet()
	{
		String dbHashedPassword = getPersonalPassword();
		return GeneralUtility.isValid(dbHashedPassword);
	}

	/**
	 * Returns true and pushes the stored expiry 172800000 ms ahead once the current time reaches
	 * it; a missing or non-numeric value returns false. Example: stored 1000 and now 2000 give
	 * true and store 172802000.
	 */
	public boolean isAppBetaExpired()
	{
		String betaExpiration = getBetaValue();
		if ( GeneralUtility.isValid(betaExpiration) )
		{
			try
			{
				long expirationMilliseconds = Long.valueOf(betaExpiration);
				long currentMilliseconds = Calendar.getInstance().getTimeInMillis();

				if ( currentMilliseconds >= expirationMilliseconds )
				{
					long futureMilliseconds = currentMilliseconds + 172800000L;

					updateBetaValue(futureMilliseconds);

					return true;
				}
			}
			catch (Exception e)
			{
				// Just returns false
			}
		}
		return false;
	}
	
	/**
	 * True when no check has been recorded (-1) or the interval has passed. Example: last 1000 and
	 * interval 500 give false at 1400 and true at 1500.
	 */
	public boolean isItTimeToCheckTime()
	{
		boolean isItTime = true;
		long lastServerTimeCheck = getLastTimeCheck();
		
		if ( lastServerTimeCheck != -1 )
		{
			long currentTime = GeneralUtility.getCurrentTime();
			// A missing interval reads as -1, and any non-negative difference is not below it, so
			// the method then returns true.
			long timeCheckInterval = getTimeCheckInterval();
			
			if ( (currentTime - lastServerTimeCheck) < timeCheckInterval )
			{
				isItTime = false;
			}
		}
		
		return isItTime;
	}

	
	/**
	 * Text of the beta setting, null when missing, duplicated or without SE_VALUE.
	 */
	public String getBetaValue()
	{
		String betaValue = null;
		Cursor c = null;
		try
		{
			c = db.query(false, "emkf_settings", null,
					"SE_KEY = 'beta'", null, null, null, null, null);
			
			if ( c == null || c.getCount() > 1 || c.getCount() < 1 )
			{
				return betaValue;
			}

			if ( c.getCount() > 0 )
			{
				c.moveToFirst();
			}
			
			if ( c.getColumnIndex("SE_VALUE") == -1 )
			{
				return betaValue;
			}
			
			betaValue = c.getString(c.getColumnIndex("SE_VALUE"));
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for beta value", e);
		}
		finally
		{
			if ( c != null && !c.isClosed() )
			{
				c.close();
			}
		}
		return betaValue;
	}

	/**
	 * -1 means missing, unreadable, or the seeded value meaning no check has run.
	 */
	public long getLastTimeCheck()
	{
		Cursor c = null;
		try
		{
			c = db.query(false, "emkf_settings", null,
					"SE_KEY = 'l_ts'", null, null, null, null, null);
			
			if ( c == null || c.getCount() > 1 || c.getCount() < 1 )
			{
				return -1;
			}

			if ( c.getCount() > 0 )
			{
				c.moveToFirst();
			}
			
			if ( c.getColumnIndex("SE_VALUE") == -1 )
			{
				return -1;
			}
			
			return c.getLong(c.getColumnIndex("SE_VALUE"));
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for last time check value", e);
		}
		finally
		{
			if ( c != null && !c.isClosed() )
			{
				c.close();
			}
		}
		
		return -1;
	}
	
	/**
	 * Interval between server time checks, seeded 172800000; -1 when missing.
	 */
	public long getTimeCheckInterval()
	{
		Cursor c = null;
		try
		{
			c = db.query(false, "emkf_settings", null,
					"SE_KEY = 'ts_i'", null, null, null, null, null);
			
			if ( c == null || c.getCount() > 1 || c.getCount() < 1 )
			{
				return -1;
			}

			if ( c.getCount() > 0 )
			{
				c.moveToFirst();
			}
			
			if ( c.getColumnIndex("SE_VALUE") == -1 )
			{
				return -1;
			}
			
			return c.getLong(c.getColumnIndex("SE_VALUE"));
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for time check interval", e);
		}
		finally
		{
			if ( c != null && !c.isClosed() )
			{
				c.close();
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Deletes the purchase-record setting row; errors are logged.
	 */
	public void clearGoogleIAPPurchaseRecord()
	{
		try
		{
			db.delete("emkf_settings", "SE_KEY = 'com.solsavio.emergencykitfrgoog.google.unlt'", null);
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}
	
	/**
	 * Clear-then-insert keeps at most one record row; the two steps share no transaction, so a
	 * failed insert leaves no record.
	 */
	public void insertGoogleIAPPurchaseRecord(final String purchaseRecord)
	{
		try
		{
			clearGoogleIAPPurchaseRecord();
			
			ContentValues values = new ContentValues();
			values.put("SE_KEY", "com.solsavio.emergencykitfrgoog.google.unlt");
			values.put("SE_VALUE", purchaseRecord);
			
			db.insert("emkf_settings", null, values);
			
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to insert Google IAP purchase", e);
		}		
	}
	
	/**
	 * Sets Constants.GOOGLE_IAP_STATUS from the stored purchase record: 3 when none is stored, 1
	 * for a valid record, 4 on error; an invalid stored value is deleted and leaves 3.
	 */
	public void populateGoogleIAPPurchaseStatus()
	{
		Cursor c = null;
		try
		{
			// Set first so every early return leaves 3.
			Constants.GOOGLE_IAP_STATUS = 3;
			
			c = db.query(false, "emkf_settings", null,
					"SE_KEY = 'com.solsavio.emergencykitfrgoog.google.unlt'", null, null, null, null, null);
			
			if ( c == null || c.getCount() > 1 || c.getCount() < 1 )
			{
				return;
			}

			if ( c.getCount() > 0 )
			{
				c.moveToFirst();
			}
			
			if ( c.getColumnIndex("SE_VALUE") == -1 )
			{
				return;
			}
			
			String purchaseReceipt = c.getString(c.getColumnIndex("SE_VALUE"));
			
			if ( GeneralUtility.isValid(purchaseReceipt) )
			{
				Constants.GOOGLE_IAP_STATUS = 1;
			}
			else
			{
				clearGoogleIAPPurchaseRecord();
			}
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for Google IAP Status = ", e);
			Constants.GOOGLE_IAP_STATUS = 4;
		}
		finally
		{
			if ( c != null && !c.isClosed() )
			{
				c.close();
			}
		}
	}	
	
	/**
	 * Stored personal password hash from setting p_p, or null when missing or duplicated.
	 */
	public String getPersonalPassword()
	{
		String password = null;
		Cursor c = null;
		try
		{
			c = db.query(false, "emkf_settings", null,
					"SE_KEY = 'p_p'", null, null, null, null, null);
			
			if ( c == null || c.getCount() > 1 || c.getCount() < 1 )
			{
				return password;
			}

			if ( c.getCount() > 0 )
			{
				c.moveToFirst();
			}
			
			if ( c.getColumnIndex("SE_VALUE") == -1 )
			{
				return password;
			}
			
			password = c.getString(c.getColumnIndex("SE_VALUE"));
		}
		catch (Exception e)
		{
			Log.e("uc_settings_query", "Unable to query for password = ", e);
		}
		finally
		{
			if ( c != null && !c.isClosed() )
			{
				c.close();
			}
		}
		return password;
	}
	
	
	/**
	 * Flattens a list into rows for copying: one row per active category with only its title,
	 * followed by one row per active item with title, quantity, measurement, notes and checked
	 * flag. Empty on error, never null.
	 */
	public List<FileRow> getAllCategoriesAndItems(final String myListsLinkId)
	{

		Cursor categoryCursor = null;
		Cursor itemCursor = null;

		List<FileRow> fileRows = new ArrayList<FileRow>();

		try
		{
			categoryCursor = getAllCategoriesCursorInSortedOrder(myListsLinkId);
			if ( categoryCursor != null && categoryCursor.getCount() > 0 )
			{
				categoryCursor.moveToFirst();
				while (!categoryCursor.isAfterLast())
				{
					String categoryTitle = categoryCursor.getString(categoryCursor
							.getColumnIndex("O_TITLE"));
					FileRow fileRow = new FileRow();
					fileRow.setCategory(categoryTitle);
					fileRows.add(fileRow);
					
					
					String categoryLinkId = categoryCursor.getString(categoryCursor
							.getColumnIndex("C_ID"));
					categoryCursor.moveToNext();

					// Override 3 includes checked items.
					itemCursor = getAllItemsCursorInSortedOrder(categoryLinkId,3);
					if ( itemCursor != null && itemCursor.getCount() > 0 )
					{
						itemCursor.moveToFirst();
						while (!itemCursor.isAfterLast())
						{
							ItemList itemList = DBHelper.extractListItemFromCursor(itemCursor);
							FileRow fileItemRow = new FileRow();
							fileItemRow.setItem(itemList.getTitle());
							fileItemRow.setMeasurementAmount(itemList.getMeasurementAmount());
							fileItemRow.setMeasurementUnit(itemList.getMeasurementUnit());
							fileItemRow.setNotes(itemList.getNotes());
							fileItemRow.setQuantity(itemList.getQuantity());
							
							if ( itemList.getState() == 1 )
							{
								fileItemRow.setChecked(true);
							}
							else
							{
								fileItemRow.setChecked(false);
							}
							
							fileRows.add(fileItemRow);

							itemCursor.moveToNext();
						}
						itemCursor.close();
					}
					else if ( itemCursor != null )
					{
						itemCursor.close();
					}
				}
			}

		}
		catch (Exception e)
		{
			Log.e("uc_cat_query", "Unable to query for categories and items ", e);
		}
		finally
		{
			if ( categoryCursor != null )
			{
				if ( !categoryCursor.isClosed() )
				{
					categoryCursor.close();
				}
			}
			if ( itemCursor != null )
			{
				if ( !itemCursor.isClosed() )
				{
					itemCursor.close();
				}
			}
		}

		return fileRows;
	}	
	

	/**
	 * A null password fails; with no stored hash any non-null input passes; otherwise the MD5 of
	 * the input must equal the stored hash, and success refreshes the last-accessed time.
	 */
	public boolean authorizeUser(final String password)
	{
		boolean result = false;

		if ( password != null )
		{
			String dbHashedPassword = getPersonalPassword();
			if ( dbHashedPassword == null )
			{
				result = true;
			}
			else
			{
				String hashedPassword = GeneralUtility.md5(password);
				if ( dbHashedPassword.equals(hashedPassword) )
				{
					// Refreshing l_a restarts the window that isAccessGranted checks.
					updateLastAccessed();
					result = true;
				}
			}
		}

		return result;
	}
	

	/**
	 * Renames a list and stamps title delta, time and ML_MAX_DELTA with one new delta; the counter
	 * advances even if no row matched. A missing list throws, which is logged and rolled back.
	 */
	public void updateListName(final Long id, final String newName)
	{
		db.beginTransaction();
		try
		{
			MyList myList = getMyList(id);
			String myListsLinkId = myList.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
			long currentTime = GeneralUtility.getCurrentTime();
			
			ContentValues values = new ContentValues();
			values.put("O_TITLE", newName);
			values.put("O_TITLE_DELTA", newCurrentLatestClientDelta);
			values.put("O_TITLE_LMD", currentTime);
			values.put("ML_MAX_DELTA", newCurrentLatestClientDelta);

			db.update("emkf_my_lists", values, "_id = " + id, null);
			
			updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newCurrentLatestClientDelta);
			
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e("uc_mylists_query",
					"Exception while trying to update an list name with id =" + id, e);
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Stores the list's latest local delta; every edit path calls it after stamping rows, inside
	 * the caller's transaction.
	 */
	public void updateCurrentLatestClientDeltaWithoutTransaction(final String myListsLinkId, final long delta)
	{
		ContentValues values = new ContentValues();
		values.put("ML_CURR_LATEST_CLIENT_DELTA", delta);
		// The link id is placed in quotes in the SQL text.
		db.update("emkf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	/**
	 * getSyncableContent calls this for lists with nothing pending, and the merge raises the same
	 * column from the server reply.
	 */
	public void updateClientDeltaSyncedWithServer(final String myListsLinkId, final long delta)
	{
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SYNC_SERVER", delta);
		db.update("emkf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}

	/**
	 * Records which delta the last request carried.
	 */
	public void updateClientDeltaSentToServer(final String myListsLinkId, final long delta)
	{
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SENT_SERVER", delta);
		db.update("emkf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}	
	
	/**
	 * Records a list as the single pending copy (1) or move (2) entry, replacing any earlier one.
	 * Returns false when the list is missing or a step throws.
	 */
	public boolean copyOrMoveList(final Long listId, final int copyOrMove)
	{
		db.beginTransaction();
		try
		{
			clearCopyMoveTableWithException();
			MyList myList = getMyList(listId);
			if ( myList == null )
			{
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", myList.getTitle());
			// Type 1 makes getPasteable build a PasteableList.
			values.put("CM_TY", 1);
			values.put("CM_TY_ID", listId);

			db.insert("emkf_copmov", null, values);

			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
		}
		finally
		{
			db.endTransaction();
		}
		return false;	
	}

	/**
	 * Same as copyOrMoveList for a category, as type 2.
	 */
	public boolean copyOrMoveCategory(final Long categoryId, final int copyOrMove)
	{
		db.beginTransaction();
		try
		{
			clearCopyMoveTableWithException();
			Category category = getCategory(categoryId);
			if ( category == null )
			{
				return false;
			}

			String categoryTitle = category.getTitle();
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", categoryTitle);
			values.put("CM_TY", 2);
			values.put("CM_TY_ID", categoryId);

			db.insert("emkf_copmov", null, values);

			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
		}
		finally
		{
			db.endTransaction();
		}
		return false;	
	}
	
	/**
	 * Same as copyOrMoveList for an item, as type 3.
	 */
	public boolean copyOrMoveItem(final Long itemId, final int copyOrMove)
	{
		db.beginTransaction();
		try
		{
			clearCopyMoveTableWithException();
			ItemList item = getItem(itemId);
			if ( item == null )
			{
				return false;
			}

			String itemTitle = item.getTitle();
			
			ContentValues values = new ContentValues();
			values.put("CM_CP_MV", copyOrMove);
			values.put("CM_TY_NAME", itemTitle);
			values.put("CM_TY", 3);
			values.put("CM_TY_ID", itemId);

			db.insert("emkf_copmov", null, values);

			db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e)
		{
			Log.e("uc_item_update", "Exception while trying to paste category into list = ", e);
		}
		finally
		{
			db.endTransaction();
		}
		return false;	
	}	
	
	
	
	/**
	 * Copies a list under a unique name and places the copy right after the original. The called
	 * methods open their own transactions inside this one; Android nests them, so nothing commits
	 * before the outer endTransaction.
	 */
	public boolean duplicateList(final Long listIdToDuplicate)
	{
		db.beginTransaction();
		try
		{
			MyList fromDuplicateList = getMyList(listIdToDuplicate);
			if ( fromDuplicateList == null )
			{
				return false;
			}
			String currentNameOfList = fromDuplicateList.getTitle();
			String newNameOfList = currentNameOfList+" Copy";

			// Example: "Kit" becomes "Kit Copy", then "Kit Copy Copy" if that exists; matching
			// ignores case and skips deleted or hidden lists.
			while ( isListNameExists(newNameOfList) )
			{
				newNameOfList = newNameOfList+" Copy";
			}

			// The new list is appended after every existing ML_ORDER, deleted lists included.
			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			MyList toMyList = getMyList(toMyListsLinkId);

			// 1 means copy, so the original list stays as it is.
			boolean pasteListIntoList = pasteListIntoList(listIdToDuplicate,
					toMyList.getId(), 1);

			if ( !pasteListIntoList )
			{
				return pasteListIntoList;
			}

			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();
			
			// A next list is always found, since the copy is itself a visible list with a higher
			// order; when the original is last, the copy is what is found and no move happens.
			MyList nextMyList = getNextMyList(fromMyListOrder);

			int nextMyListOrder = nextMyList.getOrder();
			
			// Move the copy up until it sits right after the original list
			while (toMyListOrder != nextMyListOrder && toMyListOrder > 0)
			{
				// Example: lists at 1 to 4, original at 2, copy at 5: moves return 4 then 3 and
				// stop, leaving the copy at 3.
				toMyListOrder = moveUpMyList(toMyList.getId());
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e("uc_mylists_query", "Exception while trying to duplicate list = ", e);
			return false;
		}
		finally
		{
			db.endTransaction();
		}

		return true;
	}	
	
	/**
	 * Adds "<title> Copy" at the end of the same list, copies the items into it and moves it up to
	 * sit right after the original. No name uniqueness check is made, unlike duplicateList.
	 */
	public boolean duplicateCategory(final Long categoryIdToDuplicate)
	{
		db.beginTransaction();
		try
		{
			Category fromCategory = getCategory(categoryIdToDuplicate);
			if ( fromCategory == null )
			{
				return false;
			}
			
			String fromCategoryMyListsLinkId = fromCategory.getMyListsLinkId();
			String currentNameOfCategory = fromCategory.getTitle();
			String newNameOfCategory = currentNameOfCategory+" Copy";
			
			String toCategoryLinkId = this.addNewCategory(fromCategoryMyListsLinkId, newNameOfCategory);
			Category toCategory = getCategory(toCategoryLinkId);
			

			boolean pasteCategoryIntoCategory = pasteCategoryIntoCategory(categoryIdToDuplicate,
					toCategory.getId(), 1);

			if ( !pasteCategoryIntoCategory )
			{
				return pasteCategoryIntoCategory;
			}

			int fromCategoryOrder = fromCategory.getOrder();
			int toCategoryOrder = toCategory.getOrder();
			
			// The new category always has a higher order, so a next category exists.
			Category nextCategory = getNextCategory(fromCategoryMyListsLinkId, fromCategoryOrder);

			int nextCategoryOrder = nextCategory.getOrder();
			
			// Move the copy up until it sits right after the original category
			while (toCategoryOrder != nextCategoryOrder && toCategoryOrder > 0)
			{
				// Example: categories 1 to 3 with the original at 1: the copy starts at 4 and
				// moves to 3, then 2.
				toCategoryOrder = moveUpCategory(toCategory.getId());
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.e("uc_cat_update", "Exception while trying to duplicate category = ", e);
			return false;
		}
		finally
		{
			db.endTransaction();
		}

		return true;
	}	

	/**
	 * Adds "<title> Copy" with the same notes, quantity and measurement to the same category and
	 * moves it up to sit right after the original. The copy starts unchecked.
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
				ItemList toItem = getItem(toItemId);
				int fromItemOrder = fromItem.getOrder();
				int toItemOrder = toItem.getOrder();
				ItemList nextItemList = getNextItemList(fromItemOrder, fromItemCategoryLinkId);
				int nextItemListOrder = nextItemList.getOrder();
				// One extra delta covers all swaps; nextItemList is in the original's list, so
				// this reads that list's counter.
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
	 * Inserts the password hash and a last-accessed time so the user starts inside the access
	 * window. These are plain inserts: a second call adds duplicate rows, which the single-row
	 * readers then report as missing.
	 */
	public void insertPersonalPassword(String hashedPassword) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_KEY", "p_p");
			values.put("SE_VALUE", hashedPassword);
			db.insert("emkf_settings", null, values);
			ContentValues lastAccessedValues = new ContentValues();
			lastAccessedValues.put("SE_KEY", "l_a");
			lastAccessedValues.put("SE_VALUE", new Date().getTime());
			db.insert("emkf_settings", null, lastAccessedValues);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to insert password", e);
		}
	}

	/**
	 * Updates each server setting whose new value passes isValid and leaves the rest; only
	 * existing rows change, and the interval is trimmed. All updates commit together.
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
				ContentValues urlValues = new ContentValues();
				urlValues.put("SE_VALUE", timeCheckURL);
				db.update("emkf_settings", urlValues, "SE_KEY = 'tsu'", null);
			}
			if (GeneralUtility.isValid(syncURL)) {
				ContentValues urlValues = new ContentValues();
				urlValues.put("SE_VALUE", syncURL);
				db.update("emkf_settings", urlValues, "SE_KEY = 'ssu'", null);
			}
			if (GeneralUtility.isValid(changePasswordURL)) {
				ContentValues urlValues = new ContentValues();
				urlValues.put("SE_VALUE", changePasswordURL);
				db.update("emkf_settings", urlValues, "SE_KEY = 'scp'", null);
			}
			if (GeneralUtility.isValid(createAccountURL)) {
				ContentValues urlValues = new ContentValues();
				urlValues.put("SE_VALUE", createAccountURL);
				db.update("emkf_settings", urlValues, "SE_KEY = 'scu'", null);
			}
			if (GeneralUtility.isValid(forgotPasswordURL)) {
				ContentValues urlValues = new ContentValues();
				urlValues.put("SE_VALUE", forgotPasswordURL);
				db.update("emkf_settings", urlValues, "SE_KEY = 'sfu'", null);
			}
			if (GeneralUtility.isValid(loginURL)) {
				ContentValues urlValues = new ContentValues();
				urlValues.put("SE_VALUE", loginURL);
				db.update("emkf_settings", urlValues, "SE_KEY = 'slu'", null);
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
	 * Only while a personal password is set does the last-accessed time move forward.
	 */
	public void updateLastAccessed() {
		if (getPersonalPassword() != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("SE_VALUE", new Date().getTime());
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

	/**
	 * SE_VALUE has TEXT affinity, so the integer is stored as text and getInt reads it back as a
	 * number; a missing row stays missing.
	 */
	public void updateDefaultMeasurementUnitIndex(int value) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", value);
			db.update("emkf_settings", values, "SE_KEY = 'l_mu'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	/**
	 * The new expiry in milliseconds, read back by isAppBetaExpired.
	 */
	public void updateBetaValue(long newMilliseconds) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", Long.valueOf(newMilliseconds));
			db.update("emkf_settings", values, "SE_KEY = 'beta'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update beta value", e);
		}
	}

	/**
	 * Updates an existing row only, so a missing key stays missing; the key is placed in quotes in
	 * the SQL.
	 */
	public void updateSortType(String key, int value) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", value);
			db.update("emkf_settings", values, "SE_KEY = '" + key + "'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	public void updateUsernamePassword(String username, String password) {
		db.beginTransaction();
		try {
			// Read before the settings change, because the old name is what finds this user's
			// share rows below.
			String oldUsername = getUsername();
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", username);
			db.update("emkf_settings", values, "SE_KEY = 'u'", null);
			ContentValues passwordValues = new ContentValues();
			passwordValues.put("SE_VALUE", password);
			db.update("emkf_settings", passwordValues, "SE_KEY = 'p'", null);
			ContentValues userListValues = new ContentValues();
			userListValues.put("UL_EMAIL_ID", username);
			// Only the current user's emkf_user_list rows take the new name. This update, like the
			// two settings updates, rolls back with them on any exception.
			db.update("emkf_user_list", userListValues, "UL_EMAIL_ID = ?", new String[] { String.valueOf(oldUsername) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
			return;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces only the stored cloud password, in its own transaction.
	 */
	public void updateCloudPassword(String password) {
		db.beginTransaction();
		try {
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
			values.put("SE_VALUE", value);
			db.update("emkf_settings", values, "SE_KEY = 'i_cb'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update sort type", e);
		}
	}

	/**
	 * Stores the current time in milliseconds as the last backup.
	 */
	public void updateLastBackup() {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", new Date().getTime());
			db.update("emkf_settings", values, "SE_KEY = 'l_b'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last backup", e);
		}
	}

	/**
	 * Stores the time of the last server time check, read by isItTimeToCheckTime.
	 */
	public void updateLastTimeCheck(long updateTime) {
		try {
			ContentValues values = new ContentValues();
			values.put("SE_VALUE", updateTime);
			db.update("emkf_settings", values, "SE_KEY = 'l_ts'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to update last time check", e);
		}
	}

	/**
	 * Replaces the stored hash; without an existing p_p row nothing changes.
	 */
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
	 * Removing the hash and the last-accessed row together turns the lock off, so isAccessGranted
	 * then grants access.
	 */
	public void clearPersonalPassword() {
		try {
			db.delete("emkf_settings", "SE_KEY = 'p_p'", null);
			db.delete("emkf_settings", "SE_KEY = 'l_a'", null);
		} catch (Exception e) {
			Log.e("uc_settings_query", "Unable to clear password", e);
		}
	}

	/**
	 * Errors are logged and swallowed.
	 */
	public void createNewEmptyList(String newListName) {
		try {
			createNewEmptyListWithException(newListName);
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to create an empty list name with name =" + newListName,
					e);
		}
	}

	/**
	 * Creates an empty active list at the end with a share row for the current user and returns
	 * its ML_ID; it opens no transaction.
	 */
	public String createNewEmptyListWithException(String newListName) {
		return dbOpenHelper.addNewListWithoutTransaction(newListName, db);
	}

	/**
	 * Milliseconds of the last access, -1 when missing or unreadable.
	 */
	public long getLastAccessed() {
		Cursor c = null;
		try {
			c = db.query(false, "emkf_settings", null, "SE_KEY = 'l_a'", null, null, null, null, null);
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
		boolean granted = true;
		if (getPersonalPassword() != null) {
			long lastAccessed = getLastAccessed();
			if (lastAccessed == -1L) {
				granted = false;
			} else {
				long currentTime = new Date().getTime();
				// Example: a last access at 1,000,000 ms grants access until 1,299,999 and denies
				// it from 1,300,000.
				if (currentTime - lastAccessed >= 300000L) {
					granted = false;
				}
			}
		}
		return granted;
	}

	/**
	 * Sets STATE on one item under one new list delta. A missing item throws on the list lookup,
	 * which is logged and rolled back.
	 */
	public void updateItemStatus(Long id, int state) {
		db.beginTransaction();
		try {
			ItemList item = getItem(id);
			String myListsLinkId = item.getMyListsLinkId();
			long newCurrentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId) + 1L;
			long currentTime = GeneralUtility.getCurrentTime();
			ContentValues values = new ContentValues();
			values.put("STATE", state);
			values.put("STATE_DELTA", newCurrentLatestClientDelta);
			values.put("STATE_LMD", currentTime);
			values.put("I_MAX_DELTA", newCurrentLatestClientDelta);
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
	 * Replaces any visible list of the same name with a fresh import of a raw resource.
	 * prepopulateDb logs its own errors, so true means only that no exception reached this method.
	 */
	public boolean populateFactoryList(int resourceId, String listName) {
		boolean populated;
		try {
			if (isListNameExists(listName)) {
				// The old list is soft-deleted, so its rows stay in the tables with status 2.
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

	/**
	 * Case-insensitive title match among active, permitted lists; a query error is reported as
	 * true, which makes duplicateList try another name.
	 */
	public boolean isListNameExists(String listName) {
		Cursor c = null;
		try {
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
			return true;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return true;
	}

	/**
	 * True only when the current user's share row has owner flag 1.
	 */
	public boolean amIListOwner(String myListsLinkId) {
		String currentUser = getUsername();
		UserList userList = getUserList(currentUser, myListsLinkId);
		return userList != null && userList.getOwnerStatus() == 1;
	}

	/**
	 * Replaces a same-named list with one read from a CSV file; false when the file cannot be
	 * opened, a row holds neither a category nor an item, or reading fails.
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

	/**
	 * SQLiteOpenHelper for the checklist schema: builds the version 5 tables and indexes on first
	 * open, upgrades files at versions 2, 3 and 4, and holds the seeding and CSV import routines.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/**
		 * Used by prepopulateDb to open raw resources.
		 */
		private Context context; // for use with prepopulate

		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {			
			// Every table and index is created before seeding, since the seed routines insert into
			// them. An SQLException is logged and not rethrown.
			try{
				db.execSQL("CREATE TABLE emkf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER);");
				
				db.execSQL("CREATE TABLE emkf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL);");
				
				db.execSQL("CREATE TABLE emkf_my_lists (_id INTEGER PRIMARY KEY autoincrement, ML_ID TEXT NOT NULL, ML_CURR_LATEST_CLIENT_DELTA INTEGER, ML_CLIENT_DELTA_SENT_SERVER INTEGER, ML_CLIENT_DELTA_SYNC_SERVER INTEGER, ML_SERVER_DELTA INTEGER, ML_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, ML_ORDER INTEGER, ML_PERMIT INTEGER);");
				
				db.execSQL("CREATE TABLE emkf_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL, ML_ID_DELTA INTEGER, ML_ID_LMD INTEGER, C_MAX_DELTA INTEGER, O_TITLE TEXT NOT NULL, O_TITLE_DELTA INTEGER, O_TITLE_LMD INTEGER, O_STATUS INTEGER, O_STATUS_DELTA INTEGER, O_STATUS_LMD INTEGER, C_ORDER INTEGER, C_ORDER_DELTA INTEGER, C_ORDER_LMD INTEGER, CREATED_BY TEXT NOT NULL);");
				
				// I_QTY and I_MSR_A default to -1999999.0, the same default performVersion4Changes
				// gives upgraded rows.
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
				
				
				// Settings go first: list creation reads the username 'u' seeded here to fill the
				// creator's share row.
				prepopulateSettingsTable(db);
				
				// Imports two CSV raw resources as the initial lists, in this order, so Help gets
				// the lower ML_ORDER.
				prepopulateDb(db, R.raw.help, "Help");
				prepopulateDb(db, R.raw.emergencykit, "Emergency Kit");
				
			}catch(SQLException e) {
				Log.e("uc_oncreate", "Error while creating DB for the first time.", e);
			}			
		}

		/******************* Preload Methods (BEGIN) *******************/
		/**
		 * populate the settings table with the Server URLs for sync
		 */
		public void prepopulateSettingsTableWithCloudServerUrls(
				SQLiteDatabase db) {

			// Six rows under keys slu, sfu, scu, scp, ssu and tsu; the getCloudServer...Url
			// methods read them and updateCloudSettings overwrites them.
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
			// 3 matches no checked-behavior case, so items show unfiltered by default.
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "i_cb");
			cvals.put("SE_VALUE", 3);

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Prepopulate the settings table with the beta flag
		 */
		public void prepopulateSettingsTableWithBetaFlag(SQLiteDatabase db) {
			// isAppBetaExpired reads this value as a millisecond count.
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
			// getCloudSyncStatus reports 1 while "TEMP" is stored, and the version 5 upgrade
			// writes the same name into share rows.
			ContentValues cvals = new ContentValues();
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
			// 2 matches neither title sort, so lists, categories and items start in custom order.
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
			// Stored as text and read back with getInt.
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
			// 1000 * 60 * 60 * 24 * 7 is 604,800,000, within int range, so the int product does
			// not overflow before it is added to the long time.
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
			// -1 makes isItTimeToCheckTime return true on first use.
			ContentValues cvals = new ContentValues();
			cvals.put("SE_KEY", "l_ts");
			cvals.put("SE_VALUE", -1);

			db.insert("emkf_settings", null, cvals);

			cvals = new ContentValues();
			cvals.put("SE_KEY", "ts_i");
			// Read by getTimeCheckInterval; updateCloudSettings can replace it.
			cvals.put("SE_VALUE", 172800000L);

			db.insert("emkf_settings", null, cvals);
		}

		/**
		 * Add default settings values to the Settings Table
		 */
		public void prepopulateSettingsTable(SQLiteDatabase db) {
			// A failing insert stops the remaining ones, which are then missing; the error is
			// logged.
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

			// Order is one past the highest ML_ORDER of any list, deleted ones included; 1 for the
			// first list.
			int myListsDisplayOrder = getMaxMyListsOrder(db) + 1;

			String myListsLinkId = GeneralUtility.getUUID();
			long time = GeneralUtility.getCurrentTime();

			// create my list record
			ContentValues myListsCVals = new ContentValues();
			myListsCVals.put("ML_ID", myListsLinkId);
			// Latest 1 with sent and confirmed 0 makes the whole new list pending: every field is
			// stamped 1, and getSyncableContent sends everything above 0.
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
			// The creator's share row with owner flag 1; UL_EMAIL_ID is NOT NULL, so a null
			// username makes this insert fail.
			userListCVals.put("UL_EMAIL_ID", getUsername(db));
			userListCVals.put("ML_ID", myListsLinkId);

			userListCVals.put("UL_MAX_DELTA", 1);
			// The creator's personal order starts equal to the list's ML_ORDER.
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
			// Highest ML_ORDER over all rows, 0 when the table is empty or on error.
			int maxOrder = 0;

			Cursor cur = null;
			try {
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
			return 0;
		}

		/**
		 * private helper method to get user name
		 * 
		 * @param db
		 *            - db
		 */
		private String getUsername(SQLiteDatabase db) {
			// Value of setting 'u', null when missing, duplicated or unreadable.
			String username = null;
			Cursor cur = null;

			try {
				cur = db.query(false, "emkf_settings", null,
						"SE_KEY = 'u'", null, null, null,
						null, null);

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

				// Categories count up across the whole file, while item orders restart at 1 for
				// each category.
				int listItemOrder = 1;
				int categoryOrder = 1;

				// The list row is created before any record is read, so an empty file still yields
				// an empty list.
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
				// Each array is one CSV record.
				while ((dataArr = csvReader.readNext()) != null) {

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
						continue;
					} else if ((dataArr.length > 0)
							&& !(dataArr[0].trim().equals(""))) {
						// indicates that the row contains a category
						categoryTitle = dataArr[0].trim();
					} else if ((dataArr.length > 1)
							&& !(dataArr[1].trim().equals(""))) {
						// A record with an empty first column and a title in the second is an
						// item; the later columns are optional and empty cells count as absent.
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
						// One bad record stops the import; rows inserted before it stay.
						break;
					}

					// check if this data elements indicates a category, then
					// insert into the data
					if (categoryTitle != null) {
						// create a new id for category
						linkIDCategory = GeneralUtility.getUUID();

						// All deltas are 1, matching the list's starting counter, so the import
						// goes out with the first sync.
						long time = GeneralUtility.getCurrentTime();

						// adding a category
						ContentValues cvals = new ContentValues();
						cvals.put("O_TITLE", categoryTitle);
						cvals.put("O_TITLE_DELTA", 1);
						cvals.put("O_TITLE_LMD", time);

						// Post-increment: the first category gets 1, the next 2.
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

						// Items belong to the last category seen; before any category row,
						// linkIDCategory is still null.
						cvals.put("C_ID", linkIDCategory);
						cvals.put("C_ID_DELTA", 1);
						cvals.put("C_ID_LMD", time);

						cvals.put("ML_ID", myListsLinkId);
						cvals.put("ML_ID_DELTA", 1);
						cvals.put("ML_ID_LMD", time);

						cvals.put("I_ID", linkIdListItem);

						// Only a lowercase "y" marks the item checked; "Y" or "yes" leave it
						// unchecked.
						if (listItemChecked != null
								&& "y".equals(listItemChecked)) {
							cvals.put("STATE", 1);
						} else {
							cvals.put("STATE", 0);
						}
						cvals.put("STATE_DELTA", 1);
						cvals.put("STATE_LMD", time);

						listItemOrderNumber = listItemOrder++;
						cvals.put("I_ORDER", listItemOrderNumber);
						cvals.put("I_ORDER_DELTA", 1);
						cvals.put("I_ORDER_LMD", time);

						cvals.put("O_TITLE", listItemTitle);
						cvals.put("O_TITLE_DELTA", 1);
						cvals.put("O_TITLE_LMD", time);

						cvals.put("CREATED_BY", "_solsavio");

						// Missing notes get delta 0 and time 0 rather than 1, so
						// getSyncableItemUpdates, comparing with sinceDelta 0, leaves them out of
						// the first sync.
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
						// The converted value is stored even when the text was absent; only the
						// delta and time depend on it being present.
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

						// The unit is kept only together with a valid amount.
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

						// The returned row id is not used; db.insert returns -1 rather than
						// throwing on a constraint failure, so such a row does not stop the
						// import.
						db.insert("emkf_list", null, cvals);
					} else {
						// There is no item to be added
						operationStatus = false;
						// operation failed
						break;
					}
				}
			} catch (Exception e) {
				Log.e("uc_fileio",
						"Error while reading the input file", e);
				operationStatus = false;
			} finally {
				if (csvReader != null) {
					try {
						csvReader.close();
					} catch (IOException e) {

					}
				}
			}
			return operationStatus;
		}

		/**
		 * Reads a raw resource as CSV into a new list; all errors are logged and both streams are
		 * closed.
		 */
		public void prepopulateDb(SQLiteDatabase db, int rawFileId, String rawListName){
			InputStream iS = null;
			BufferedReader bR = null;
			try{
				iS = context.getResources().openRawResource(rawFileId);
				bR = new BufferedReader(new InputStreamReader(iS), 1016688);

				// The boolean result is dropped, so a failed import shows only in the log.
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
		
		public void performVersion5Changes(SQLiteDatabase db) throws SQLException{
			// step 1 - modify the emkf_my_lists table with the columns from the server. Create a new table for user_list
			// step 2 - copy the active lists into the user_list table with the app id 45
			// step 3 - modify the emkf_category table with the columns from the server
			// step 4 - modify the emkf_list table with the columns from the server
			// step 5 - prepopulate the new settings and the help list
			Cursor cursor = null;
			try{
				// One timestamp serves as the LMD default of every new column, so all existing
				// fields carry the same change time.
				long currentMillis = GeneralUtility.getCurrentTime();
				// Defaults fill existing rows: latest 1 with sent and confirmed 0, so every
				// existing list counts as pending on the first sync.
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
				
				// Same columns as the emkf_user_list table built in onCreate.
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
				cursor = db.query(false, "emkf_my_lists", null,
						whereParams, null, null, null, "ML_ORDER ASC ", null);
				if (cursor != null && cursor.getCount() > 0){
					// "TEMP" matches the username seeded below, so lookups by getUsername find
					// these rows as the current user's.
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
						// Owner flag 1 makes the device user owner of every existing list.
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
				
				// Indexes for the new columns, matching those onCreate builds.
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
			
				prepopulateSettingsTableWithUserNamePassword(db);
				prepopulateSettingsTableWithTimeCheckValues(db);
				prepopulateSettingsTableWithCloudServerUrls(db);

				// Seeded after the username row exists, because list creation reads it for the
				// creator's share row.
				prepopulateDb(db, R.raw.help, "Help For Updated Version");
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

		/**
		 * Applies the version 4 steps: moves M_TITLE values into O_TITLE, numbers lists by title,
		 * and adds the item detail columns with their settings. SQLException is rethrown to the
		 * caller's transaction.
		 */
		public void performVersion4Changes(SQLiteDatabase db) throws SQLException
		{
			Cursor cursor = null;
			try{
				// step 1 update the item title, create an index on the title
				// step 2 add the ml_order column, create a new index, run through the values and see if we can load them in.
				// step 3 add the I_NOTES, I_QTY, I_MSR_A, I_MSR_U columns to the list table.
				cursor = db.query(false, "emkf_list", null, "M_TITLE IS NOT NULL",  null, null, null, null, null);
				// Each non-null M_TITLE replaces O_TITLE and is then set to an empty string.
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
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
				cursor = db.query(false, "emkf_category", null, "M_TITLE IS NOT NULL",  null, null, null, null, null);
				// Same title move for categories.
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
				} else if (cursor != null) {
					cursor.close();
				}
				// at this point we have transferred the modified titles to original titles.
				db.execSQL("CREATE INDEX LIST_ITEM_TITLE_IX ON emkf_list (O_TITLE ASC);");
				db.execSQL("CREATE INDEX CATEGORY_TITLE_IX ON emkf_category (O_TITLE ASC);");

				db.execSQL("ALTER TABLE emkf_my_lists ADD ML_ORDER INTEGER;");
				db.execSQL("CREATE INDEX MY_LISTS_ORDER_IX ON emkf_my_lists (ML_ORDER ASC);");

				// Lists are numbered in title order: titles "A", "B" and "C" get ML_ORDER 1, 2 and
				// 3.
				cursor = db.query(false, "emkf_my_lists", null, 
						null, null,
						null, null, "O_TITLE ASC ", null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToPosition(-1);

					// Orders are collected before any update, so the cursor is closed first; the
					// HashMap's iteration order does not matter since each id carries its own
					// number.
					Map<Long, Integer> updatedOrderMap = new HashMap<Long, Integer>();
					int mlOrder = 1;
					while (cursor.moveToNext()) {
						//Store IDs and their new order in HashMap
						updatedOrderMap.put(cursor.getLong(cursor.getColumnIndex("_id")), mlOrder);
						mlOrder++;
					}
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
				// New item columns; the two REAL ones default to -1999999.0.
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
			// Only upgrades from 2, 3 or 4 to 5 are handled; any other pair leaves the schema as
			// it is. Each path runs in one transaction and rethrows SQLException, so a failed
			// upgrade commits nothing.
			if (oldDbVersion == 2 && newDbVersion == 5)
			{
				Cursor cursor = null;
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

					// Existing rows get the placeholder 'defaultLink' and are relinked to the new
					// list below.
					db.execSQL("ALTER TABLE emkf_category ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");
					db.execSQL("ALTER TABLE emkf_list ADD ML_ID TEXT NOT NULL DEFAULT 'defaultLink';");

					db.execSQL("CREATE INDEX SETTINGS_KEY_IX ON emkf_settings (SE_KEY ASC);");
					db.execSQL("CREATE INDEX MY_LISTS_TITLE_IX ON emkf_my_lists (O_TITLE ASC);");
					db.execSQL("CREATE INDEX MY_LISTS_LINK_IX ON emkf_my_lists (ML_ID ASC);");
					db.execSQL("CREATE INDEX LIST_ITEMS_MY_LISTS_LINK_IX ON emkf_list (ML_ID ASC);");
					db.execSQL("CREATE INDEX CAT_MY_LISTS_LINK_IX ON emkf_category (ML_ID ASC);");

					prepopulateSettingsTableWithExportLocation(db);
					prepopulateSettingsTableWithLastBackupTime(db);

					cursor = db.query(false, "emkf_category", null,
							"C_ID = 0.0", null, null, null, null, null);
					// With no such category the list is named "Emergency Kit".
					String myLinkTitleToUse = "Emergency Kit";
					if (cursor != null && cursor.getCount() > 0){
						cursor.moveToFirst(); // pull out the name of the list to use;
						myLinkTitleToUse = cursor.getString(cursor.getColumnIndex("O_TITLE"));
						// The title category is removed once its name has been read.
						db.delete("emkf_category", "C_ID = 0.0", null);
					}
					// Link id built from the current time and a random number from 0 to 99.
					String storeMyListLinkId = System.currentTimeMillis()+"."+(int)(Math.random()*100);
					ContentValues values = new ContentValues();
					values.put("ML_ID", storeMyListLinkId);
					values.put("O_TITLE", myLinkTitleToUse);
					db.insert("emkf_my_lists", null, values);

					values = new ContentValues();
					values.put("ML_ID", storeMyListLinkId);
					// No WHERE clause: every item and category joins the single new list.
					db.update("emkf_list", values, null, null);

					values = new ContentValues();
					values.put("ML_ID", storeMyListLinkId);
					db.update("emkf_category", values, null, null);

					// Removed before performVersion4Changes, so these rows get no titles copied
					// and no orders assigned.
					db.delete("emkf_list", "STATE = 2", null); 
					db.delete("emkf_category", "STATE = 1", null);

					// Chained so a version 2 file passes through the version 4 and 5 steps inside
					// the same transaction.
					performVersion4Changes(db);
					performVersion5Changes(db);

					db.setTransactionSuccessful();
				}
				catch(SQLException sqlException){
					Log.e("uc_onupdate", "Error while updating DB from version =" + oldDbVersion + " to version ="+newDbVersion, sqlException);      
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
