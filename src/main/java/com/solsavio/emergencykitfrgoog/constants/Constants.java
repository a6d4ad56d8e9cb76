package com.solsavio.emergencykitfrgoog.constants;

public class Constants {

	/**
	 * Upgrade purchase status: 1 purchased, 2 billing ready, 3 not purchased or billing
	 * unavailable, 4 the stored status could not be read.
	 */
	public static int GOOGLE_IAP_STATUS = 3;

	/**
	 * The store's public key for the app; empty until SolsavioPurchasingHelper fills it.
	 */
	public static String DOODLY_APP = null;
}
