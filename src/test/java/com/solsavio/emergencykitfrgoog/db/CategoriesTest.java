/*
 * Checks DBHelper's category operations against the Emergency Kit list as the first run leaves it,
 * with the categories Water, Food, First aid and Tools. Each test looks up the list's link id,
 * changes categories through the helper, then reads them back through
 * getAllCategoriesCursorInSortedOrder and the Category getters. Each change raises the list's
 * current latest client delta by one and stamps that value on the fields it changed. The counter
 * reads 1 before any change, so the expected deltas follow the order of calls in each test.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.emergencykitfrgoog.model.Category;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class CategoriesTest extends DBHelperTestCase {

	@Test
	public void addRenameCountAndDeleteCategories() {
		// The link id is the string key that categories of this list refer to, unlike the numeric
		// row id.
		String kit = db.getMyListsLinkId("Emergency Kit");
		String shelterId = db.addNewCategory(kit, "Shelter");
		Category shelter = db.getCategory(shelterId);
		// The new category goes after the four bundled ones, so its order is 5. Its title delta is
		// 2 because the add raises the list counter from 1 to 2.
		assertEquals(5, shelter.getOrder());
		assertEquals(2, shelter.getTitleDelta());
		assertEquals(2, db.getMyList(kit).getCurrentLatestClientDelta());
		assertEquals(Arrays.asList("Water", "Food", "First aid", "Tools", "Shelter"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));

		// The rename takes the next delta, 3, and stamps it on both the title delta and the max
		// delta.
		db.editCategory(shelter.getId(), "Tent");
		Category tent = db.getCategory(shelter.getId());
		assertEquals("Tent", tent.getTitle());
		assertEquals(3, tent.getTitleDelta());
		assertEquals(3, tent.getMaxDelta());

		// Water's row id is Shelter's minus 4. This assumes the four bundled categories hold the
		// consecutive ids just below the new one.
		Category water = db.getCategory(db.getCategory(shelterId).getId() - 4);
		assertEquals("Water", water.getTitle());
		assertEquals(2, db.getNumberOfItems(water.getListLinkId()));
		// Checking one of Water's two items leaves one unchecked and raises the list counter to 4.
		db.updateItemStatus(db.getAllItems(water.getListLinkId()).get(0).getId(), 1);
		assertEquals(1, db.getNumberOfUnCheckedItems(water.getListLinkId()));

		// The delete keeps the row but gives it status 2, with delta 5: 3 after the rename, 4
		// after the check, then 5. Its items stop being counted, and it drops out of the sorted
		// cursor.
		db.deleteCategory(water.getId(), water.getListLinkId());
		assertEquals(2, db.getCategory(water.getId()).getStatus());
		assertEquals(5, db.getCategory(water.getId()).getStatusDelta());
		assertEquals(0, db.getNumberOfItems(water.getListLinkId()));
		assertEquals(Arrays.asList("Food", "First aid", "Tools", "Tent"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
	}

	@Test
	public void unknownCategoriesChangeNothing() {
		// No row has id 999. Every call below must return null or -1, or change nothing, so the
		// list counter stays at its starting 1.
		assertNull(db.getCategory(999L));
		db.editCategory(999L, "Renamed");
		db.deleteCategory(999L, "no-such-category");
		assertEquals(-1, db.moveUpCategory(999L));
		db.moveDownCategory(999L);
		String kit = db.getMyListsLinkId("Emergency Kit");
		assertEquals(Arrays.asList("Water", "Food", "First aid", "Tools"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
		assertEquals(1, db.getMyList(kit).getCurrentLatestClientDelta());
	}

	@Test
	public void reorderCategories() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		// The added and deleted category takes the id just after Tools and stays as a status-2 row
		// at the bottom. The move-down further on then has a row below the last active category
		// that it must ignore.
		Category deleted = db.getCategory(db.addNewCategory(kit, "Deleted"));
		db.deleteCategory(deleted.getId(), deleted.getListLinkId());
		long toolsId = deleted.getId() - 1;
		long waterId = toolsId - 3;
		// Water is first, so moving it up returns -1.
		assertEquals(-1, db.moveUpCategory(waterId));

		// Moving Tools up swaps it with First aid and returns Tools' new order, 3. The delta is 4:
		// 2 from the add, 3 from the delete, 4 from the move.
		assertEquals(3, db.moveUpCategory(toolsId));
		assertEquals(Arrays.asList("Water", "Food", "Tools", "First aid"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
		Category tools = db.getCategory(toolsId);
		assertEquals(4, tools.getOrderDelta());
		assertEquals(4, db.getMyList(kit).getCurrentLatestClientDelta());

		// Water and Food swap, taking delta 5.
		db.moveDownCategory(waterId);
		assertEquals(Arrays.asList("Food", "Water", "Tools", "First aid"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
		// the last active category has nothing below it
		db.moveDownCategory(toolsId - 1);
		assertEquals(5, db.getMyList(kit).getCurrentLatestClientDelta());

		// Maps category row id, cast to int, to the new order. waterId + 1 and waterId + 2 are
		// Food and First aid.
		Map<Integer, Integer> orders = new HashMap<Integer, Integer>();
		orders.put((int) toolsId, 1);
		orders.put((int) waterId + 1, 2);
		orders.put((int) waterId + 2, 3);
		orders.put((int) waterId, 4);
		// The whole batch takes a single delta, 6, on every category it reorders.
		assertTrue(db.updateOrderForAllCategories(orders));
		assertEquals(Arrays.asList("Tools", "Food", "First aid", "Water"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
		assertEquals(6, db.getCategory(waterId).getOrderDelta());
		assertEquals(6, db.getCategory(toolsId).getOrderDelta());
	}

	@Test
	public void categorySortTypes() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		db.addNewCategory(kit, "food storage");
		// Sort type 0 orders titles A to Z regardless of case, so "Food" comes before "food
		// storage". Sort type 1 reverses that order.
		db.updateCategorySortType(0);
		assertEquals(0, db.getCategorySortType());
		assertEquals(Arrays.asList("First aid", "Food", "food storage", "Tools", "Water"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
		db.updateCategorySortType(1);
		assertEquals(Arrays.asList("Water", "Tools", "food storage", "Food", "First aid"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
	}
}
