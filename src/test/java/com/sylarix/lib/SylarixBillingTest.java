/*
 * Checks that getStoreName follows the store type, with ChukongBilling's type giving "None" and an
 * unlisted 7 giving "Unknown", and that requestPurchase only reaches the store passed to the
 * latest init.
 */
package com.sylarix.lib;

import static org.junit.Assert.assertEquals;

import com.sylarix.township.chukong.ChukongBilling;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SylarixBillingTest {

    @Test
    public void storeNameByTypeAndCallsReachOnlyAnInitedStore() {
        SylarixBilling.setStoreType(new ChukongBilling().getStoreType());
        assertEquals("None", SylarixBilling.getStoreName());
        SylarixBilling.setStoreType(7);
        assertEquals("Unknown", SylarixBilling.getStoreName());
        // Store type is static, so it is reset for any test that runs later.
        SylarixBilling.setStoreType(SylarixBilling.STORE_TYPE_NONE);

        final List<String> calls = new ArrayList<>();
        // With no store, the request for p0 is dropped rather than recorded or thrown.
        SylarixBilling.init(null);
        SylarixBilling.requestPurchase("gems", "p0");
        SylarixBilling.init(new ChukongBilling() {
            @Override public void requestPurchase(String sku, String payload) { calls.add(sku + "/" + payload); }
        });
        SylarixBilling.requestPurchase("gems", "p1");
        SylarixBilling.init(null);
        SylarixBilling.requestPurchase("gems", "p2");
        // Only the call made while the store was set arrives; after init(null) p2 is dropped too.
        assertEquals(List.of("gems/p1"), calls);
    }
}
