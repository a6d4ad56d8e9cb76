package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.solsavio.emergencykitfrgoog.dto.CategoryDto;
import com.solsavio.emergencykitfrgoog.dto.ItemDto;
import com.solsavio.emergencykitfrgoog.dto.ListDto;
import com.solsavio.emergencykitfrgoog.dto.SyncDto;
import com.solsavio.emergencykitfrgoog.dto.UserListDto;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.model.UserList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

	private final DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db;
	
	/**
	 * Writes no transaction of its own, so the caller owns it. I_MAX_DELTA is set to the order
	 * delta so the row is picked up by the next sync. Returns the number of rows updated.
	 */
	private int editItemOrderWithoutTransaction(Long id, int newListOrder, long newDeltaForListOrder) {
		long now = GeneralUtility.getCurrentTime();
		ContentValues values = new ContentValues();
        values.put("I_ORDER", Integer.valueOf(newListOrder));
        values.put("I_ORDER_DELTA", Long.valueOf(newDeltaForListOrder));
        values.put("I_ORDER_LMD", Long.valueOf(now));
        values.put("I_MAX_DELTA", Long.valueOf(newDeltaForListOrder));
        
        return db.update("emkf_list", values, "_id = " + id, null);
	}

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
		// Reached only when the query throws, so 0 here cannot be told apart from a real maximum
		// of 0.
		return 0;
	}

	/**
	 * Returns 0 when the list row is missing or the query fails.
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
	
	public String getUsername() {
		return dbOpenHelper.getUsername(db);
	}
	
	public String getCloudPassword() {
		Cursor cursor = null;
		try {
			cursor = db.query(false, "emkf_settings",
							null, "SE_KEY = 'p'", null, null, null, null, null);
			// Zero matching rows or more than one both give null; no row is picked when the key is
			// duplicated.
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
	 * Builds the outgoing sync JSON and, as a side effect, writes a delta marker for every list.
	 * Calling it twice is therefore not read-only.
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
			listDto.setClientsServerDeltaBeforeSync(cList.getServerDeltaAlreadySyncedWithClient() + "");
			isChangesAvailable = false;
			// Only lists whose latest client delta is above the delta already synced with the
			// server gather changes. Every list still gets a ListDto with its guid and server
			// delta.
			if (cList.getCurrentLatestClientDelta() > cList.getClientDeltaSyncedWithServer()) {
				// Client has some new updates not yet sent to server
				sinceDelta = cList.getClientDeltaSyncedWithServer();
				// The list's own fields are checked only when its max delta passes sinceDelta. A
				// field is sent only when its delta is strictly greater: with sinceDelta 5, a
				// title delta of 6 is sent and a status delta of 5 is not.
				if (cList.getMaxDelta() > sinceDelta) {
					if (cList.getTitleDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setTitle(cList.getTitle());
						listDto.setTitleLmd(cList.getTitleLmd() + "");
					}
					if (cList.getStatusDelta() > sinceDelta) {
						isChangesAvailable = true;
						listDto.setStatus((cList.getStatus()) + "");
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
			// With nothing to send, the list is marked as synced up to its current delta at once.
			// Otherwise only the "sent" delta is recorded, and it is also carried in the DTO.
			if (!isChangesAvailable) {
				updateClientDeltaSyncedWithServer(cList.getMyListsLinkId(), cList.getCurrentLatestClientDelta());
			} else {
				listDto.setClientsClientDeltaSentToServer(cList.getCurrentLatestClientDelta() + "");
				updateClientDeltaSentToServer(cList.getMyListsLinkId(), cList.getCurrentLatestClientDelta());
			}
		}
		return syncDto.toJson();
	}
	
	private List<CategoryDto> getSyncableCategoryUpdates(long sinceDelta, String listId) {
		List<CategoryDto> categoryDtos = new ArrayList<CategoryDto>();
		List<Category> allDbCategories = getAllCategoriesForSync(sinceDelta, listId);
		CategoryDto categoryDto;
		for (Category dbCategory : allDbCategories) {
			categoryDto = new CategoryDto();
			// The guid is always set, so every row returned for the list is sent even when none of
			// its field deltas qualifies.
			categoryDto.setCategoryGuid(dbCategory.getListLinkId());
			if (dbCategory.getMyListsLinkIdDelta() > sinceDelta) {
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
	
	private List<ItemDto> getSyncableItemUpdates(long sinceDelta, String listId) {
		List<ItemDto> itemDtos = new ArrayList<ItemDto>();
		List<ItemList> allDbItems = getAllItemsForSync(sinceDelta, listId);
		ItemDto itemDto;
		for (ItemList dbItem : allDbItems) {
			itemDto = new ItemDto();
			// The item guid is always sent; each other field goes out only when its own delta
			// exceeds sinceDelta.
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
	
	private List<UserListDto> getSyncableUserListUpdates(long sinceDelta, String listId) {
		List<UserListDto> userListDtos = new ArrayList<UserListDto>();
		List<UserList> allDbUserLists = getAllUserListsForSync(sinceDelta, listId);
		UserListDto userListDto;
		for (UserList dbUserList : allDbUserLists) {
			userListDto = new UserListDto();
			// The email id is always set and identifies the row; the other fields follow the same
			// per-field delta rule.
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
	 * Only a global status of 55 lets any list be applied; any other value is returned untouched.
	 * A null or non-numeric status makes parseInt throw, and that is not caught here.
	 */
	public int applyCloudSyncChanges(String json) {
		SyncDto syncDto = new SyncDto();
		syncDto.fromJson(json);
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
			currentSyncStatus = Integer.parseInt(listDto.getSyncStatus());
			// A non-55 status on one list is folded into the global result, but that list's
			// updates are still applied below.
			if (currentSyncStatus != 55) {
				syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, currentSyncStatus);
			}
			
			// A failure on one list is recorded as status 57 and the loop goes on, so the other
			// lists are still applied.
			try {
				updateServerSyncUpdates(listDto);
				
			} catch (Exception e) {
				syncGlobalStatus = getConsolidatedSyncStatus(syncGlobalStatus, 57);
			}
		}
		return syncGlobalStatus;
	}

}
