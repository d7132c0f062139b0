/*
 * Stand-in for QuickSDK's Payment (the channel sign-in and billing SDK, not part of this project):
 * nothing is charged here, so every order answers PayNotifier.onFailed (unpaid).
 */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

public class Payment {
    /** Set by tests only: orders then answer PayNotifier.onSuccess. Nothing in a run sets it. */
    public static boolean paidInTests = false;

    private static final Payment instance = new Payment();

    public static Payment getInstance() {
        return instance;
    }

    public void pay(Activity activity, final OrderInfo order, GameRoleInfo role) {
        final boolean paid = paidInTests;
        System.out.println("quicksdk: pay(" + order + ", " + role + ") -> " + (paid ? "paid" : "unpaid"));
        QuickSDK.answer(() -> {
            if (paid)
                QuickSDK.getInstance().payNotifier.onSuccess(order.getGoodsID(), order.getCpOrderID(), order.getExtrasParams());
            else
                QuickSDK.getInstance().payNotifier.onFailed(order.getGoodsID(), order.getCpOrderID(), order.getExtrasParams());
        });
    }
}
