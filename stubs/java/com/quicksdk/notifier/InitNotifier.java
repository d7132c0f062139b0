/*
 * Stand-in for QuickSDK's InitNotifier (the channel sign-in and billing SDK, not part of this
 * project): the game's listener for the SDK's init answer.
 */
package com.quicksdk.notifier;

public interface InitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
