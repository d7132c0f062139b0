/*
 * Stand-in for QuickSDK's BaseCallBack (the channel sign-in and billing SDK, not part of this
 * project): the answer to a channel function called with Extend.callFunctionWithParamsCallBack.
 */
package com.quicksdk;

public interface BaseCallBack {
    void onSuccess(Object... params);

    void onFailed(Object... params);
}
