/*
 * Stand-in for QuickSDK's QuickSdkApplication (the channel sign-in and billing SDK, not part of
 * this project), the Application a channel build extends; the stand-in needs no set-up of its own.
 */
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}
