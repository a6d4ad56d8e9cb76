package com.solsavio.emergencykitfrgoog.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;

/**
 * Reads and reorders lists, categories and items in SQLite. Every change adds one to the per-list
 * client delta and stamps that value on the touched rows, so all rows changed by one swap or
 * delete share a single delta.
 */
public class DBHelper{

	private SQLiteDatabase db;

	/**
	 * Swaps the category with the nearest active category above it in the same list. Returns the
	 * order the category now holds, or -1 if nothing moved or an error was logged. Example: a
	 * category at order 3 whose previous active neighbour is at 1 (order 2 not active) ends at 1,
	 * the neighbour ends at 3, and 1 is returned.
	 */
	public int moveUpCategory(Long categoryId) {
		int returnValue = -1;
		db.beginTransaction();
		try {
			Category category = getCategory(categoryId);
			int currentOrder = category.getOrder();
			// Orders start at 1, so order 1 has nothing above it.
			if(currentOrder > 1) { // only if current order is not first
                Category topBar = getPreviousCategory(category.getMyListsLinkId(), currentOrder);
                if(topBar != null){
                    // The counter is read, incremented and written inside this transaction, so no
                    // other writer can take the same value in between.
                    long currentLatestClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId());
                    currentLatestClientDelta++;
                    // Both rows get the same delta. With a counter of 7, both are stamped 8 and 8
                    // is stored.
                    int affectedRows = editCategoryOrderWithoutTransaction(category.getId(), topBar.getOrder(), currentLatestClientDelta);
                    affectedRows += editCategoryOrderWithoutTransaction(topBar.getId(),currentOrder, currentLatestClientDelta);
                    // The stored counter advances only when at least one row changed.
                    if(affectedRows > 0){
                        updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), currentLatestClientDelta);
                    }
                    // This is reached even when no row changed. An exception before this point
                    // makes endTransaction roll back every write above.
                    db.setTransactionSuccessful();
                    returnValue = topBar.getOrder();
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
	 * Same swap, but downward. There is no order guard; a missing next active category ends the
	 * call without changes. Errors are only logged, so the caller cannot tell whether the move
	 * happened.
	 */
	public void moveDownCategory(Long categoryId) {
		db.beginTransaction();
		try{
			Category category = getCategory(categoryId);
			int currentOrder = category.getOrder();
			Category bottomBar = getNextCategory(category.getMyListsLinkId(), currentOrder);
			if(bottomBar != null){
				long currentLatestClientDelta = getCurrentLatestClientDelta(category.getMyListsLinkId());
				currentLatestClientDelta++;
				int affectedRows = editCategoryOrderWithoutTransaction(category.getId(), bottomBar.getOrder(), currentLatestClientDelta);
				affectedRows += editCategoryOrderWithoutTransaction(bottomBar.getId(),currentOrder, currentLatestClientDelta);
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
	 * Returns the nearest list with a lower ML_ORDER that has O_STATUS 1 and ML_PERMIT 1. Returns
	 * null when there is none or the query fails.
	 */
	private MyList getPreviousMyList(int currentOrder) {
		MyList toReturn = null; 
		Cursor c = null;
		try{
			// Sorting descending with limit 1 picks the closest lower order, not the lowest one.
			c = db.query(false, "emkf_my_lists", null, "ML_ORDER < '" + currentOrder + "'" + " and " +
					"O_STATUS = 1" + " and " +
					"ML_PERMIT = 1", null, null, null, "ML_ORDER DESC ", "1");
			// Any count other than exactly one yields null, so the check below always passes.
			// Returning inside try still runs finally, so the cursor is closed on every path.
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
	 * Like getPreviousMyList, but limited to active categories of one list. The ML_ID is passed as
	 * a bound argument.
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
	 * The caller must position the cursor on a row. Every column read here must be in the result,
	 * which the null projections in this class provide.
	 */
	private static Category extractCategoryFromCursor(Cursor c) {
		Category category = new Category();
		category.setId(c.getLong(c.getColumnIndex("_id")));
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
	 * Mirror of getPreviousMyList. Ascending order with limit 1 gives the closest higher order.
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
	 * Mirror of getPreviousCategory for the next active category in the same list.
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
	 * Returns 1 when the username is TEMP in any letter case, otherwise 2.
	 */
	public int getCloudSyncStatus(){
		String username = getUsername();
		if(username.equalsIgnoreCase("TEMP")){
			return 1;
		}
		return 2;
	}

	public int getMyListsSortType() {
		return getSortType("myl_s");
	}

	public int getCategorySortType() {
		return getSortType("c_s");
	}

	public int getItemSortType() {
		return getSortType("i_s");
	}

	/**
	 * Returns -1 when the l_mu setting is missing, duplicated or unreadable, so callers must read
	 * -1 as unset.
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
	 * Reads an integer setting by key. A missing row, duplicate rows and errors all give -1, which
	 * cannot be told apart from a stored -1.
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
	 * Returns null unless exactly one ex_p row can be read.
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
	 * Runs inside the caller's transaction with the caller's delta. It does not advance the stored
	 * counter and ignores affected-row counts. Exceptions are not caught here and reach the
	 * caller. Returns the item's new order, or -1.
	 */
	public int moveUpItemListWithoutTransaction(Long itemListId, long delta) {
		int returnValue = -1;
		ItemList itemToMoveUp = getItem(itemListId);
		int currentOrder = itemToMoveUp.getOrder();
		if(currentOrder > 1) { // only if current order is not first
			// Neighbours are searched only within the item's category (C_ID), among items with
			// I_STATUS 1.
			ItemList topBar = getPreviousItemList(currentOrder, itemToMoveUp.getCategoryLinkId());
			if(topBar != null){
				editItemOrderWithoutTransaction(itemToMoveUp.getId(), topBar.getOrder(), delta);
				editItemOrderWithoutTransaction(topBar.getId(),currentOrder, delta);
				returnValue = topBar.getOrder();
			}
		}
		return returnValue;
	}

	public void moveDownItemList(Long itemListId) {
		db.beginTransaction();
		try{
			ItemList itemToMoveDown = getItem(itemListId);
			int currentOrder = itemToMoveDown.getOrder();
			ItemList bottomBar = getNextItemList(currentOrder, itemToMoveDown.getCategoryLinkId());
			if(bottomBar != null){
				// The counter is kept per list (ML_ID), not per category, even though the swap
				// stays within one category.
				long currentLatestClientDelta = getCurrentLatestClientDelta(itemToMoveDown.getMyListsLinkId());
				currentLatestClientDelta++;
				int affectedRows = editItemOrderWithoutTransaction(itemToMoveDown.getId(), bottomBar.getOrder(), currentLatestClientDelta);
				affectedRows += editItemOrderWithoutTransaction(bottomBar.getId(),currentOrder, currentLatestClientDelta);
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
	 * Returns the nearest lower I_ORDER among active items of the given category, or null.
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
	 * The cursor must already be on an emkf_list row that holds every column read below.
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
	 * Deletes with a fresh delta, and the counter advances only if a row was affected. A missing
	 * item ends in a logged exception and a rollback.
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
	 * A null list id commits an empty transaction and changes nothing.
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
	 * Same as deleteUserShare, but when the share row is removed it also clears the permit status
	 * of the list. Both writes sit in one transaction, so both commit or neither does.
	 */
	public void deleteMyUserShare(String emailId, String myListsLinkId) {
		db.beginTransaction();
		try {
			if(myListsLinkId != null){
				long currentLatestClientDelta = getCurrentLatestClientDelta(myListsLinkId);
				currentLatestClientDelta++;
				int affectedRows = deleteUserShareWithoutTransaction(emailId, myListsLinkId, currentLatestClientDelta);
				if(affectedRows > 0){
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
}
