/*
 * Checks the settings that the database helper keeps: the personal password lock and its
 * five-minute access window, the default measurement unit and sort types, the cloud account with
 * its server URLs and time check, and the beta expiry. Each test works on the shared db and
 * sometimes writes a raw setting through storeSetting to put a stored time at a chosen point.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import org.junit.Test;

public class SettingsTest extends DBHelperTestCase {

	@Test
	public void personalPasswordLock() {
		// With no password stored, any input is authorized and access is granted.
		assertFalse(db.isPasswordSet());
		assertTrue(db.authorizeUser("anything"));
		assertTrue(db.isAccessGranted());

		long before = System.currentTimeMillis();
		// The stored value is the MD5 digest while authorizeUser gets plain text, so authorizeUser
		// must hash its input before comparing; storing also stamps the last-access time, which is
		// why it is at least the time read before.
		db.insertPersonalPassword(GeneralUtility.md5("secret"));
		assertTrue(db.isPasswordSet());
		assertTrue(db.getLastAccessed() >= before);
		assertTrue(db.isAccessGranted());
		// The comparison is case sensitive, and a null input is refused rather than throwing.
		assertFalse(db.authorizeUser("Secret"));
		assertFalse(db.authorizeUser(null));
		assertTrue(db.authorizeUser("secret"));

		db.updatePersonalPassword(GeneralUtility.md5("changed"));
		assertFalse(db.authorizeUser("secret"));
		assertTrue(db.authorizeUser("changed"));

		// Clearing also drops the last-access time, which then reads as -1, and access is open
		// again.
		db.clearPersonalPassword();
		assertFalse(db.isPasswordSet());
		assertEquals(-1L, db.getLastAccessed());
		assertTrue(db.isAccessGranted());
	}

	@Test
	public void accessLastsFiveMinutesAfterTheLastAccess() {
		db.insertPersonalPassword(GeneralUtility.md5("secret"));
		// l_a is the raw last-access setting: 290000 ms back (4 min 50 s) is inside the window,
		// while 300000 ms or more back is outside it.
		storeSetting("l_a", String.valueOf(System.currentTimeMillis() - 290000L));
		assertTrue(db.isAccessGranted());
		storeSetting("l_a", String.valueOf(System.currentTimeMillis() - 300000L));
		assertFalse(db.isAccessGranted());
		// a right password opens the window again
		assertTrue(db.authorizeUser("secret"));
		assertTrue(db.isAccessGranted());
	}

	@Test
	public void defaultMeasurementUnitAndSortTypes() {
		// 13 is the unit index expected before any update; updateSortType with c_s is what
		// getCategorySortType reads back, and the item sort type is untouched by it.
		assertEquals(13, db.getDefaultMeasurementUnitIndex());
		db.updateDefaultMeasurementUnitIndex(4);
		assertEquals(4, db.getDefaultMeasurementUnitIndex());
		assertEquals(2, db.getSortType("myl_s"));
		db.updateSortType("c_s", 1);
		assertEquals(1, db.getCategorySortType());
		assertEquals(2, db.getItemSortType());
		// An unknown key gives -1 rather than failing.
		assertEquals(-1, db.getSortType("no_such_key"));
	}

	@Test
	public void cloudAccountServerUrlsAndTimeCheck() {
		// Before sign-in the account is TEMP with password TEMPPASS and sync status 1.
		assertEquals("TEMP", db.getUsername());
		assertEquals("TEMPPASS", db.getCloudPassword());
		assertEquals(1, db.getCloudSyncStatus());
		String help = db.getMyListsLinkId("Help");
		db.addNewUserList("bob@example.org", help);
		// Setting the account renames the own member rows, so Help's TEMP row now answers to the
		// new name, moves the sync status to 2, and leaves the other member's row as it was.
		db.updateUsernamePassword("ann@example.org", "pw1");
		assertEquals("ann@example.org", db.getUsername());
		assertEquals("pw1", db.getCloudPassword());
		assertEquals(2, db.getCloudSyncStatus());
		assertNotNull(db.getUserList("ann@example.org", help));
		// other members keep their own rows
		assertNotNull(db.getUserList("bob@example.org", help));
		db.updateCloudPassword("pw2");
		assertEquals("pw2", db.getCloudPassword());

		assertEquals("https://sync.listservice.example/SyncServer/account/login", db.getCloudServerLoginUrl());
		assertEquals("https://sync.listservice.example/SyncServer/sync/sync", db.getCloudServerSyncUrl());
		// The interval text is trimmed, and a null or empty URL keeps the stored one, which is why
		// the sync and create-account URLs stay unchanged.
		db.updateCloudSettings(" 60000 ", "https://time.test/time", null, "https://account.test/change", "",
				"https://account.test/forgot", "https://account.test/login");
		assertEquals(60000L, db.getTimeCheckInterval());
		assertEquals("https://time.test/time", db.getCloudServerTimeCheckUrl());
		assertEquals("https://sync.listservice.example/SyncServer/sync/sync", db.getCloudServerSyncUrl());
		assertEquals("https://account.test/change", db.getCloudServerChangePasswordUrl());
		assertEquals("https://sync.listservice.example/SyncServer/account/createAccount", db.getCloudServerCreateAccountUrl());
		assertEquals("https://account.test/forgot", db.getCloudServerForgotPasswordUrl());
		assertEquals("https://account.test/login", db.getCloudServerLoginUrl());

		// With no check stored the value is -1 and a check is due; right after one it is not, and
		// 60000 ms back, the interval just set, it is due again.
		assertEquals(-1L, db.getLastTimeCheck());
		assertTrue(db.isItTimeToCheckTime());
		db.updateLastTimeCheck(System.currentTimeMillis());
		assertFalse(db.isItTimeToCheckTime());
		db.updateLastTimeCheck(System.currentTimeMillis() - 60000L);
		assertTrue(db.isItTimeToCheckTime());
	}

	@Test
	public void betaExpiryStaysInForce() {
		// isAppBetaExpired writes as well as reads: when the stored time has passed it answers
		// true and stores a time 172800000 ms (two days) after the call, so the next call answers
		// false.
		assertEquals("1416027600000", db.getBetaValue());
		long now = System.currentTimeMillis();
		assertTrue(db.isAppBetaExpired());
		// an expired beta asks again two days later
		long next = Long.parseLong(db.getBetaValue());
		assertTrue(next >= now + 172800000L && next <= System.currentTimeMillis() + 172800000L);
		assertFalse(db.isAppBetaExpired());
		// A time just before the test started expires at once.
		db.updateBetaValue(now - 1L);
		assertTrue(db.isAppBetaExpired());
		// An unparsable stored value counts as not expired instead of throwing.
		storeSetting("beta", "not a time");
		assertFalse(db.isAppBetaExpired());
	}
}
