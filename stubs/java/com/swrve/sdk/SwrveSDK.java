/*
 * Stand-in for the Swrve analytics SDK's entry point (com.swrve.sdk.SwrveSDK), not part of this
 * project: it logs each purchase it is given on System.out instead of sending it.
 */
package com.swrve.sdk;

public class SwrveSDK {

    public static void iap(int quantity, String productId, double productPrice, String currency, SwrveIAPRewards rewards) {
        System.out.println("swrve: iap(" + quantity + ", " + productId + ", " + productPrice + ", " + currency + ", " + rewards + ")");
    }
}
