/*
 * Stand-in for QuickSDK's QuickSDK singleton (the channel sign-in and billing SDK, not part of
 * this project): it keeps the notifiers the game registers, through which the SDK answers on the
 * main looper, and tells whether the channel has its own exit dialog (quicksdk.exitDialog).
 */
package com.quicksdk;

import android.os.Handler;
import android.os.Looper;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickSDK {
    /** The SDK answers after the player's time in its window, so answers never run inside the call. */
    private static final long ANSWER_DELAY_MS = 500;

    private static final QuickSDK instance = new QuickSDK();

    boolean landscape;
    InitNotifier initNotifier;
    LoginNotifier loginNotifier;
    LogoutNotifier logoutNotifier;
    SwitchAccountNotifier switchAccountNotifier;
    PayNotifier payNotifier;
    ExitNotifier exitNotifier;

    public static QuickSDK getInstance() {
        return instance;
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, ANSWER_DELAY_MS);
    }

    public QuickSDK setIsLandScape(boolean landscape) {
        this.landscape = landscape;
        return this;
    }

    /** True when the channel shows its own exit dialog (Sdk.exit): system property quicksdk.exitDialog. */
    public boolean isShowExitDialog() {
        return Boolean.getBoolean("quicksdk.exitDialog");
    }

    public QuickSDK setInitNotifier(InitNotifier notifier) {
        initNotifier = notifier;
        return this;
    }

    public QuickSDK setLoginNotifier(LoginNotifier notifier) {
        loginNotifier = notifier;
        return this;
    }

    public QuickSDK setLogoutNotifier(LogoutNotifier notifier) {
        logoutNotifier = notifier;
        return this;
    }

    public QuickSDK setSwitchAccountNotifier(SwitchAccountNotifier notifier) {
        switchAccountNotifier = notifier;
        return this;
    }

    public QuickSDK setPayNotifier(PayNotifier notifier) {
        payNotifier = notifier;
        return this;
    }

    public QuickSDK setExitNotifier(ExitNotifier notifier) {
        exitNotifier = notifier;
        return this;
    }
}
