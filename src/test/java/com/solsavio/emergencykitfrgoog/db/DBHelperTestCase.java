package com.solsavio.emergencykitfrgoog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the app's DBHelper on the application's Context, as the app does; the first run creates
 * the database with its settings and the two bundled lists.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DBHelperTestCase {

	protected Context context;
	protected DBHelper db;

	@Before
	public void openDatabase() {
		context = RuntimeEnvironment.getApplication();
		db = DBHelper.getDBHelper(context);
	}

	@After
	public void closeDatabase() {
		DBHelper.cleanup();
	}

	/** Writes a settings row the way an earlier run would have left it, then reopens the helper. */
	protected void storeSetting(String key, String value) {
		DBHelper.cleanup();
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("j_emkf_checklist").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues values = new ContentValues();
		values.put("SE_VALUE", value);
		raw.update("emkf_settings", values, "SE_KEY = ?", new String[] { key });
		raw.close();
		db = DBHelper.getDBHelper(context);
	}

	protected MyList list(String title) {
		return db.getMyList(db.getMyListsLinkId(title));
	}

	/** Creates an empty list and returns its link id. */
	protected String newList(String title) {
		db.createNewEmptyList(title);
		return db.getMyListsLinkId(title);
	}

	protected List<String> listTitles() {
		List<String> titles = new ArrayList<String>();
		for (MyList myList : db.getAllLists()) {
			titles.add(myList.getTitle());
		}
		return titles;
	}

	/** Titles of a cursor's rows, in its order; closes it. */
	protected static List<String> titles(Cursor c) {
		List<String> titles = new ArrayList<String>();
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("O_TITLE")));
		}
		c.close();
		return titles;
	}

	/** The link id (C_ID) of a list's active category. */
	protected String categoryLinkId(String listTitle, String categoryTitle) {
		Cursor c = db.getAllCategoriesCursorInSortedOrder(db.getMyListsLinkId(listTitle));
		String linkId = null;
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			if (categoryTitle.equals(c.getString(c.getColumnIndex("O_TITLE")))) {
				linkId = c.getString(c.getColumnIndex("C_ID"));
			}
		}
		c.close();
		return linkId;
	}

	/** The row id of an active item of a category. */
	protected long itemId(String categoryLinkId, String itemTitle) {
		for (ItemList item : db.getAllItems(categoryLinkId)) {
			if (itemTitle.equals(item.getTitle())) {
				return item.getId();
			}
		}
		throw new AssertionError("no item " + itemTitle);
	}

	protected List<String> itemTitles(String categoryLinkId) {
		List<String> titles = new ArrayList<String>();
		for (ItemList item : db.getAllItems(categoryLinkId)) {
			titles.add(item.getTitle());
		}
		return titles;
	}
}
