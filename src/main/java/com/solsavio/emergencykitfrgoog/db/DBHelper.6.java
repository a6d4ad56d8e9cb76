package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.dto.CategoryDto;
import com.solsavio.emergencykitfrgoog.dto.ItemDto;
import com.solsavio.emergencykitfrgoog.dto.ListDto;
import com.solsavio.emergencykitfrgoog.dto.UserListDto;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.model.UserList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.List;

public class DBHelper
{
    private SQLiteDatabase db;

    /**
     * Merges a server list DTO, with its categories, items and user lists,
     * into the local database tables in a single transaction.
     */
    private void updateServerSyncUpdates( ListDto myListDto ) throws Exception
    {
	// A null DTO does nothing and opens no transaction.
	if ( myListDto != null )
	{
	    db.beginTransaction();
	
	    try
	    {

		// ********** MY LISTS **********

		// get shared list guid
		String returnedListsLinkId = myListDto.getListGuid();

		// Null means the list is not stored locally yet and is inserted below.
		MyList myList = getMyList(returnedListsLinkId);

		// Delta stamped onto every column written in this pass. A list not yet stored locally
		// keeps 1. An existing list starts from its stored synced delta, which the server's value
		// may replace below.
		long clientDelta = 1;

		// if local list exists
		if ( myList != null)
		{
		    clientDelta = myList.getClientDeltaSyncedWithServer();
		    
		    ContentValues myListUpdateValues = new ContentValues();

		    // if client delta sent to server
		    if (GeneralUtility.isValid(myListDto.getClientDeltaSyncedWithServer()) )
		    {
			// The server-supplied delta replaces the stored one for this pass and stamps every
			// column written below.
			clientDelta = Long.parseLong(myListDto
				.getClientDeltaSyncedWithServer());
			
			// if client delta sent server is new
			if ( myList.getClientDeltaSyncedWithServer() != clientDelta )
			{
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
			    myListUpdateValues.put("ML_SERVER_DELTA",
				    serverDelta);
			}
		    }

		    boolean shouldIUpdateMaxDelta = false;

		    // check for list title update
		    if ( GeneralUtility.isValid(myListDto.getTitleLmd()) )
		    {
			long titleLmd = Long.parseLong(myListDto.getTitleLmd());
			// The server value wins only when its last-modified stamp is strictly newer. With a
			// local stamp of 100, a server stamp of 100 changes nothing, while 120 overwrites the
			// title and stores 120. Replaying the same payload is therefore a no-op. The same rule
			// governs every field below.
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
			myListUpdateValues
			    .put("ML_MAX_DELTA", clientDelta);
		    }

		    // SQLiteDatabase.update throws IllegalArgumentException on empty ContentValues, so the
		    // call is made only when at least one column changed.
		    if(myListUpdateValues.size() >0)
		    {
			// update data
			db.update("emkf_my_lists", myListUpdateValues,
    			    "ML_ID = ?", new String[] { String.valueOf(returnedListsLinkId) });   
		    }
		    
		}
		else
		{
		    // New local list: the DTO's client delta is not read in this branch, so all three
		    // delta columns and the max delta start at 1.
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

		    db.insert("emkf_my_lists", null, newMyList);
		}


		// ********** CATEGORY LISTS **********

		List<CategoryDto> categories = myListDto.getCategories();
		// A null collection skips the section. Each category is looked up by guid to choose update
		// or insert.
		if (categories != null)
		{
		    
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
				// A re-pointed category takes the id of the list being merged, not a value carried
				// in the category DTO.
				if ( categoryList.getMyListsLinkIdLmd() < listGuidLmd )
				{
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
			    // Rows created from server data are marked as created by "_guest".
			    newCategory.put("CREATED_BY", "_guest");
			    // insert data  
			    db.insert("emkf_category", null,
				    newCategory);
			    
			}
		    }
		    
		}

		// ********** ITEM LISTS **********

		List<ItemDto> items = myListDto.getItems();
		// A null collection skips the section. Each item is looked up by guid to choose update or
		// insert.
		if (items != null)
		{
		    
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
				    // The item's category id comes from the item DTO itself, while its list id
				    // below is always the list being merged.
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
				    // Quantity and measurement amount are stored as floats; status, state and
				    // order as ints.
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
		// A null collection skips the section. Each entry is looked up by email and list id.
		if (userMyLists != null)
		{
		    for(UserListDto usermylist : userMyLists )
		    {
			
			// Compared with equals below, so a null email throws and rolls back the whole merge.
			String returnedUserListEmailId = usermylist.getEmailId();

			UserList userList = getUserList(returnedUserListEmailId,
				returnedListsLinkId);
			
			// Used to tell the signed-in account's row from other members' rows.
			String activeAccountEmailId = getUsername();
			// An absent status counts as 1, which never triggers the purge below.
			int userListStatus = 1;
			if ( GeneralUtility.isValid(usermylist.getStatus()) )
			{
			    userListStatus = Integer.parseInt(usermylist
				    .getStatus());
			}
			// the active account lost access to this list: drop it locally
			if ( userListStatus == 2 &&
				returnedUserListEmailId.equals(activeAccountEmailId) )
			{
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
					// ML_PERMIT.
					if(status == 1)
					{
					    permitValues.put("ML_PERMIT", Integer.valueOf(1));
					}
					else if(status == 2)
					{
					    permitValues.put("ML_PERMIT", Integer.valueOf(2));
					}
					db.update("emkf_my_lists",
						permitValues, "ML_ID = ?",
						new String[] { String.valueOf(returnedListsLinkId) });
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
					permitValues.put("ML_PERMIT", Integer.valueOf(1));
				    }
				    else if(status == 2)
				    {
					permitValues.put("ML_PERMIT", Integer.valueOf(2));
				    }
				    db.update("emkf_my_lists",
					    permitValues, "ML_ID = ?",
					    new String[] { String.valueOf(returnedListsLinkId) });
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
		// Reached only if every section finished. Any exception before this leaves the transaction
		// unmarked, so endTransaction rolls back every insert, update and purge made in this call.
		// That includes a NumberFormatException from any Long.parseLong, Integer.parseInt or
		// Float.parseFloat on a server string.
		db.setTransactionSuccessful();
	    }
	    catch (Exception e)
	    {
		Log.e("uc_syncupdate", "Exception while trying to update client tables after sync ", e );
		// Rethrown after logging so the caller learns the merge failed; the rollback itself
		// happens in the finally block.
		throw e;
	    }
	    finally
	    {
		// Always runs; commits only if the transaction was marked successful, otherwise rolls
		// back.
		db.endTransaction();
	    }
	}
    }
}
