package com.sylarix.lib;

/**
 * An SDK that wants the push token; registered with SylarixPushTokenListener under its SDK name.
 */
public interface IPushTokenReceived {
    String getSdkName();

    void onPushTokenRecieved(String token);
}
