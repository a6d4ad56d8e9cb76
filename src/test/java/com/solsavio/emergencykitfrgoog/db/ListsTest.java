/*
 * Checks list operations on Help and Emergency Kit, the two lists the first run creates. These
 * include creating, renaming, looking up by title or link id, deleting, reordering and sorting. A
 * list is addressed by its row id or by its link id string. Deleted lists keep their row with
 * status 2 but drop out of listTitles and name lookups. Each list keeps its own client delta
 * counter, which reads 1 before the list's first change.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.solsavio.emergencykitfrgoog.model.MyList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class ListsTest extends DBHelperTestCase {

	@Test
	public void createRenameLookUpAndDeleteLists() {
		// The new list goes after the two bundled ones, at order 3. The name check ignores case,
		// and getUserList finds the list's member row for the account "TEMP".
		String linkId = newList("Camping");
		MyList camping = db.getMyList(linkId);
		assertEquals("Camping", db.getListName(linkId));
		assertEquals(3, camping.getOrder());
		assertTrue(db.isListNameExists("camping"));
		assertEquals(3, db.getTotalNumberOfLists());
		assertEquals("TEMP", db.getUserList("TEMP", linkId).getEmailId());

		// The rename takes the new list's delta 2.
		db.updateListName(camping.getId(), "Hiking");
		MyList hiking = db.getMyList(camping.getId());
		assertEquals("Hiking", hiking.getTitle());
		assertEquals(2, hiking.getTitleDelta());
		assertEquals(2, hiking.getMaxDelta());
		assertEquals(2, hiking.getCurrentLatestClientDelta());
		assertEquals(Arrays.asList("Help", "Emergency Kit", "Hiking"), listTitles());

		// The delete takes delta 3 and keeps the row with status 2. The name then no longer counts
		// as taken.
		db.deleteList(hiking.getId());
		MyList deleted = db.getMyList(linkId);
		assertEquals(2, deleted.getStatus());
		assertEquals(3, deleted.getStatusDelta());
		assertEquals(3, deleted.getCurrentLatestClientDelta());
		assertFalse(db.isListNameExists("Hiking"));

		String helpLinkId = db.getMyListsLinkId("Help");
		// Deleting by name also gives every item of the list status 2. The sync cursor still
		// returns those items, while the item count shows 0.
		db.deleteListWithListName("Help");
		assertEquals(Arrays.asList("Emergency Kit"), listTitles());
		assertEquals(1, db.getTotalNumberOfLists());
		Cursor items = db.getAllItemsCursorForSync(0, helpLinkId);
		assertTrue(items.getCount() > 0);
		for (boolean more = items.moveToFirst(); more; more = items.moveToNext()) {
			assertEquals(2, items.getInt(items.getColumnIndex("I_STATUS")));
		}
		items.close();
		assertEquals(0, db.getTotalNumberOfItemsInList(helpLinkId));
	}

	@Test
	public void unknownListsChangeNothing() {
		// For unknown ids and names the lookups return null and moveUpMyList returns -1. The list
		// of lists is left as it was.
		assertNull(db.getMyList(999L));
		assertNull(db.getMyListsLinkId("Nowhere"));
		db.deleteList(999L);
		db.deleteListWithListName("Nowhere");
		db.updateListName(999L, "Renamed");
		assertEquals(-1, db.moveUpMyList(999L));
		assertEquals(Arrays.asList("Help", "Emergency Kit"), listTitles());
	}

	@Test
	public void reorderLists() {
		MyList help = list("Help");
		MyList kit = list("Emergency Kit");
		// Help is first, so moving it up returns -1. Moving Emergency Kit up returns its new
		// order, 1.
		assertEquals(-1, db.moveUpMyList(help.getId()));
		assertEquals(1, db.moveUpMyList(kit.getId()));
		assertEquals(Arrays.asList("Emergency Kit", "Help"), listTitles());
		// each list takes its own next delta, and the member row of this account follows the order
		assertEquals(2, db.getMyList(kit.getId()).getCurrentLatestClientDelta());
		assertEquals(2, db.getMyList(help.getId()).getCurrentLatestClientDelta());
		// The member row for the account "TEMP" gets order 1 and order delta 2, the same as the
		// list.
		assertEquals(1, db.getUserList("TEMP", kit.getMyListsLinkId()).getOrder());
		assertEquals(2, db.getUserList("TEMP", kit.getMyListsLinkId()).getOrderDelta());

		String campingLinkId = newList("Camping");
		// Maps list row id, cast to int, to the new order.
		Map<Integer, Integer> orders = new HashMap<Integer, Integer>();
		orders.put((int) db.getMyList(campingLinkId).getId(), 1);
		orders.put((int) kit.getId(), 2);
		orders.put((int) help.getId(), 3);
		assertTrue(db.updateOrderForAllMyLists(orders));
		assertEquals(Arrays.asList("Camping", "Emergency Kit", "Help"), listTitles());
	}

	@Test
	public void listSortTypes() {
		// Creates "apple" at the end, then moves it up twice to the top of the custom order, which
		// is sort type 2. Sort type 0 orders titles A to Z regardless of case, and 1 reverses it.
		// The final check reads the sorted cursor directly.
		long appleId = db.getMyList(newList("apple")).getId();
		db.moveUpMyList(appleId);
		db.moveUpMyList(appleId);
		assertEquals(2, db.getMyListsSortType());
		assertEquals(Arrays.asList("apple", "Help", "Emergency Kit"), listTitles());
		db.updateMyListsSortType(0);
		assertEquals(0, db.getMyListsSortType());
		assertEquals(Arrays.asList("apple", "Emergency Kit", "Help"), listTitles());
		db.updateMyListsSortType(1);
		assertEquals(Arrays.asList("Help", "Emergency Kit", "apple"), titles(db.getAllListsCursorInSortedOrder()));
	}
}
