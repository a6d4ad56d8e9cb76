/*
 * Checks how list members are added, unshared and purged. Adding a member makes a list shared;
 * deleting a share keeps the member row with status 2 so the change can sync; purgeNotSharedLists
 * then removes each list the own user has left, together with its rows, and returns how many rows
 * went.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.emergencykitfrgoog.model.UserList;
import java.util.Arrays;
import org.junit.Test;

public class SharingTest extends DBHelperTestCase {

	@Test
	public void listMembersAndSharing() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		assertTrue(db.amIListOwner(kit));
		assertFalse(db.isListShared(kit));

		// A new member row starts with status 1, owner status 2, app id 45 and max delta 2, and
		// one such row is enough for isListShared.
		db.addNewUserList("bob@example.org", kit);
		UserList bob = db.getUserList("bob@example.org", kit);
		assertEquals(1, bob.getStatus());
		assertEquals(2, bob.getOwnerStatus());
		assertEquals(45, bob.getAppId());
		assertEquals(2, bob.getMaxDelta());
		assertTrue(db.isListShared(kit));

		// The row is kept with status 2 and status delta 3 instead of being deleted.
		db.deleteUserShare("bob@example.org", kit);
		assertEquals(2, db.getUserList("bob@example.org", kit).getStatus());
		assertEquals(3, db.getUserList("bob@example.org", kit).getStatusDelta());
		assertFalse(db.isListShared(kit));
		db.addNewUserList("bob@example.org", kit);
		assertEquals(1, db.getUserList("bob@example.org", kit).getStatus());
		// Re-adding revives the same row, so the list still has two member rows, and the three
		// member changes have raised the list's client delta from 1 to 4.
		assertEquals(2, db.getAllUnDeletedUserListsForSync(kit).size());
		assertEquals(4, db.getMyList(kit).getCurrentLatestClientDelta());

		// Leaving as the own user hides the list from listTitles at once, before any purge.
		db.deleteMyUserShare("TEMP", kit);
		assertEquals(Arrays.asList("Help"), listTitles());
		assertEquals(2, db.getUserList("TEMP", kit).getStatus());
		// The count is the list's 9 items, 4 categories, 1 list row and 2 member rows; a second
		// purge finds nothing.
		assertEquals(9 + 4 + 1 + 2, db.purgeNotSharedLists());
		assertNull(db.getMyList(kit));
		assertNull(db.getUserList("bob@example.org", kit));
		assertEquals(0, db.purgeNotSharedLists());
	}

	@Test
	public void unknownSharesChangeNothing() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		// Unknown members and a null list id leave the delta and the lists as they were.
		db.deleteUserShare("nobody@example.org", kit);
		db.deleteMyUserShare("nobody@example.org", kit);
		db.deleteUserShare("TEMP", null);
		assertEquals(1, db.getMyList(kit).getCurrentLatestClientDelta());
		assertEquals(Arrays.asList("Help", "Emergency Kit"), listTitles());
		assertFalse(db.amIListOwner("no-such-list"));
	}
}
