/*
 * Stand-in for QuickSDK's ExitNotifier (the channel sign-in and billing SDK, not part of this
 * project): the game's listener for the SDK's exit answer.
 */
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
