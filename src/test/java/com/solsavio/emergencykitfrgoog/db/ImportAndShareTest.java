/*
 * Checks importing lists from CSV files and from bundled raw resources, and the two ways a list is
 * read out: indented plain text for sharing and FileRow records for export. CSV text is written to
 * temporary files first. A row with text in the first column starts a category. A row with text
 * only in the second adds an item to the last category, with the later columns giving checked,
 * notes, quantity, measurement amount and unit. The last test covers the export path and last
 * backup settings.
 */
package com.solsavio.emergencykitfrgoog.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.emergencykitfrgoog.R;
import com.solsavio.emergencykitfrgoog.model.FileRow;
import com.solsavio.emergencykitfrgoog.model.ItemList;
import com.solsavio.emergencykitfrgoog.utility.GeneralUtility;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ImportAndShareTest extends DBHelperTestCase {

	/**
	 * The header line yields no category. Tent has every field set. Sleeping bag leaves the amount
	 * empty. Stove has a unit but no amount and an uppercase check mark.
	 */
	private static final String CAMPING = "Category,Item,Checked,Notes,Quantity,Measurement Amount,Measurement Unit\n"
			+ "Shelter,,,,,,\n"
			+ ",Tent,y,Two person,1,2.5,kg\n"
			+ ",Sleeping bag,,,2,,\n"
			+ "Cooking,,,,,,\n"
			+ ",Stove,Y,,1,,litre\n";

	/**
	 * Returns the path of a new temporary file holding the given text.
	 */
	private String writeFile(String content) throws IOException {
		File file = File.createTempFile("list", ".csv");
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file.getPath();
	}

	@Test
	public void importListFromCsvFile() throws IOException {
		assertTrue(db.populatePersonalList(writeFile(CAMPING), "Camping"));
		String camping = db.getMyListsLinkId("Camping");
		assertEquals(Arrays.asList("Shelter", "Cooking"), titles(db.getAllCategoriesCursorInSortedOrder(camping)));
		String shelter = categoryLinkId("Camping", "Shelter");
		assertEquals(Arrays.asList("Tent", "Sleeping bag"), itemTitles(shelter));
		ItemList tent = db.getItem(itemId(shelter, "Tent"));
		assertEquals(1, tent.getState());
		assertEquals("Two person", tent.getNotes());
		assertEquals(1f, tent.getQuantity(), 0f);
		assertEquals(2.5f, tent.getMeasurementAmount(), 0f);
		assertEquals("kg", tent.getMeasurementUnit());
		// An empty amount cell leaves the amount unset rather than zero.
		assertFalse(GeneralUtility.isValid(db.getItem(itemId(shelter, "Sleeping bag")).getMeasurementAmount()));
		// only a lowercase "y" checks, and a unit without an amount is dropped
		ItemList stove = db.getItem(itemId(categoryLinkId("Camping", "Cooking"), "Stove"));
		assertEquals(0, stove.getState());
		assertNull(stove.getMeasurementUnit());

		// importing under a name that exists replaces that list
		assertTrue(db.populatePersonalList(writeFile("Shelter,,\n,Tarp,,\n"), "camping"));
		// The name match ignores case. The old "Camping" is gone, and the replacement keeps the
		// new spelling and goes to the end of the list order.
		assertEquals(Arrays.asList("Help", "Emergency Kit", "camping"), listTitles());
		assertEquals(Arrays.asList("Tarp"), itemTitles(categoryLinkId("camping", "Shelter")));
	}

	@Test
	public void importStopsAtARowWithNeitherCategoryNorItem() throws IOException {
		// The ",," row stops the import and the call returns false. Rows read before it stay
		// imported, so Camping exists with Tent, while Stove is never added.
		assertFalse(db.populatePersonalList(writeFile("Shelter,,\n,Tent,,\n,,\n,Stove,,\n"), "Camping"));
		assertEquals(Arrays.asList("Tent"), itemTitles(categoryLinkId("Camping", "Shelter")));
		// A missing file fails before any list is created.
		assertFalse(db.populatePersonalList(new File("no-such-file.csv").getAbsolutePath(), "Missing"));
		assertFalse(db.isListNameExists("Missing"));
	}

	@Test
	public void reloadBundledList() {
		// Checks a Help item first to show that the reload does not keep that state.
		long checkedHelpItem = itemId(categoryLinkId("Help", "Getting started"), "Tap a list to open it");
		db.updateItemStatus(checkedHelpItem, 1);
		// Reloading the resource moves Help after Emergency Kit in the list order. The old item
		// row gets status 2, and a fresh row with the same title is unchecked and takes its notes
		// from the resource.
		assertTrue(db.populateFactoryList(R.raw.help, "Help"));
		assertEquals(Arrays.asList("Emergency Kit", "Help"), listTitles());
		assertEquals(2, db.getItem(checkedHelpItem).getStatus());
		String gettingStarted = categoryLinkId("Help", "Getting started");
		assertEquals(0, db.getItem(itemId(gettingStarted, "Tap a list to open it")).getState());
		assertEquals("An item can carry notes, a quantity and a measurement",
				db.getItem(itemId(gettingStarted, "Add items to a category")).getNotes());
	}

	@Test
	public void shareListAsTextAndExportRows() throws IOException {
		db.populatePersonalList(writeFile(CAMPING), "Camping");
		String camping = db.getMyListsLinkId("Camping");
		// Format: the list title and a blank line, then each category line followed by its items.
		// An item line is three spaces and "[x]" or "[ ]". A quantity line is indented seven
		// spaces, for example "1.0 qty", then four spaces and the amount and unit, such as "2.5
		// kg". A notes line follows when there are notes. With no amount, the quantity line ends
		// in the four spaces, and each category ends with a blank line.
		assertEquals("Camping\n\n"
				+ "Shelter\n"
				+ "   [x] Tent\n"
				+ "       1.0 qty    2.5 kg\n"
				+ "       Two person\n"
				+ "   [ ] Sleeping bag\n"
				+ "       2.0 qty    \n"
				+ "\n"
				+ "Cooking\n"
				+ "   [ ] Stove\n"
				+ "       1.0 qty    \n"
				+ "\n", db.getAllCategoriesAndItemsForSharing(context, camping, "Camping"));

		// One row per category, with a null item, followed by one row per item: 2 categories and 3
		// items give 5 rows.
		List<FileRow> rows = db.getAllCategoriesAndItems(camping);
		assertEquals(5, rows.size());
		assertEquals("Shelter", rows.get(0).getCategory());
		assertNull(rows.get(0).getItem());
		assertEquals("Tent", rows.get(1).getItem());
		assertTrue(rows.get(1).isChecked());
		assertEquals("kg", rows.get(1).getMeasurementUnit());
		assertFalse(rows.get(2).isChecked());
		assertEquals("Cooking", rows.get(3).getCategory());
		assertEquals("Stove", rows.get(4).getItem());
	}

	@Test
	public void exportPathAndLastBackup() {
		// The export path defaults to the default external storage directory until
		// updateExportPath sets another.
		assertTrue(DBHelper.getDefaultExternalStorageDirectory().endsWith("/solsavio/"));
		assertEquals(DBHelper.getDefaultExternalStorageDirectory(), db.getCurrentExportPath());
		db.updateExportPath("/storage/backups/");
		assertEquals("/storage/backups/", db.getCurrentExportPath());

		// The last backup is stored as milliseconds in a string. On a fresh database it lies at
		// least six days after this moment.
		long firstRun = System.currentTimeMillis();
		assertTrue(Long.parseLong(db.getLastBackupTime()) >= firstRun + 6L * 24 * 60 * 60 * 1000);
		// Stores the current time, so the value falls between the first run and now.
		db.updateLastBackup();
		long backup = Long.parseLong(db.getLastBackupTime());
		assertTrue(backup >= firstRun && backup <= System.currentTimeMillis());
	}
}
