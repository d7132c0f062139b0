/*
 * Stand-in for the Swrve analytics SDK's purchase rewards (com.swrve.sdk.SwrveIAPRewards), not
 * part of this project: the currency and amount a purchase gives.
 */
package com.swrve.sdk;

public class SwrveIAPRewards {
    private final String currencyName;
    private final long amount;

    public SwrveIAPRewards(String currencyName, long amount) {
        this.currencyName = currencyName;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return currencyName + " " + amount;
    }
}
