package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.FileRow;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton around one writable database. Every paste and delete runs on the shared
 * db field, so it must stay open between getDBHelper and cleanup.
 */
public class DBHelper {

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	private static DBHelper dbHelper = null;
	private Context ctx = null;

	private DBHelper(Context context) {

		dbOpenHelper = new DBOpenHelper(context, "j_emkf_checklist", null, 5);
		establishDb();
		ctx = context;
	}

	/**
	 * Not synchronized. The first caller's context is the one kept, and later contexts are ignored
	 * until cleanup resets the instance.
	 */
	public static DBHelper getDBHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new DBHelper(context);
		}
		return dbHelper;
	}

	/**
	 * The copy/move table is cleared before close, because close sets db to null and the delete
	 * needs it. After this, the next getDBHelper opens a fresh instance.
	 */
	public static void cleanup() {
		if (dbHelper != null) {
			dbHelper.clearCopyMoveTable();
			dbHelper.close();
			dbHelper = null;
		}
	}

	public void clearCopyMoveTable() {
		try {
			clearCopyMoveTableWithException();
		} catch (Exception e) {
			Log.e("uc_cop_mov", "Exception while trying to delete entries in copy move table", e);
		}
	}

	/**
	 * Lets exceptions escape so that, inside a paste transaction, a failed clear rolls the whole
	 * paste back.
	 */
	public void clearCopyMoveTableWithException() {
		db.delete("emkf_copmov", null, null);
	}

	private void close() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public void establishDb() {
		if (db == null) {
			db = dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * copyOrMove 2 means move; any other value copies. An early return false skips
	 * setTransactionSuccessful, so endTransaction rolls back.
	 */
	public boolean pasteListIntoList(Long fromListId, Long toListId, int copyOrMove) {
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
			String fromMyListsLinkId = fromMyList.getMyListsLinkId();
			String toMyListsLinkId = toMyList.getMyListsLinkId();

			// One delta is shared by every row added to the target list. For example, if the
			// latest delta is 41, all new rows get 42 and the list's latest delta becomes 42 at
			// the end.
			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
			List<FileRow> fileRows = getAllCategoriesAndItems(fromMyListsLinkId);
			// Kept across rows on purpose: a row without a category is put under the last category
			// created. Rows before any category get a null category link id.
			String categoryLinkId = null;
			for (FileRow fileRow : fileRows) {
				String categoryTitle = fileRow.getCategory();
				if (categoryTitle != null) {
					categoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, categoryTitle, newDeltaForToList);
				}
				String itemTitle = fileRow.getItem();
				// A row with only a category title creates an empty category.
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
				long newDeltaForFromList = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
				deleteListWithoutTransaction(fromMyListsLinkId, newDeltaForFromList);
				updateCurrentLatestClientDeltaWithoutTransaction(fromMyListsLinkId, newDeltaForFromList);
			}
			// The clipboard is cleared inside the transaction, so it is emptied only if the paste
			// commits.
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
			String fromCategoryLinkId = fromCategory.getListLinkId();
			String fromMyListsLinkId = fromCategory.getMyListsLinkId();
			String toCategoryLinkId = toCategory.getListLinkId();
			String toMyListsLinkId = toCategory.getMyListsLinkId();

			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;
			List<ItemList> itemLists = getAllItems(fromCategoryLinkId);
			// getAllItems returns null only when no cursor came back. Returning here rolls back
			// the transaction.
			if (itemLists == null) {
				return false;
			}
			for (ItemList itemList : itemLists) {
				String itemTitle = itemList.getTitle();
				// Items without a title are skipped rather than copied.
				if (itemTitle != null) {
					addNewItemWithExceptionWithoutTransaction(itemTitle, toCategoryLinkId, toMyListsLinkId, itemList.getNotes(), itemList.getQuantity(),
							itemList.getMeasurementAmount(), itemList.getMeasurementUnit(), newDeltaForToList);
				}
			}
			// The target delta is stored before the move's deletion. When source and target share
			// a list, the deletion then reads it back: for example, inserts at 11 and deletion at
			// 12, so the removal orders after the inserts.
			updateCurrentLatestClientDeltaWithoutTransaction(toMyListsLinkId, newDeltaForToList);
			/*
			 * We need to delete only for move (2); for copy we do not have to
			 * delete the old one
			 */
			if (copyOrMove == 2) {
				long newDeltaForFromList = getCurrentLatestClientDelta(fromMyListsLinkId) + 1;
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
				// Only rows still at status 1 are marked, so an already deleted source item is
				// left as is.
				long newDeltaForFromList = getCurrentLatestClientDelta(fromItemList.getMyListsLinkId()) + 1;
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

	public boolean pasteCategoryIntoList(Long fromCategoryId, Long toListId, int copyOrMove) {
		db.beginTransaction();
		try {
			MyList toMyList = getMyList(toListId);
			if (toMyList == null) {
				return false;
			}
			String toMyListsLinkId = toMyList.getMyListsLinkId();
			Category fromCategory = getCategory(fromCategoryId);
			if (fromCategory == null) {
				return false;
			}
			String categoryTitle = fromCategory.getTitle();
			String fromCategoryLinkId = fromCategory.getListLinkId();

			long newDeltaForToList = getCurrentLatestClientDelta(toMyListsLinkId) + 1;

			String toCategoryLinkId = addNewCategoryWithExceptionWithoutTransaction(toMyListsLinkId, categoryTitle, newDeltaForToList);
			List<ItemList> itemLists = getAllItems(fromCategoryLinkId);
			// Returning false also rolls back the category already added at the target above.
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
		db.beginTransaction();
		try {
			Category category = getCategory(categoryLinkId);
			long newDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
			deleteCategoryWithoutTransaction(categoryLinkId, newDelta);
			updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newDelta);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("uc_item_update", "Exception while trying to delete category and items under it for category id = " + id, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when no cursor comes back and an empty list when there are no rows. If a row
	 * fails to extract, the items read so far are returned. The cursor is always closed.
	 */
	public List<ItemList> getAllItems(String categoryLinkId) {
		List<ItemList> listItems = null;
		Cursor c = null;
		try {

			c = getAllItemsCursorInSortedOrder(categoryLinkId, 3);
			if (c != null) {
				try {
					listItems = new ArrayList<ItemList>();
					if (c.getCount() > 0) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							listItems.add(DBHelper.extractListItemFromCursor(c));
							c.moveToNext();
						}
					}
				} catch (Exception e) {
					Log.e("uc_item_query", "Exception while trying to query items for category link id = " + categoryLinkId, e);
				}
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return listItems;
	}

	/**
	 * An unknown name still commits an empty transaction. The latest delta advances only when some
	 * row was actually marked.
	 */
	public void deleteListWithListName(String listName) {
		db.beginTransaction();
		try {
			String myListsLinkId = getMyListsLinkId(listName);
			if (myListsLinkId != null) {
				long newDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				int count = deleteListWithoutTransaction(myListsLinkId, newDelta);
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

		long currentTime = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
		values.put("I_STATUS", 2);
		values.put("I_STATUS_DELTA", delta);
		values.put("I_STATUS_LMD", currentTime);
		values.put("I_MAX_DELTA", delta);
		return db.update("emkf_list", values, "_id = " + itemId + " and I_STATUS = 1", null);

	}

	/**
	 * List ids are read out in full before any purge, because the purge deletes from
	 * emkf_user_list, the table the cursor reads. On failure everything rolls back, but the
	 * returned total still counts rows deleted before the exception.
	 */
	public int purgeNotSharedLists() {

		String myEmailId = getUsername();
		Cursor c = null;
		int totalCount = 0;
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

		int count = 0;
		String[] whereArgs = new String[] { String.valueOf(myListsLinkId) };
		count += db.delete("emkf_list", "ML_ID = ?", whereArgs);
		count += db.delete("emkf_category", "ML_ID = ?", whereArgs);
		count += db.delete("emkf_my_lists", "ML_ID = ?", whereArgs);
		count += db.delete("emkf_user_list", "ML_ID = ?", whereArgs);
		return count;
	}

	/**
	 * Marks the share as status 2 rather than removing it, and stamps the given delta and the
	 * current time.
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
	 * Changes only the permit flag; no delta or time is recorded.
	 */
	public int deletePermitStatusInMyListsWithoutTransaction(String myListsLinkId) {
		ContentValues values = new ContentValues();
		values.put("ML_PERMIT", 2);
		return db.update("emkf_my_lists", values, "ML_ID = ?", new String[] { String.valueOf(myListsLinkId) });
	}

	/**
	 * Items are marked before their category. Both updates require status 1, so deleting twice
	 * returns 0 the second time.
	 */
	public int deleteCategoryWithoutTransaction(String categoryLinkId, long delta) {

		long currentTime = GeneralUtility.getCurrentTime();
		int count = 0;

		ContentValues itemValues = new ContentValues();
		itemValues.put("I_STATUS", 2);
		itemValues.put("I_STATUS_DELTA", delta);
		itemValues.put("I_STATUS_LMD", currentTime);
		itemValues.put("I_MAX_DELTA", delta);
		count += db.update("emkf_list", itemValues, "C_ID = ? and I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });

		ContentValues categoryValues = new ContentValues();
		categoryValues.put("O_STATUS", 2);
		categoryValues.put("O_STATUS_DELTA", delta);
		categoryValues.put("O_STATUS_LMD", currentTime);
		categoryValues.put("C_MAX_DELTA", delta);
		count += db.update("emkf_category", categoryValues, "C_ID = ? and O_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });
		return count;
	}

	/*
	 * This will not actually delete the list; it only marks its items,
	 * categories and the list itself as deleted
	 */
	public int deleteListWithoutTransaction(String listLinkId, long delta) {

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
		myListValues.put("ML_MAX_DELTA", delta);
		count += db.update("emkf_my_lists", myListValues, "ML_ID = ? and O_STATUS = 1",
				new String[] { String.valueOf(listLinkId) });
		return count;
	}

	/**
	 * A missing list leaves myListsLinkId null, and the method commits without changes.
	 */
	public void deleteList(long id) {
		db.beginTransaction();
		try {
			String myListsLinkId = null;
			MyList myList = getMyList(Long.valueOf(id));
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
	 * Swaps order values with the preceding list and returns the moved list's new order, or -1.
	 * Order 1 or lower is already first. A missing list throws, is logged, and -1 is returned.
	 */
	public int moveUpMyList(Long myListId) {
		db.beginTransaction();
		try {
			MyList myList = getMyList(myListId);
			int myListsOrder = myList.getOrder();
			if (myListsOrder <= 1) {
				return -1;
			}
			MyList previousList = getPreviousMyList(myListsOrder);
			if (previousList == null) {
				return -1;
			}
			long newDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;
			// For example, a list at order 3 with the previous list at 2 becomes 2, the other
			// becomes 3, and 2 is returned. Each list gets its own delta because deltas are
			// tracked per list.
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
			return previousList.getOrder();
		} catch (Exception e) {
			Log.e("uc_mylists_query", "Exception while trying to update order of MY LIST with id = " + myListId, e);
		} finally {
			db.endTransaction();
		}
		return -1;
	}

}
