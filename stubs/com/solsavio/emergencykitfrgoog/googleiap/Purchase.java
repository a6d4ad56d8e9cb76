// Stand-in for the store's in-app billing service, which is not rebuilt here (see README.md).
package com.solsavio.emergencykitfrgoog.googleiap;

/**
 * One purchase of a product.
 */
public class Purchase {

	private final String sku;
	private final String orderId;
	private final long purchaseTime;
	private final String developerPayload;

	public Purchase(String sku, String orderId, long purchaseTime, String developerPayload) {
		this.sku = sku;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
