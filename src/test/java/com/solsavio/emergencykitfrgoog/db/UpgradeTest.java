/*
 * Writes database files in the old schemas with raw SQL, lets DBHelper upgrade them and checks the
 * upgraded data. The order matters: openOldDatabase drops the shared helper before deleting and
 * rebuilding the file, and assertVersion5 drops it again to read the stored version through a
 * plain connection before reopening the helper for the assertions.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import java.util.Arrays;
import org.junit.Test;

/**
 * Opens database files of the versions 2, 3 and 4, with the tables and columns that the upgrade
 * steps read, through DBHelper.
 */
public class UpgradeTest extends DBHelperTestCase {

	/**
	 * In version 2 there is no list table; upgradeFromVersion2 expects its category row with C_ID
	 * 0.0 to come out as a list.
	 */
	private static final String V2_CATEGORY = "CREATE TABLE emkf_category (_id INTEGER PRIMARY KEY autoincrement, C_ID TEXT NOT NULL, "
			+ "O_TITLE TEXT NOT NULL, M_TITLE TEXT, STATE INTEGER, C_ORDER INTEGER, CREATED_BY TEXT NOT NULL)";
	private static final String V2_LIST = "CREATE TABLE emkf_list (_id INTEGER PRIMARY KEY autoincrement, I_ID TEXT NOT NULL, "
			+ "C_ID TEXT NOT NULL, O_TITLE TEXT NOT NULL, M_TITLE TEXT, I_ORDER INTEGER, STATE INTEGER, CREATED_BY TEXT NOT NULL)";
	/**
	 * The V2 table statements are reused with ML_ID inserted right after C_ID, so the version-3
	 * inserts can name it.
	 */
	private static final String[] V3 = { "CREATE TABLE emkf_copmov (_id INTEGER PRIMARY KEY autoincrement, CM_TY INTEGER, "
			+ "CM_TY_ID INTEGER, CM_TY_NAME TEXT, CM_CP_MV INTEGER)",
			"CREATE TABLE emkf_settings (_id INTEGER PRIMARY KEY autoincrement, SE_KEY TEXT NOT NULL, SE_VALUE TEXT NOT NULL)",
			"INSERT INTO emkf_settings (SE_KEY, SE_VALUE) VALUES ('ex_p', '/old/'), ('l_b', '1')",
			"CREATE TABLE emkf_my_lists (_id INTEGER PRIMARY KEY autoincrement, O_TITLE TEXT NOT NULL, ML_ID TEXT NOT NULL)",
			V2_CATEGORY.replace("C_ID TEXT NOT NULL,", "C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL,"),
			V2_LIST.replace("C_ID TEXT NOT NULL,", "C_ID TEXT NOT NULL, ML_ID TEXT NOT NULL,"),
			"INSERT INTO emkf_my_lists (O_TITLE, ML_ID) VALUES ('Work', 'ml-w'), ('Car', 'ml-c')",
			"INSERT INTO emkf_category (C_ID, ML_ID, O_TITLE, M_TITLE, C_ORDER, CREATED_BY) VALUES ('c-1', 'ml-c', 'Trunk', 'Boot', 1, 'u')",
			"INSERT INTO emkf_list (I_ID, C_ID, ML_ID, O_TITLE, I_ORDER, STATE, CREATED_BY) VALUES ('i-1', 'c-1', 'ml-c', 'Jack', 1, 1, 'u')" };
	/**
	 * Runs after V3: adds the order, notes, quantity and measurement columns, sets ML_ORDER from
	 * _id, and stores settings the upgrade keeps, such as l_mu 5, which becomes the default unit
	 * index.
	 */
	private static final String[] V4 = { "ALTER TABLE emkf_my_lists ADD ML_ORDER INTEGER", "UPDATE emkf_my_lists SET ML_ORDER = _id",
			"ALTER TABLE emkf_list ADD I_NOTES TEXT", "ALTER TABLE emkf_list ADD I_QTY REAL DEFAULT -1999999.0",
			"ALTER TABLE emkf_list ADD I_MSR_A REAL DEFAULT -1999999.0", "ALTER TABLE emkf_list ADD I_MSR_U TEXT",
			"UPDATE emkf_list SET I_QTY = 2, I_NOTES = 'Spare'",
			"INSERT INTO emkf_settings (SE_KEY, SE_VALUE) VALUES ('myl_s', '0'), ('c_s', '2'), ('i_s', '2'), ('l_mu', '5'), "
					+ "('i_cb', '3'), ('beta', '1416027600000')" };

	/**
	 * cleanup runs first so no open helper holds the file while it is deleted and rebuilt;
	 * setVersion stores the old version, from which getDBHelper then upgrades.
	 */
	private void openOldDatabase(int version, String[]... statements) {
		DBHelper.cleanup();
		context.deleteDatabase("j_emkf_checklist");
		SQLiteDatabase old = context.openOrCreateDatabase("j_emkf_checklist", 0, null);
		for (String[] group : statements) {
			for (String sql : group) {
				old.execSQL(sql);
			}
		}
		old.setVersion(version);
		old.close();
		db = DBHelper.getDBHelper(context);
	}

	private void assertVersion5() {
		DBHelper.cleanup();
		// A plain connection reads the version exactly as the upgrade stored it, not through the
		// helper.
		SQLiteDatabase upgraded = context.openOrCreateDatabase("j_emkf_checklist", 0, null);
		assertEquals(5, upgraded.getVersion());
		upgraded.close();
		db = DBHelper.getDBHelper(context);
	}

	@Test
	public void upgradeFromVersion2() {
		openOldDatabase(2, new String[] { V2_CATEGORY, V2_LIST,
				"INSERT INTO emkf_category (C_ID, O_TITLE, STATE, C_ORDER, CREATED_BY) VALUES ('0.0', 'Family Kit', 0, 0, 'u'), "
						+ "('c-1', 'Water', 0, 1, 'u'), ('c-2', 'Gone', 1, 2, 'u')",
				"INSERT INTO emkf_list (I_ID, C_ID, O_TITLE, M_TITLE, I_ORDER, STATE, CREATED_BY) VALUES "
						+ "('i-1', 'c-1', 'Bottles', 'Big bottles', 1, 1, 'u'), ('i-2', 'c-1', 'Cups', NULL, 2, 2, 'u')" });
		// Family Kit becomes the list and the help list is added; Water, in state 0, turns into
		// status 1, while Gone in state 1 and Cups in state 2 are not shown, and Bottles shows its
		// modified title.
		assertVersion5();
		assertEquals(Arrays.asList("Family Kit", "Help For Updated Version"), listTitles());
		String familyKit = db.getMyListsLinkId("Family Kit");
		assertEquals(Arrays.asList("Water"), titles(db.getAllCategoriesCursorInSortedOrder(familyKit)));
		Category water = db.getCategory("c-1");
		assertEquals(familyKit, water.getMyListsLinkId());
		assertEquals(1, water.getStatus());
		ItemList bottles = db.getItem("i-1");
		assertEquals(Arrays.asList("Big bottles"), itemTitles("c-1"));
		assertEquals(1, bottles.getState());
		assertEquals(familyKit, bottles.getMyListsLinkId());
		assertEquals(2, db.getMyListsSortType());
		assertEquals("TEMP", db.getUsername());
		assertTrue(db.amIListOwner(familyKit));
	}

	@Test
	public void upgradeFromVersion3() {
		openOldDatabase(3, V3);
		assertVersion5();
		// With no quantity column in version 3 the default -1999999 is read, the unit index falls
		// back to 13, and the ex_p export path is kept.
		assertEquals(Arrays.asList("Car", "Work", "Help For Updated Version"), listTitles());
		assertEquals(Arrays.asList("Boot"), titles(db.getAllCategoriesCursorInSortedOrder("ml-c")));
		ItemList jack = db.getItem("i-1");
		assertEquals("Jack", jack.getTitle());
		assertEquals(-1999999f, jack.getQuantity(), 0f);
		assertEquals(13, db.getDefaultMeasurementUnitIndex());
		assertEquals("/old/", db.getCurrentExportPath());
	}

	@Test
	public void upgradeFromVersion4() {
		openOldDatabase(4, V3, V4);
		assertVersion5();
		// ML_ORDER came from _id, so Car has order 2 both in its list row and in the own member
		// row, and its client delta starts at 1.
		assertEquals(Arrays.asList("Car", "Help For Updated Version", "Work"), listTitles());
		MyList car = db.getMyList("ml-c");
		assertEquals(2, car.getOrder());
		assertEquals(1, car.getCurrentLatestClientDelta());
		assertEquals(2, db.getUserList("TEMP", "ml-c").getOrder());
		ItemList jack = db.getItem("i-1");
		assertEquals("Spare", jack.getNotes());
		assertEquals(2f, jack.getQuantity(), 0f);
		assertEquals(1, jack.getStatus());
		assertEquals(5, db.getDefaultMeasurementUnitIndex());

		// the upgraded lists work as new ones do
		db.addNewItem("Triangle", "c-1", "ml-c");
		assertEquals(Arrays.asList("Jack", "Triangle"), itemTitles("c-1"));
		assertEquals(2, db.getMyList("ml-c").getCurrentLatestClientDelta());
	}
}
