/*
 * Stand-in for QuickSDK's PayNotifier (the channel sign-in and billing SDK, not part of this
 * project): the game's listener for the SDK's payment answer.
 */
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String productCode, String orderID, String extrasParams);

    void onCancel(String orderID);

    void onFailed(String productCode, String orderID, String extrasParams);
}
