/*
 * Stand-in for QuickSDK's User (the channel sign-in and billing SDK, not part of this project).
 * login answers through the LoginNotifier, or through the SwitchAccountNotifier when an account
 * is already signed in (the player picks another one). System properties: quicksdk.login
 * (success, cancel, fail or pending = the window stays open with no answer; default success),
 * quicksdk.uid (default 10001) and quicksdk.userName (default player) for the account signed in.
 */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

public class User {
    private static final User instance = new User();

    /** The account signed in this session, or null. */
    UserInfo signedIn;

    public static User getInstance() {
        return instance;
    }

    public void login(Activity activity) {
        final boolean switching = signedIn != null;
        final String outcome = System.getProperty("quicksdk.login", "success");
        final UserInfo account = new UserInfo(System.getProperty("quicksdk.uid", "10001"),
                System.getProperty("quicksdk.userName", "player"));
        signedIn = null;
        System.out.println("quicksdk: " + (switching ? "switch account" : "login") + " -> " + outcome);
        if (outcome.equals("pending"))
            return;
        QuickSDK.answer(() -> {
            QuickSDK sdk = QuickSDK.getInstance();
            if (outcome.equals("success")) {
                signedIn = account;
                if (switching) sdk.switchAccountNotifier.onSuccess(account);
                else sdk.loginNotifier.onSuccess(account);
            } else if (outcome.equals("cancel")) {
                if (switching) sdk.switchAccountNotifier.onCancel();
                else sdk.loginNotifier.onCancel();
            } else {
                if (switching) sdk.switchAccountNotifier.onFailed("login " + outcome, "");
                else sdk.loginNotifier.onFailed("login " + outcome, "");
            }
        });
    }

    public void logout(Activity activity) {
        System.out.println("quicksdk: logout");
        signedIn = null;
        QuickSDK.answer(() -> QuickSDK.getInstance().logoutNotifier.onSuccess());
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo role, boolean isCreate) {
        System.out.println("quicksdk: setGameRoleInfo(" + role + ", create=" + isCreate + ")");
    }
}
