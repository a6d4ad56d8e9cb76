package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.IPasteable;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.model.PasteableCategory;
import com.solsavio.emergencykitfrgoog.model.PasteableItem;
import com.solsavio.emergencykitfrgoog.model.PasteableList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every write below runs on db and stamps changed rows with a per-list change counter. The counter
 * is the list's latest client delta plus one, so rows changed in one call share one value.
 */
public class DBHelper {
	/**
	 * Member variables
	 */
    private Context ctx;
    private SQLiteDatabase db;
    
    /**
     * Deletes all checked items in category, list or all
     *
     * @param myListsLinkId
     * @param categoryLinkId
     */
    public void deleteAllCheckedItems(String myListsLinkId, String categoryLinkId) {
        db.beginTransaction();
        try {
            if (categoryLinkId != null) {
                Category category = getCategory(categoryLinkId);

                // The counter belongs to the list, not the category, so the owning list is looked
                // up first. If the list's latest delta is 7, the rows get 8 and the list records
                // 8.
                long newTotalDelta = getCurrentLatestClientDelta(category.getMyListsLinkId()) + 1;
                long currentTime = GeneralUtility.getCurrentTime();

                ContentValues args = new ContentValues();
                // This is a soft delete: I_STATUS 2 keeps the row so the removal can still be
                // picked up by getAllItemsCursorForSync. I_MAX_DELTA is raised with I_STATUS_DELTA
                // for the same reason.
                args.put("I_STATUS", Integer.valueOf(2));
                args.put("I_STATUS_DELTA", newTotalDelta);
                args.put("I_STATUS_LMD", currentTime);
                args.put("I_MAX_DELTA", newTotalDelta);

                // Only checked (STATE 1) rows that are still live (I_STATUS 1) are touched, so a
                // repeated call changes nothing.
                int totalRowsAffected = db.update("emkf_list", args, "C_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });

                // The list's latest delta only advances when a row really changed, so a no-op call
                // does not create an empty change step.
                if (totalRowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(category.getMyListsLinkId(), newTotalDelta);
                }

            } else if (myListsLinkId != null) {
                long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
                long currentTime = GeneralUtility.getCurrentTime();

                ContentValues args = new ContentValues();
                args.put("I_STATUS", Integer.valueOf(2));
                args.put("I_STATUS_DELTA", newTotalDelta);
                args.put("I_STATUS_LMD", currentTime);
                args.put("I_MAX_DELTA", newTotalDelta);

                int totalRowsAffected = db.update("emkf_list", args, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(myListsLinkId) });

                if (totalRowsAffected > 0) {
                    updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
                }

            } else if (myListsLinkId == null && categoryLinkId == null) {
                List<MyList> myLists = getAllLists();

                for (MyList myList : myLists) {
                    long newTotalDelta = getCurrentLatestClientDelta(myList.getMyListsLinkId()) + 1;
                    long currentTime = GeneralUtility.getCurrentTime();

                    ContentValues args = new ContentValues();
                    args.put("I_STATUS", Integer.valueOf(2));
                    args.put("I_STATUS_DELTA", newTotalDelta);
                    args.put("I_STATUS_LMD", currentTime);
                    args.put("I_MAX_DELTA", newTotalDelta);

                    int totalRowsAffected = db.update("emkf_list", args, "ML_ID = ? AND STATE = 1 AND I_STATUS = 1", new String[] { String.valueOf(myList.getMyListsLinkId()) });

                    if (totalRowsAffected > 0) {
                        updateCurrentLatestClientDeltaWithoutTransaction(myList.getMyListsLinkId(), newTotalDelta);
                    }
                }
            }
            // This is reached only if nothing threw. Otherwise endTransaction rolls back every
            // list's update together. The exception is only logged, so callers get no signal of
            // failure.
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
        // An empty map touches nothing, records no delta and still returns true.
        boolean successful = true;
		try {
			
			// All ids in the map are treated as belonging to one list. The counter and list are
			// taken from whichever id the key set yields first, and every row is stamped with that
			// one value.
			Set<Integer> itemIds = updatedItemOrderMap.keySet();
			Long newTotalDelta = null;
			String myListsLinkId = null;
			int totalRowsAffected = 0;
			
			//Loop through all items and update them
			for (int itemId : itemIds) {
				// Unboxing a null order throws. The catch then rolls everything back and returns
				// false.
				int order = updatedItemOrderMap.get(itemId);
				
				if (newTotalDelta == null) {
					ItemList item = getItem(Long.valueOf(itemId));
					myListsLinkId = item.getMyListsLinkId();
					newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
				}
				
				int rowsAffected = editItemOrderWithoutTransaction(Long.valueOf(itemId), order, newTotalDelta);
				totalRowsAffected += rowsAffected;
			}
			
			// The list delta is recorded once after the loop, and only if some row changed. All
			// reordered rows therefore share a single step.
			if (newTotalDelta != null && myListsLinkId != null && totalRowsAffected > 0) {
        		// order updated, record the new latest client delta of the list
        		updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newTotalDelta);
        	}
        	db.setTransactionSuccessful();
        	
		} catch (Exception e) {
        	Log.e("uc_item_update", "Exception while updating order", e);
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
			
			// Same rule as updateOrderForAllItems: the first category decides the list and counter
			// for the whole batch.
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
			
			Set<Integer> myListsIds = updatedMyListsOrderMap.keySet();
			
			//Loop through all my lists and update them
			for (int myListsId : myListsIds) {
				int order = updatedMyListsOrderMap.get(myListsId);
				
				// Unlike items and categories, each list gets its own counter, because each list
				// id carries a separate delta.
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
        try {
        	
        	Category category = getCategory(categoryLinkId);
        	String myListsLinkId = category.getMyListsLinkId();
        	
        	long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
        	long currentTime = GeneralUtility.getCurrentTime();

        	ContentValues args = new ContentValues();
            args.put("STATE", Integer.valueOf(state));
            args.put("STATE_DELTA", newTotalDelta);
            args.put("STATE_LMD", currentTime);
            args.put("I_MAX_DELTA", newTotalDelta);
        	
			// Rows already in the target state are excluded, so they keep their old STATE_DELTA
			// and are not re-sent by a sync. The int state is written straight into the clause.
			int totalRowsAffected = db.update("emkf_list", args,
					"C_ID = ? and STATE != " + state + " and I_STATUS = 1", new String[] { String.valueOf(categoryLinkId) });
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
        	
        	// Same as updateAllActiveItems but scoped to a whole list, so no category lookup is
        	// needed to find the counter's owner.
        	long newTotalDelta = getCurrentLatestClientDelta(myListsLinkId) + 1;
        	long currentTime = GeneralUtility.getCurrentTime();
        	
        	ContentValues args = new ContentValues();
            args.put("STATE", Integer.valueOf(state));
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
		// STATE 1 means checked and 0 unchecked, matching the STATE filters in the count queries
		// below.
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
		// The count is the cursor's row count, and it includes checked and unchecked live items. A
		// failed query also yields 0, so errors cannot be told apart from an empty category.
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
		// emkf_copmov is expected to hold exactly one row. Zero or several rows give null, so a
		// stale extra row blocks pasting until it is cleared.
		IPasteable pasteable = null;
		Cursor c = null;
		try {
			c = db.query(false, "emkf_copmov", null, null, null, null, null, null, null);
			if (c == null) {
				return null;
			} else if (c.getCount() < 1 || c.getCount() > 1) {
				return null;
			} else {
				//expect only 1 item in cursor at a time
				c.moveToFirst();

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
						return null;
				}

				pasteable.setCopyOrMove(copyOrMove);
				pasteable.setId(id);
				pasteable.setName(name);
				// The pasteable gets this helper's Context so it can act on its own when pasted.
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
	
	public int getTotalNumberOfLists() {
		int totalNumberOfLists = 0;
		Cursor c = null;
		try {
			// Only live lists with ML_PERMIT 1 are counted, the same filter
			// getAllListsCursorInSortedOrder uses.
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
			
			// The sort type is read on every call, so a changed setting applies to the next query.
			// COLLATE NOCASE makes title sorting ignore case.
			int sortOrder = getCategorySortType();
			
			switch(sortOrder){
				case 0:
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
					// Any sort type other than 0 or 1 falls back to the user's manual C_ORDER.
					c = db.query(false, "emkf_category", null, "ML_ID = ? and O_STATUS = 1",
							new String[] { String.valueOf(myListsLinkId) }, null, null,
							"C_ORDER ASC ", null);
					break;
			}
		} catch (Exception e) {
			Log.e("uc_cat_query", "Unable to query for all active categories " , e);
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		// The cursor is returned open, and the caller must close it. It is null when the query
		// failed.
		return c;
	}
	
	/**
	 * Sort type 0: title ascending, 1: title descending, otherwise custom order.
	 */
	public Cursor getAllListsCursorInSortedOrder() { 
		Cursor c = null;
		try {
			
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
	
	public Cursor getAllListsCursorForSync() {
		Cursor c = null;
		try {
			// All rows are returned, including deleted and unpermitted ones, so a sync sees every
			// list's state.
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
			// Uses a strict "greater than" comparison: passing the delta from the last sync
			// returns only rows changed after it. For example, sinceDelta 7 returns rows stamped 8
			// or higher. Passing 0 returns every row whose max delta is above 0.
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
			// I_MAX_DELTA is raised by every item write above, so this catches state, status and
			// order changes alike. Soft-deleted rows are included.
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
			// Unlike getAllUserListsCursorForSync, this ignores deltas and returns every live user
			// list row of the list.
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
}
