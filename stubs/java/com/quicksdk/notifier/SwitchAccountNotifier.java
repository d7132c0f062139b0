/*
 * Stand-in for QuickSDK's SwitchAccountNotifier (the channel sign-in and billing SDK, not part of this
 * project): the game's listener for the SDK's switch-account answer.
 */
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface SwitchAccountNotifier {
    void onSuccess(UserInfo userInfo);

    void onCancel();

    void onFailed(String message, String trace);
}
