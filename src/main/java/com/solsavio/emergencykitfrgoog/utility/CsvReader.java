package com.solsavio.emergencykitfrgoog.utility;

import com.opencsv.CSVReader;
import java.io.Reader;

/**
 * Reads a list file as CSV rows (readNext gives each row's fields, null at the end) through
 * opencsv.
 */
public class CsvReader extends CSVReader {

	public CsvReader(Reader reader) {
		super(reader);
	}
}
