package com.solsavio.emergencykitfrgoog.utility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GeneralUtility {

	/**
	 * Marks a quantity or measurement amount as unset; the schema's column default holds the same
	 * value (-1999999.0).
	 */
	public static final float UNSET_FLOAT = -1.999999E06F;

	/**
	 * True when the text is neither null nor blank.
	 */
	public static boolean isValid(String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * True unless the number is the "unset" sentinel.
	 */
	public static boolean isValid(float value) {
		return value != UNSET_FLOAT;
	}

	/**
	 * The number in the text, or the "unset" sentinel when the text is blank or not a number.
	 */
	public static float getFloatValue(String value) {
		if (!isValid(value)) {
			return UNSET_FLOAT;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return UNSET_FLOAT;
		}
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The MD5 hash of the text's UTF-8 bytes, as 32 lowercase hex digits.
	 */
	public static String md5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
