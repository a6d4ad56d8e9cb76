package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.model.UserList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

    private SQLiteDatabase db;

    /**
     * Extract mylist from cursor
     */
    private static MyList extractMyListFromCursor(Cursor c) {
        // The cursor must already sit on a row and expose every column read below. The queries
        // feeding it pass a null projection, so all columns are present. The last four values are
        // the list's client and server sync counters, copied as stored.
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
        // The caller owns the returned cursor and must close it. Null comes back when the query
        // throws.
        boolean cursorOpened = false;
        Cursor c = null;
        String[] selectionArgs = new String[]{String.valueOf(categoryLinkId)};
        try {
            int sortType = getItemSortType();
            int checkedBehavior = checkedOptionOverride;
            // -1 means "use the saved preference". Any other value, including an unknown one, is
            // used as given.
            if (checkedBehavior == -1) {
                checkedBehavior = getCheckedBehavior();
            }
            // sort type: 0 = a-z, 1 = z-a, other = item order
            // checked behavior: 0 = only STATE 0 items, 1 = STATE ascending, 2 = STATE descending
            switch (sortType) {
                case 0:
                    switch (checkedBehavior) {
                        case 0:
                            // Checked behavior 0 keeps only STATE = 0 rows, so no STATE ordering
                            // is needed. Titles compare case-insensitively, so "apple" comes
                            // before "Banana".
                            c = db.query(false, "emkf_list", null,
                                    "C_ID = ? and STATE = 0 and I_STATUS = 1", selectionArgs, null, null,
                                    "O_TITLE COLLATE NOCASE ASC ", null);
                            break;
                        case 1:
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
                            // An unrecognised checked behavior applies neither a STATE filter nor
                            // a STATE ordering.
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
                // Any sort type other than 0 or 1 falls back to the manual I_ORDER, ascending in
                // every branch.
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
            c = db.query(false, "emkf_my_lists", null,
                    "_id = " + id, null, null, null,
                    null, null);
            // Only an exact single match builds an object. Zero rows and duplicate rows for the
            // same id both give null. The id is concatenated into the SQL, so a null id becomes
            // "_id = null", which matches no row.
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
            c = db.query(false, "emkf_my_lists", null,
                    "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)}, null, null, null,
                    null);
            // A link id held by two rows also yields null rather than picking one of them.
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
            c = db.query(false, "emkf_user_list", null,
                    "UL_EMAIL_ID = ? and ML_ID = ?",
                    new String[]{String.valueOf(emailId), String.valueOf(myListsLinkId)}, null, null,
                    null, null);
            // A user list is identified by the pair of email id and list link id. Two rows for the
            // same pair return null.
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
        // The cursor must be positioned on a row of emkf_user_list with all of these columns.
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
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        MyList myList;
        try {
            c = getAllListsCursorInSortedOrder();
            // A missing cursor or zero rows leaves the result empty rather than null.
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
            // Rows added before an exception stay in the returned list, so a failure can yield a
            // partial result.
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
        Cursor c = null;
        List<MyList> allLists = new ArrayList<MyList>();
        MyList myList;
        try {
            // Rows come back in whatever order getAllListsCursorForSync gives, not the user's sort
            // order.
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

    public List<Category> getAllCategoriesForSync(long sinceDelta,
                                                  String myListsLinkId) {
        Cursor c = null;
        List<Category> allCategories = new ArrayList<Category>();
        Category category;
        try {
            // Which rows qualify for sinceDelta is decided by getAllCategoriesCursorForSync. This
            // method only turns them into Category objects.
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


    public List<ItemList> getAllItemsForSync(long sinceDelta,
                                             String myListsLinkId) {
        Cursor c = null;
        List<ItemList> allItems = new ArrayList<ItemList>();
        ItemList itemList;
        try {
            // Which rows qualify for sinceDelta is decided by getAllItemsCursorForSync. A failure
            // part way keeps the items gathered so far.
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
        // A single undeleted user list is the list on its own, and only a second one makes it
        // shared. A failed query gives an empty list, which reads as not shared.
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
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        UserList userList;
        try {
            // An exception is logged and gives an empty or partial list, never null, which
            // isListShared depends on.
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

    public List<UserList> getAllUserListsForSync(long sinceDelta,
                                                 String myListsLinkId) {
        Cursor c = null;
        List<UserList> allUserLists = new ArrayList<UserList>();
        UserList userList;
        try {
            // Selection by sinceDelta happens in getAllUserListsCursorForSync. Here each row is
            // only turned into a UserList.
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

    public ItemList getItem(Long id) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "emkf_list", null,
                    "_id = " + id, null, null, null,
                    null, null);
            // Exactly one row is required. Zero rows or duplicate _id rows return null.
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

    public ItemList getItem(String itemGuid) {
        Cursor c = null;
        ItemList listItem = null;
        try {
            c = db.query(false, "emkf_list", null,
                    "I_ID = ?", new String[]{String.valueOf(itemGuid)},
                    null, null, null, null);
            // An item GUID matching more than one row returns null, the same as no match.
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
        values.put("ML_ORDER", newOrder);

        // ML_ORDER is written without a delta or timestamp. Only the user-list row below records
        // the change for sync.
        totalRowsAffected += db.update("emkf_my_lists",
                values, "ML_ID = ?", new String[]{String.valueOf(myListsLinkId)});
        // we also need to update our order reference in the user list
        values = new ContentValues();
        // Only the current user's user-list row is updated, so other users' order values for the
        // same list stay as they were.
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
        // With both rows present this returns 1 + 1 = 2. A smaller result means one of the tables
        // had no matching row. No transaction is opened here, so the caller must wrap this call
        // for both updates to commit or roll back together.
        return totalRowsAffected;
    }

    /**
     * Edit the name of a category.
     */
    public void editCategory(Long id, String categoryTitle) {
        // The read of the current delta and both writes share one transaction, so the category and
        // the list counter change together or not at all.
        db.beginTransaction();
        try {
            // If the id matches no single category, getCategory returns null and the next line
            // throws. The catch below then leaves the transaction unmarked, so nothing is written.
            Category category = getCategory(id);
            String myListsLinkId = category.getMyListsLinkId();
            // Each edit takes the next value of the list's client delta. A current value of 41
            // stamps this change with 42, and that same number goes into the title delta and
            // C_MAX_DELTA.
            long newGloablDelta = getCurrentLatestClientDelta(
                    myListsLinkId) + 1;
            long lmd = GeneralUtility.getCurrentTime();
            ContentValues values = new ContentValues();
            values.put("O_TITLE",
                    categoryTitle);
            values.put("O_TITLE_DELTA",
                    newGloablDelta);
            values.put("O_TITLE_LMD", lmd);
            values.put("C_MAX_DELTA", newGloablDelta);
            int totalRowsAffected = db.update("emkf_category",
                    values,
                    "_id = " + id,
                    null);
            // update the myLists delta, if the update was succesful
            if (totalRowsAffected > 0) {
                // The counter only advances when a row actually changed, so an update that matched
                // nothing does not use up a delta value.
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newGloablDelta);
            }
            // if have gotten till here, the transaction is fine, so change the
            // status
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is logged and swallowed, so the caller gets no signal. Because
            // setTransactionSuccessful was never reached, endTransaction rolls the work back.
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
        // This neither opens a transaction nor advances the list's latest client delta. The caller
        // supplies the delta and is left with both.
        int totalRowsAffected = 0;
        ContentValues values;
        long lmd = GeneralUtility.getCurrentTime();
        values = new ContentValues();
        values.put("C_ORDER", newOrder);
        values.put("C_ORDER_DELTA", delta);
        values.put("C_ORDER_LMD", lmd);
        // C_MAX_DELTA is raised to the order delta so the row's newest change is visible as a
        // whole.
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
        // The item update and the list's delta change commit together or not at all.
        db.beginTransaction();
        try {
            // An id with no single matching item gives null here. The dereference below then
            // throws and the whole edit is rolled back.
            ItemList listItem = getItem(id);
            String myListsLinkId = listItem.getMyListsLinkId();
            long newGloablDelta = getCurrentLatestClientDelta(
                    myListsLinkId) + 1;
            long lmd = GeneralUtility.getCurrentTime();
            ContentValues values = new ContentValues();
            values.put("O_TITLE",
                    itemTitle);
            values.put("O_TITLE_DELTA",
                    newGloablDelta);
            values.put("O_TITLE_LMD", lmd);

            values.put("I_NOTES", notes);
            values.put("I_NOTES_DELTA",
                    newGloablDelta);
            values.put("I_NOTES_LMD", lmd);

            values.put("I_QTY", quantity);
            values.put("I_QTY_DELTA",
                    newGloablDelta);
            values.put("I_QTY_LMD",
                    lmd);

            values.put("I_MSR_A",
                    measurementAmount);
            values.put("I_MSR_A_DELTA",
                    newGloablDelta);
            values.put("I_MSR_A_LMD",
                    lmd);

            values.put("I_MSR_U",
                    measurementUnit);
            values.put("I_MSR_U_DELTA",
                    newGloablDelta);
            values.put("I_MSR_U_LMD",
                    lmd);

            // All five fields get the same delta and timestamp even when their value did not
            // change, so a sync sees every field of the item as edited.
            values.put("I_MAX_DELTA", newGloablDelta);
            int totalRowsAffected = db.update("emkf_list",
                    values,
                    "_id = " + id,
                    null);
            // if there was one list item successfully updated, we
            // updateed the global delta for the associated list
            if (totalRowsAffected > 0) {
                // The list's latest client delta moves to the new value only after the item row
                // was written, inside the same transaction.
                updateCurrentLatestClientDeltaWithoutTransaction(myListsLinkId, newGloablDelta);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("uc_item_update", "Unable to update item with id =" + id, e);
        } finally {
            db.endTransaction();
        }
    }
}
