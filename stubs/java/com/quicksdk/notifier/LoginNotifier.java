/*
 * Stand-in for QuickSDK's LoginNotifier (the channel sign-in and billing SDK, not part of this
 * project): the game's listener for the SDK's login answer.
 */
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface LoginNotifier {
    void onSuccess(UserInfo userInfo);

    void onCancel();

    void onFailed(String message, String trace);
}
