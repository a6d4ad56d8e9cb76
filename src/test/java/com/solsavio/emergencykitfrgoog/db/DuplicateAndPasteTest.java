/*
 * Checks duplicating lists, categories and items, and the copy-or-move clipboard that a paste
 * uses. The duplicate calls take a row id and copy the row with " Copy" appended to its title,
 * along with its children. They return false for an unknown id. copyOrMove records a row and a
 * mode, and getPasteable returns it as a PasteableList, PasteableCategory or PasteableItem. Mode 1
 * copies and leaves the source. Mode 2 moves and gives the source row status 2. A successful paste
 * empties the clipboard; a failed one keeps it.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.emergencykitfrgoog.model.IPasteable;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.PasteableCategory;
import com.solsavio.emergencykitfrgoog.model.PasteableItem;
import com.solsavio.emergencykitfrgoog.model.PasteableList;
import java.util.Arrays;
import org.junit.Test;

public class DuplicateAndPasteTest extends DBHelperTestCase {

	@Test
	public void duplicateListCategoryAndItem() {
		// Duplicating Help twice gives "Help Copy" and then "Help Copy Copy". Each copy is placed
		// right after Help, so the newer copy comes before the older one.
		assertTrue(db.duplicateList(list("Help").getId()));
		assertTrue(db.duplicateList(list("Help").getId()));
		assertEquals(Arrays.asList("Help", "Help Copy Copy", "Help Copy", "Emergency Kit"), listTitles());
		assertEquals(Arrays.asList("Getting started", "Checking items", "Sharing"),
				titles(db.getAllCategoriesCursorInSortedOrder(db.getMyListsLinkId("Help Copy"))));
		// Compares the item titles in the same category of the source and the copy.
		assertEquals(itemTitles(categoryLinkId("Help", "Checking items")), itemTitles(categoryLinkId("Help Copy", "Checking items")));

		String water = categoryLinkId("Emergency Kit", "Water");
		// The category copy lands right after Water, and its items keep their fields, such as the
		// "gal" unit.
		assertTrue(db.duplicateCategory(db.getCategory(water).getId()));
		assertEquals(Arrays.asList("Water", "Water Copy", "Food", "First aid", "Tools"),
				titles(db.getAllCategoriesCursorInSortedOrder(db.getMyListsLinkId("Emergency Kit"))));
		ItemList copied = db.getAllItems(categoryLinkId("Emergency Kit", "Water Copy")).get(0);
		assertEquals("Drinking water", copied.getTitle());
		assertEquals("gal", copied.getMeasurementUnit());

		// The item copy is placed right after its source and keeps its quantity of 3.
		assertTrue(db.duplicateItem(itemId(water, "Drinking water")));
		assertEquals(Arrays.asList("Drinking water", "Drinking water Copy", "Water purification tablets"), itemTitles(water));
		assertEquals(3f, db.getItem(itemId(water, "Drinking water Copy")).getQuantity(), 0f);

		assertFalse(db.duplicateList(999L));
		assertFalse(db.duplicateCategory(999L));
		assertFalse(db.duplicateItem(999L));
	}

	@Test
	public void copyOrMoveThenPaste() {
		long helpId = list("Help").getId();
		long kitId = list("Emergency Kit").getId();
		// Puts Help on the clipboard in copy mode. The IPasteable then reports Help's id and name,
		// the mode, and the Context the helper was opened with.
		assertTrue(db.copyOrMoveList(helpId, 1));
		IPasteable pasteable = db.getPasteable();
		assertTrue(pasteable instanceof PasteableList);
		assertEquals(helpId, pasteable.getId());
		assertEquals("Help", pasteable.getName());
		assertEquals(1, pasteable.getCopyOrMove());
		assertEquals(context, pasteable.getContext());
		// Pasting a list appends its categories after the target's own. In copy mode Help stays in
		// the list of lists.
		assertTrue(db.pasteListIntoList(pasteable.getId(), kitId, pasteable.getCopyOrMove()));
		assertNull(db.getPasteable());
		assertEquals(Arrays.asList("Water", "Food", "First aid", "Tools", "Getting started", "Checking items", "Sharing"),
				titles(db.getAllCategoriesCursorInSortedOrder(db.getMyListsLinkId("Emergency Kit"))));
		assertEquals(Arrays.asList("Help", "Emergency Kit"), listTitles());

		String water = categoryLinkId("Emergency Kit", "Water");
		long waterId = db.getCategory(water).getId();
		// Move mode: after the paste, Water under Emergency Kit has status 2, and a Water category
		// with the same items appears under Help.
		assertTrue(db.copyOrMoveCategory(waterId, 2));
		assertTrue(db.getPasteable() instanceof PasteableCategory);
		assertTrue(db.pasteCategoryIntoList(waterId, helpId, 2));
		assertEquals(2, db.getCategory(waterId).getStatus());
		assertEquals(Arrays.asList("Drinking water", "Water purification tablets"), itemTitles(categoryLinkId("Help", "Water")));

		String food = categoryLinkId("Emergency Kit", "Food");
		String tools = categoryLinkId("Emergency Kit", "Tools");
		// Paste is called here with no copyOrMove before it. In copy mode Food's items are
		// appended after Tools' three, and Food keeps both of its own.
		assertTrue(db.pasteCategoryIntoCategory(db.getCategory(food).getId(), db.getCategory(tools).getId(), 1));
		assertEquals(Arrays.asList("Flashlight", "Batteries", "Radio", "Canned food", "Manual can opener"), itemTitles(tools));
		assertEquals(2, itemTitles(food).size());

		long radioId = itemId(tools, "Radio");
		// Moving Radio appends it after Food's items, and the source row gets status 2.
		assertTrue(db.copyOrMoveItem(radioId, 2));
		assertTrue(db.getPasteable() instanceof PasteableItem);
		assertTrue(db.pasteItemIntoCategory(radioId, db.getCategory(food).getId(), 2));
		assertEquals(Arrays.asList("Canned food", "Manual can opener", "Radio"), itemTitles(food));
		assertEquals(2, db.getItem(radioId).getStatus());

		assertTrue(db.copyOrMoveItem(radioId, 1));
		// Clears the clipboard without pasting anything.
		db.clearCopyMoveTable();
		assertNull(db.getPasteable());
	}

	@Test
	public void pasteOfUnknownRowsFailsAndKeepsTheClipboard() {
		long kitId = list("Emergency Kit").getId();
		// An unknown list id cannot be put on the clipboard.
		assertFalse(db.copyOrMoveList(999L, 1));
		assertTrue(db.copyOrMoveList(kitId, 2));
		// Each paste with an unknown source or target returns false, and the clipboard still holds
		// Emergency Kit.
		assertFalse(db.pasteListIntoList(kitId, 999L, 2));
		assertFalse(db.pasteCategoryIntoList(999L, kitId, 2));
		assertFalse(db.pasteItemIntoCategory(999L, 1L, 2));
		assertEquals("Emergency Kit", db.getPasteable().getName());
		assertEquals(Arrays.asList("Help", "Emergency Kit"), listTitles());
	}
}
