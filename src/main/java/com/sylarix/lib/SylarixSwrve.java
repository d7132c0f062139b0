package com.sylarix.lib;

import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;

/**
 * Hands the game's events to Swrve analytics.
 */
public class SylarixSwrve
{
    private static final String TAG = "SylarixSwrve";

    /**
     * Reports one purchase of sku at price in currency with the rewards it gave. Receipt and
     * signature serve stores whose receipts Swrve checks; without them the purchase is reported
     * unvalidated, as for this build's store.
     */
    public static void trackIAP(String store, String sku, double price, String currency, SwrveIAPRewards rewards, String receipt, String signature)
    {
        Log.d(TAG, "trackIAP store:" + store + " sku:" + sku + " price:" + price + " " + currency);
        SwrveSDK.iap(1, sku, price, currency, rewards);
    }
}
