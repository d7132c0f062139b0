/*
 * Stand-in for QuickSDK's UserInfo (the channel sign-in and billing SDK, not part of this
 * project): the account the SDK signed in.
 */
package com.quicksdk.entity;

public class UserInfo {
    private final String uid;
    private final String userName;

    public UserInfo(String uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    public String getUID() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }
}
