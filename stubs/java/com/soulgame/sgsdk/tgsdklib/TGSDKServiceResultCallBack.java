/*
 * Stand-in for the Yomob ad SDK's (TGSDK) result callback of TGSDK.initialize.
 */
package com.soulgame.sgsdk.tgsdklib;

import java.util.Map;

public interface TGSDKServiceResultCallBack
{
    void onSuccess(Object result, Map<String, String> userData);

    void onFailure(Object result, String errMsg);
}
