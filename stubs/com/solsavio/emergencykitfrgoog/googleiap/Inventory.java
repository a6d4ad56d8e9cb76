package com.solsavio.emergencykitfrgoog.googleiap;

/**
 * STAND-IN for the store's in-app billing service: what the account owns.
 */
public class Inventory {

	private final Purchase purchase;

	Inventory(Purchase purchase) {
		this.purchase = purchase;
	}

	public Purchase getPurchase(String sku) {
		return purchase != null && purchase.getSku().equals(sku) ? purchase : null;
	}
}
