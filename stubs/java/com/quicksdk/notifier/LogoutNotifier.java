/*
 * Stand-in for QuickSDK's LogoutNotifier (the channel sign-in and billing SDK, not part of this
 * project): the game's listener for the SDK's logout answer.
 */
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
