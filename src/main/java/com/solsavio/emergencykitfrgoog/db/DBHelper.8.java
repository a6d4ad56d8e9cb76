package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solsavio.emergencykitfrgoog.R;
import com.solsavio.emergencykitfrgoog.constants.Constants;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.FileRow;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBHelper
{
	private SQLiteDatabase db;

	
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
							if ( GeneralUtility.isValid(itemList.getQuantity()) )
							{
								strb.append("       ");
								isQuantityMeasurementExist = true;
								strb.append(itemList.getQuantity());
								strb.append(" ");
								strb.append(ctx.getResources().getText(R.string.qtyinitemscreen));
								strb.append("    ");
							}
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
						itemCursor.close();
						strb.append("\n");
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


	public boolean isPasswordSet()
	{
		String dbHashedPassword = getPersonalPassword();
		return GeneralUtility.isValid(dbHashedPassword);
	}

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
	
	public boolean isItTimeToCheckTime()
	{
		boolean isItTime = true;
		long lastServerTimeCheck = getLastTimeCheck();
		
		if ( lastServerTimeCheck != -1 )
		{
			long currentTime = GeneralUtility.getCurrentTime();
			long timeCheckInterval = getTimeCheckInterval();
			
			if ( (currentTime - lastServerTimeCheck) < timeCheckInterval )
			{
				isItTime = false;
			}
		}
		
		return isItTime;
	}

	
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
	
	public void populateGoogleIAPPurchaseStatus()
	{
		Cursor c = null;
		try
		{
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
					updateLastAccessed();
					result = true;
				}
			}
		}

		return result;
	}
	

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

	public void updateCurrentLatestClientDeltaWithoutTransaction(final String myListsLinkId, final long delta)
	{
		ContentValues values = new ContentValues();
		values.put("ML_CURR_LATEST_CLIENT_DELTA", delta);
		db.update("emkf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}
	
	public void updateClientDeltaSyncedWithServer(final String myListsLinkId, final long delta)
	{
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SYNC_SERVER", delta);
		db.update("emkf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}

	public void updateClientDeltaSentToServer(final String myListsLinkId, final long delta)
	{
		ContentValues values = new ContentValues();
		values.put("ML_CLIENT_DELTA_SENT_SERVER", delta);
		db.update("emkf_my_lists", values, "ML_ID = '" + myListsLinkId + "'", null);
	}	
	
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

			while ( isListNameExists(newNameOfList) )
			{
				newNameOfList = newNameOfList+" Copy";
			}

			String toMyListsLinkId = createNewEmptyListWithException(newNameOfList);
			MyList toMyList = getMyList(toMyListsLinkId);

			boolean pasteListIntoList = pasteListIntoList(listIdToDuplicate,
					toMyList.getId(), 1);

			if ( !pasteListIntoList )
			{
				return pasteListIntoList;
			}

			int fromMyListOrder = fromDuplicateList.getOrder();
			int toMyListOrder = toMyList.getOrder();
			
			MyList nextMyList = getNextMyList(fromMyListOrder);

			int nextMyListOrder = nextMyList.getOrder();
			
			// Move the copy up until it sits right after the original list
			while (toMyListOrder != nextMyListOrder && toMyListOrder > 0)
			{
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
			
			Category nextCategory = getNextCategory(fromCategoryMyListsLinkId, fromCategoryOrder);

			int nextCategoryOrder = nextCategory.getOrder();
			
			// Move the copy up until it sits right after the original category
			while (toCategoryOrder != nextCategoryOrder && toCategoryOrder > 0)
			{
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
}
