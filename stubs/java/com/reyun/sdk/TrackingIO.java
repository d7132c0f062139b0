/*
 * Stand-in for Reyun's TrackingIO (an install and payment tracking SDK, not part of this project):
 * it records the key and channel it is initialised with and logs each event on System.out.
 */
package com.reyun.sdk;

import android.content.Context;

public class TrackingIO {
    private static String appKey;
    private static String channelId;

    public static void initWithKeyAndChannelId(Context context, String key, String channel) {
        appKey = key;
        channelId = channel;
        System.out.println("reyun: init(" + key + ", " + channel + ")");
    }

    public static void setRegisterWithAccountID(String accountId) {
        System.out.println("reyun: register(" + accountId + ") channel " + channelId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        System.out.println("reyun: login(" + accountId + ") channel " + channelId);
    }

    public static void setPaymentStart(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        System.out.println("reyun: paymentStart(" + transactionId + ", " + paymentType + ", " + currencyType + ", "
                + currencyAmount + ") channel " + channelId);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        System.out.println("reyun: payment(" + transactionId + ", " + paymentType + ", " + currencyType + ", "
                + currencyAmount + ") channel " + channelId);
    }
}
