/*
 * Checks both directions of cloud sync. getSyncableContent builds the JSON sent to the server,
 * holding only what changed since the last confirmed client delta, and applyCloudSyncChanges
 * merges a server answer field by field using the Lmd times and returns one consolidated status.
 * The helpers pick one list or row out of the JSON, read from the sync cursor the client delta
 * recorded as sent, and build a one-list server answer.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsavio.emergencykitfrgoog.model.Category;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.model.MyList;
import java.util.Arrays;
import org.junit.Test;

public class SyncTest extends DBHelperTestCase {

	/**
	 * Throws instead of returning null, so a missing list fails showing the whole JSON.
	 */
	private JsonObject syncedList(String json, String listGuid) {
		for (JsonElement list : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("myLists")) {
			if (listGuid.equals(list.getAsJsonObject().get("listGuid").getAsString())) {
				return list.getAsJsonObject();
			}
		}
		throw new AssertionError("list not in " + json);
	}

	private static JsonObject find(JsonArray rows, String key, String value) {
		for (JsonElement row : rows) {
			if (value.equals(row.getAsJsonObject().get(key).getAsString())) {
				return row.getAsJsonObject();
			}
		}
		throw new AssertionError(value + " not in " + rows);
	}

	/**
	 * Scans every row and keeps the value of the last match; -1 means the list was not in the
	 * cursor.
	 */
	private long sentDelta(String listGuid) {
		Cursor c = db.getAllListsCursorForSync();
		long sent = -1;
		for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
			if (listGuid.equals(c.getString(c.getColumnIndex("ML_ID")))) {
				sent = c.getLong(c.getColumnIndex("ML_CLIENT_DELTA_SENT_SERVER"));
			}
		}
		c.close();
		return sent;
	}

	/** The server's answer for one list. */
	private static String answer(String globalStatus, String listGuid, String listStatus, String clientDelta, String rest) {
		// serverDeltaAfterSync is always 7 here, and a non-empty rest must begin with a comma
		// because it is spliced inside the list object.
		return "{\"syncStatus\":\"" + globalStatus + "\",\"myLists\":[{\"listGuid\":\"" + listGuid + "\",\"syncStatus\":\"" + listStatus
				+ "\",\"clientDeltaSyncedWithServer\":\"" + clientDelta + "\",\"serverDeltaAfterSync\":\"7\"" + rest + "}]}";
	}

	@Test
	public void outgoingSyncSendsWhatChangedSinceTheLastSync() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		// The first sync sends the whole list: client delta 1, server delta 0, all 4 categories
		// and 9 items with their quantities and units.
		JsonObject first = syncedList(db.getSyncableContent(), kit);
		assertEquals("Emergency Kit", first.get("title").getAsString());
		assertEquals("1", first.get("status").getAsString());
		assertEquals("1", first.get("clientsClientDeltaSentToServer").getAsString());
		assertEquals("0", first.get("clientsServerDeltaBeforeSync").getAsString());
		assertEquals(4, first.getAsJsonArray("categories").size());
		assertEquals(9, first.getAsJsonArray("items").size());
		JsonObject water = find(first.getAsJsonArray("items"), "title", "Drinking water");
		assertEquals("3.0", water.get("quantity").getAsString());
		assertEquals("gal", water.get("measurementUnit").getAsString());
		assertEquals("TEMP", first.getAsJsonArray("userLists").get(0).getAsJsonObject().get("emailId").getAsString());
		// Building the content also records the delta sent in ML_CLIENT_DELTA_SENT_SERVER.
		assertEquals(1, sentDelta(kit));

		// The answer confirms client delta 1 and brings server delta 7, which the next outgoing
		// sync sends back as clientsServerDeltaBeforeSync.
		assertEquals(55, db.applyCloudSyncChanges(answer("55", kit, "55", "1", "")));
		assertEquals(1, db.getMyList(kit).getClientDeltaSyncedWithServer());
		assertEquals(7, db.getMyList(kit).getServerDeltaAlreadySyncedWithClient());

		String food = categoryLinkId("Emergency Kit", "Food");
		ItemList canned = db.getItem(itemId(food, "Canned food"));
		// One edit raises the client delta to 2, and the next outgoing list holds only that item
		// with its new title, leaving out unchanged fields such as the list title, the categories
		// and the item state.
		db.editItem(canned.getId(), "Tinned food", canned.getNotes(), canned.getQuantity(), canned.getMeasurementAmount(), null);
		JsonObject second = syncedList(db.getSyncableContent(), kit);
		assertFalse(second.has("title"));
		assertFalse(second.has("categories"));
		assertEquals("7", second.get("clientsServerDeltaBeforeSync").getAsString());
		assertEquals("2", second.get("clientsClientDeltaSentToServer").getAsString());
		JsonObject tinned = second.getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals(canned.getItemId(), tinned.get("itemGuid").getAsString());
		assertEquals("Tinned food", tinned.get("title").getAsString());
		assertFalse(tinned.has("state"));
		assertEquals(1, second.getAsJsonArray("items").size());

		// a list with nothing new is marked as synced at once
		String help = db.getMyListsLinkId("Help");
		// Once Help is confirmed with nothing changed since, its outgoing entry carries no sent
		// delta and its synced delta stays 1.
		db.applyCloudSyncChanges(answer("55", help, "55", "1", ""));
		JsonObject unchanged = syncedList(db.getSyncableContent(), help);
		assertFalse(unchanged.has("clientsClientDeltaSentToServer"));
		assertEquals(1, db.getMyList(help).getClientDeltaSyncedWithServer());
	}

	@Test
	public void incomingSyncMergesByLastModifiedTime() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		String food = categoryLinkId("Emergency Kit", "Food");
		ItemList canned = db.getItem(itemId(food, "Canned food"));
		ItemList opener = db.getItem(itemId(food, "Manual can opener"));
		// Incoming fields dated one second after the local title time win and those one second
		// before lose, so Tinned food replaces Canned food while Old opener is dropped.
		long newer = canned.getTitleLmd() + 1000;
		long older = canned.getTitleLmd() - 1000;
		String rest = ",\"title\":\"Kit\",\"titleLmd\":\"" + newer + "\""
				+ ",\"categories\":[{\"categoryGuid\":\"cat-new\",\"listGuidLmd\":\"" + newer + "\",\"title\":\"Pets\",\"titleLmd\":\""
				+ newer + "\",\"status\":\"1\",\"statusLmd\":\"" + newer + "\",\"sortOrder\":\"5\",\"sortOrderLmd\":\"" + newer + "\"}]"
				+ ",\"items\":[{\"itemGuid\":\"" + canned.getItemId() + "\",\"title\":\"Tinned food\",\"titleLmd\":\"" + newer
				+ "\",\"state\":\"1\",\"stateLmd\":\"" + newer + "\"},"
				+ "{\"itemGuid\":\"" + opener.getItemId() + "\",\"title\":\"Old opener\",\"titleLmd\":\"" + older + "\"},"
				+ "{\"itemGuid\":\"item-new\",\"categoryGuid\":\"cat-new\",\"categoryGuidLmd\":\"" + newer + "\",\"listGuidLmd\":\"" + newer
				+ "\",\"title\":\"Dog food\",\"titleLmd\":\"" + newer + "\",\"status\":\"1\",\"statusLmd\":\"" + newer
				+ "\",\"state\":\"0\",\"stateLmd\":\"" + newer + "\",\"sortOrder\":\"1\",\"sortOrderLmd\":\"" + newer
				+ "\",\"quantity\":\"2.0\",\"quantityLmd\":\"" + newer + "\"}]"
				+ ",\"userLists\":[{\"emailId\":\"bob@example.org\",\"status\":\"1\",\"statusLmd\":\"" + newer
				+ "\",\"ownerStatus\":\"2\",\"ownerStatusLmd\":\"" + newer + "\"}]";
		// The incoming list title is stored with its own Lmd rather than the local time.
		assertEquals(55, db.applyCloudSyncChanges(answer("55", kit, "55", "1", rest)));

		MyList merged = db.getMyList(kit);
		assertEquals("Kit", merged.getTitle());
		assertEquals(newer, merged.getTitleLmd());
		assertEquals(1, merged.getTitleDelta());
		ItemList tinned = db.getItem(canned.getId());
		assertEquals("Tinned food", tinned.getTitle());
		assertEquals(1, tinned.getState());
		assertEquals("Manual can opener", db.getItem(opener.getId()).getTitle());
		// A category and an item with unknown GUIDs are inserted; the new category, with sortOrder
		// 5, sorts after the four existing ones, and the new item is linked to it through
		// categoryGuid.
		assertEquals(Arrays.asList("Water", "Food", "First aid", "Tools", "Pets"), titles(db.getAllCategoriesCursorInSortedOrder(kit)));
		ItemList dogFood = db.getItem("item-new");
		assertEquals("Dog food", dogFood.getTitle());
		assertEquals(2f, dogFood.getQuantity(), 0f);
		assertEquals(Arrays.asList("Dog food"), itemTitles("cat-new"));
		// The incoming member row makes the list shared.
		assertEquals(2, db.getUserList("bob@example.org", kit).getOwnerStatus());
		assertTrue(db.isListShared(kit));

		// the same answer again changes nothing
		assertEquals(55, db.applyCloudSyncChanges(answer("55", kit, "55", "1", rest)));
		// The second apply inserts no duplicate, since those GUIDs now exist.
		assertEquals(Arrays.asList("Dog food"), itemTitles("cat-new"));
	}

	@Test
	public void incomingSyncAddsANewListAndPurgesALostOne() {
		long lmd = System.currentTimeMillis();
		String newList = ",\"title\":\"Shared\",\"titleLmd\":\"" + lmd + "\",\"status\":\"1\",\"statusLmd\":\"" + lmd + "\""
				+ ",\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"1\",\"statusLmd\":\"" + lmd + "\",\"sortOrder\":\"3\",\"sortOrderLmd\":\""
				+ lmd + "\",\"ownerStatus\":\"2\",\"ownerStatusLmd\":\"" + lmd + "\"}]";
		// An unknown listGuid with an empty client delta creates the list; the own member row
		// carries owner status 2, so the own user is not the owner.
		assertEquals(55, db.applyCloudSyncChanges(answer("55", "list-new", "55", "", newList)));
		assertEquals(Arrays.asList("Help", "Emergency Kit", "Shared"), listTitles());
		assertFalse(db.amIListOwner("list-new"));

		String kit = db.getMyListsLinkId("Emergency Kit");
		// A newer own member row with status 2 means the own user left, so the apply purges the
		// list, its member rows and its items.
		String lost = ",\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"2\",\"statusLmd\":\"" + (lmd + 1) + "\"}]";
		assertEquals(55, db.applyCloudSyncChanges(answer("55", kit, "55", "1", lost)));
		assertNull(db.getMyList(kit));
		assertNull(db.getUserList("TEMP", kit));
		assertEquals(0, db.getTotalNumberOfItemsInList(kit));
		assertEquals(Arrays.asList("Help", "Shared"), listTitles());
	}

	@Test
	public void ownMemberStatusOtherThanOneOrTwoIsMerged() {
		long lmd = System.currentTimeMillis();
		String kit = db.getMyListsLinkId("Emergency Kit");
		// Own status 3 does not purge: it is stored as it comes on an existing list and on a new
		// one, and the rest of the list still merges.
		String status3 = ",\"userLists\":[{\"emailId\":\"TEMP\",\"status\":\"3\",\"statusLmd\":\"" + lmd + "\"}]";
		assertEquals(55, db.applyCloudSyncChanges(answer("55", kit, "55", "1", ",\"title\":\"Kit\",\"titleLmd\":\"" + lmd + "\"" + status3)));
		assertEquals(3, db.getUserList("TEMP", kit).getStatus());
		assertEquals("Kit", db.getMyList(kit).getTitle());
		assertEquals(55, db.applyCloudSyncChanges(answer("55", "list-new", "55", "", ",\"title\":\"Shared\",\"titleLmd\":\"" + lmd
				+ "\",\"status\":\"1\",\"statusLmd\":\"" + lmd + "\"" + status3)));
		assertEquals(3, db.getUserList("TEMP", "list-new").getStatus());
	}

	@Test
	public void syncStatusesAreConsolidated() {
		String kit = db.getMyListsLinkId("Emergency Kit");
		String help = db.getMyListsLinkId("Help");
		String twoLists = "{\"syncStatus\":\"55\",\"myLists\":[{\"listGuid\":\"" + kit + "\",\"syncStatus\":\"%s\"},"
				+ "{\"listGuid\":\"" + help + "\",\"syncStatus\":\"%s\"}]}";
		// The per-list statuses fold into one result: 51 with 53 gives 51, 52 with 51 gives 52, 52
		// with 58 gives 58, and 55 with 53 gives 53.
		assertEquals(51, db.applyCloudSyncChanges(String.format(twoLists, "51", "53")));
		assertEquals(52, db.applyCloudSyncChanges(String.format(twoLists, "52", "51")));
		assertEquals(52, db.applyCloudSyncChanges(String.format(twoLists, "51", "52")));
		assertEquals(58, db.applyCloudSyncChanges(String.format(twoLists, "52", "58")));
		assertEquals(53, db.applyCloudSyncChanges(String.format(twoLists, "55", "53")));

		// a list whose update fails counts as 57, and the other lists are still applied
		String failing = "{\"syncStatus\":\"55\",\"myLists\":[{\"listGuid\":\"" + kit + "\",\"syncStatus\":\"55\",\"titleLmd\":\"soon\"},"
				+ "{\"listGuid\":\"" + help + "\",\"syncStatus\":\"55\",\"serverDeltaAfterSync\":\"9\"}]}";
		// The text soon cannot be read as a time, so that list's update fails and yields 57, while
		// Help's server delta 9 is still stored.
		assertEquals(57, db.applyCloudSyncChanges(failing));
		assertEquals(9, db.getMyList(help).getServerDeltaAlreadySyncedWithClient());

		// a failed sync as a whole applies nothing
		assertEquals(56, db.applyCloudSyncChanges("{\"syncStatus\":\"56\",\"myLists\":[{\"listGuid\":\"" + help
				+ "\",\"syncStatus\":\"55\",\"serverDeltaAfterSync\":\"11\"}]}"));
		// A top-level status 56 is returned as it is and no list is touched, so the server delta
		// stays 9.
		assertEquals(9, db.getMyList(help).getServerDeltaAlreadySyncedWithClient());
	}
}
