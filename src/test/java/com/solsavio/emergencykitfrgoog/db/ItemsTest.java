/*
 * Checks item operations in Emergency Kit's Food category, which starts with Canned food and
 * Manual can opener. These include adding at the end or beside an item, editing, checking singly
 * or in bulk, deleting, reordering and sorting. Items are found by title through itemId and read
 * back through getItem or the title helpers. Each change raises the owning list's client delta by
 * one and stamps it on the fields changed, so the expected deltas follow the order of calls. Bulk
 * calls take one delta each.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class ItemsTest extends DBHelperTestCase {

	@Test
	public void addEditCheckAndDeleteItems() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		String food = categoryLinkId("Emergency Kit", "Food");
		db.addNewItem("Rice", food, kit);
		ItemList rice = db.getItem(itemId(food, "Rice"));
		// Rice goes after the two bundled items, at order 3. The short form of addNewItem leaves
		// the quantity unset.
		assertEquals(3, rice.getOrder());
		assertEquals(0, rice.getState());
		assertFalse(GeneralUtility.isValid(rice.getQuantity()));
		// The add raises the list counter from 1 to 2, and the item records it as its max delta.
		assertEquals(2, rice.getMaxDelta());
		assertEquals(2, db.getMyList(kit).getCurrentLatestClientDelta());

		// This overload returns the new row id. Beans takes delta 3 and order 4.
		long beansId = db.addNewItem("Beans", food, kit, "Dried", 2f, 500f, "g");
		ItemList beans = db.getItem(beansId);
		assertEquals("Dried", beans.getNotes());
		assertEquals(2f, beans.getQuantity(), 0f);
		assertEquals(500f, beans.getMeasurementAmount(), 0f);
		assertEquals("g", beans.getMeasurementUnit());
		assertEquals(4, beans.getOrder());

		long cannedId = itemId(food, "Canned food");
		// Soup takes delta 4. Inserting Crackers before Canned food takes delta 5 and shifts the
		// items after it, which stamps 5 on Soup's order delta.
		long soupId = db.addNewItemAfterThis(cannedId, "Soup", food, kit, null, 1f, 400f, "ml");
		db.addNewItemBeforeThis(cannedId, "Crackers", food, kit, null, 1f, GeneralUtility.UNSET_FLOAT, null);
		assertEquals(Arrays.asList("Crackers", "Canned food", "Soup", "Manual can opener", "Rice", "Beans"), itemTitles(food));
		assertEquals(5, db.getItem(soupId).getOrderDelta());
		// An unknown anchor item gives null before anything is inserted.
		assertNull(db.addNewItemAfterThis(999L, "Lost", food, kit, null, 1f, 1f, null));
		// a failure after the insert rolls it back and gives no id
		assertNull(db.addNewItemAfterThis(cannedId, null, food, kit, null, 1f, 1f, null));

		// The edit takes delta 6. The failed insert before it used no delta.
		db.editItem(beansId, "Black beans", "Soaked", 3f, 1f, "kg");
		beans = db.getItem(beansId);
		assertEquals("Black beans", beans.getTitle());
		assertEquals("Soaked", beans.getNotes());
		assertEquals(3f, beans.getQuantity(), 0f);
		assertEquals("kg", beans.getMeasurementUnit());
		assertEquals(6, beans.getTitleDelta());
		assertEquals(6, beans.getMeasurementUnitDelta());

		// Checking takes delta 7, leaving 5 of Food's 6 items unchecked.
		db.updateItemStatus(beansId, 1);
		assertEquals(1, db.getItem(beansId).getState());
		assertEquals(7, db.getItem(beansId).getStateDelta());
		assertEquals(5, db.getNumberOfUnCheckedItems(food));
		// The bulk check takes delta 8. Beans was already checked, so its state delta stays 7.
		db.checkAllItems(food);
		assertEquals(0, db.getNumberOfUnCheckedItems(food));
		assertEquals(7, db.getItem(beansId).getStateDelta());
		db.unCheckAllItems(food);
		assertEquals(6, db.getNumberOfUnCheckedItems(food));
		// The list-wide calls take deltas 10 and 11. The 13 items across the list's four
		// categories are all unchecked again afterwards.
		db.checkAllItemsInList(kit);
		assertEquals(0, db.getTotalNumberOfUnCheckedItemsInList(kit));
		assertEquals(0, db.getNumberOfUnCheckedItemsInMyList(kit));
		db.unCheckAllItemsInList(kit);
		assertEquals(13, db.getNumberOfUnCheckedItemsInMyList(kit));
		assertEquals(13, db.getNumberOfItemsInList(kit));

		// The delete takes delta 12 and keeps the row with status 2. Food's count falls to 5 and
		// the list's count to 12.
		db.deleteItem(soupId);
		assertEquals(2, db.getItem(soupId).getStatus());
		assertEquals(12, db.getItem(soupId).getStatusDelta());
		assertEquals(5, db.getNumberOfItems(food));
		assertEquals(12, db.getTotalNumberOfItemsInList(kit));
	}

	@Test
	public void deleteAllCheckedItemsOfCategoryListOrEverything() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		String food = categoryLinkId("Emergency Kit", "Food");
		String water = categoryLinkId("Emergency Kit", "Water");
		String tools = categoryLinkId("Emergency Kit", "Tools");
		db.updateItemStatus(itemId(food, "Canned food"), 1);
		db.updateItemStatus(itemId(water, "Drinking water"), 1);
		db.updateItemStatus(itemId(tools, "Radio"), 1);
		String help = db.getMyListsLinkId("Help");
		// The test treats status 1 as an active row and status 2 as deleted. The bundled Help item
		// is gone only after the call with neither id, so Help's counter goes from 1 to 2.
		long checkedHelpItem = itemId(categoryLinkId("Help", "Checking items"), "Tap an item to check it");

		// With only a category link id, only that category's checked items go. With only a list
		// link id, every category of that list is cleared. With neither, every list is cleared.
		db.deleteAllCheckedItems(null, food);
		assertEquals(Arrays.asList("Manual can opener"), itemTitles(food));
		assertEquals(2, db.getNumberOfItems(water));
		db.deleteAllCheckedItems(kit, null);
		assertEquals(Arrays.asList("Water purification tablets"), itemTitles(water));
		assertEquals(Arrays.asList("Flashlight", "Batteries"), itemTitles(tools));
		assertEquals(1, db.getItem(checkedHelpItem).getStatus());
		db.deleteAllCheckedItems(null, null);
		assertEquals(2, db.getItem(checkedHelpItem).getStatus());
		assertEquals(2, db.getMyList(help).getCurrentLatestClientDelta());
		// Kit: the three checks take deltas 2 to 4 and the two deletes take 5 and 6. Nothing
		// checked is left for the last call, so the counter stays at 6.
		assertEquals(6, db.getMyList(kit).getCurrentLatestClientDelta());
	}

	@Test
	public void reorderItems() {
		String food = categoryLinkId("Emergency Kit", "Food");
		String kit = db.getMyListsLinkId("Emergency Kit");
		long cannedId = itemId(food, "Canned food");
		long openerId = itemId(food, "Manual can opener");
		// Moving down swaps Canned food with the opener, and both take delta 2.
		db.moveDownItemList(cannedId);
		assertEquals(Arrays.asList("Manual can opener", "Canned food"), itemTitles(food));
		assertEquals(2, db.getItem(cannedId).getOrderDelta());
		assertEquals(2, db.getItem(openerId).getOrderDelta());
		// Canned food is now last, so the move changes nothing and the counter stays at 2.
		db.moveDownItemList(cannedId);
		assertEquals(2, db.getMyList(kit).getCurrentLatestClientDelta());

		long riceId = db.addNewItem("Rice", food, kit, null, 1f, 1f, "kg");
		// Maps item row id, cast to int, to the new order. The add above took delta 3, and the
		// batch takes 4.
		Map<Integer, Integer> orders = new HashMap<Integer, Integer>();
		orders.put((int) riceId, 1);
		orders.put((int) openerId, 2);
		orders.put((int) cannedId, 3);
		assertTrue(db.updateOrderForAllItems(orders));
		assertEquals(Arrays.asList("Rice", "Manual can opener", "Canned food"), itemTitles(food));
		assertEquals(4, db.getItem(cannedId).getOrderDelta());
		assertEquals(4, db.getMyList(kit).getCurrentLatestClientDelta());
	}

	@Test
	public void itemSortTypesAndCheckedBehaviour() {
		String food = categoryLinkId("Emergency Kit", "Food");
		String kit = db.getMyListsLinkId("Emergency Kit");
		db.addNewItem("beans", food, kit);
		db.updateItemStatus(itemId(food, "Canned food"), 1);
		// The defaults read back are sort type 2 and checked behaviour 3.
		assertEquals(2, db.getItemSortType());
		assertEquals(3, db.getCheckedBehavior());
		// Canned food is checked. The second argument decides how checked items are placed. With 0
		// Canned food is left out, with 1 it goes to the end, and with 3 or -1 it keeps its sorted
		// place. Sort type 0 orders A to Z regardless of case, and 1 reverses it.
		assertEquals(Arrays.asList("Canned food", "Manual can opener", "beans"), titles(db.getAllItemsCursorInSortedOrder(food, -1)));

		db.updateItemSortType(0);
		assertEquals(Arrays.asList("beans", "Manual can opener"), titles(db.getAllItemsCursorInSortedOrder(food, 0)));
		assertEquals(Arrays.asList("beans", "Canned food", "Manual can opener"), titles(db.getAllItemsCursorInSortedOrder(food, 3)));
		db.updateItemSortType(1);
		assertEquals(Arrays.asList("Manual can opener", "beans", "Canned food"), titles(db.getAllItemsCursorInSortedOrder(food, 1)));
		db.updateItemSortType(2);
		db.updateCheckedBehavior(2);
		assertEquals(2, db.getCheckedBehavior());
		assertEquals(Arrays.asList("Canned food", "Manual can opener", "beans"), titles(db.getAllItemsCursorInSortedOrder(food, -1)));
		assertEquals(Arrays.asList("Manual can opener", "beans", "Canned food"), titles(db.getAllItemsCursorInSortedOrder(food, 1)));
	}
}
