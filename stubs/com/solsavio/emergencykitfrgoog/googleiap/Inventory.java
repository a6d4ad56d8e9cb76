// Stand-in for the store's in-app billing service, which is not rebuilt here (see README.md).
package com.solsavio.emergencykitfrgoog.googleiap;

/**
 * What the account owns.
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
