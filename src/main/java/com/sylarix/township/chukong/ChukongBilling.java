/*
 * Billing implementation for SylarixBilling that reports no store type and ignores data, purchase
 * and consume requests.
 */
package com.sylarix.township.chukong;

import com.sylarix.lib.SylarixBilling;

public class ChukongBilling implements SylarixBilling.IBilling {

	@Override
	public int getStoreType() {
		return SylarixBilling.STORE_TYPE_NONE;
	}

	@Override
	public void requestData() {
	}

	@Override
	public void requestPurchase(String productId, String orderId) {
	}

	@Override
	public void consumePurchase(String token) {

	}
}
