/*
 * Stand-in for QuickSDK's Extend (the channel sign-in and billing SDK, not part of this project):
 * the channel's type, extras and extra functions. System properties: quicksdk.channelType
 * (default 0), quicksdk.extras.<key> (e.g. quicksdk.extras.channel; default none),
 * quicksdk.functions (comma-separated supported function codes; default none) and
 * quicksdk.realName.age (the age of the player's real-name registration that function 105
 * answers; default none = not registered, age 0).
 */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class Extend {
    private static final int FUNCTION_REAL_NAME_REGISTER = 105;

    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    public int getChannelType() {
        return Integer.getInteger("quicksdk.channelType", 0);
    }

    public String getExtrasConfig(String key) {
        return System.getProperty("quicksdk.extras." + key);
    }

    public boolean isFunctionSupported(int functionCode) {
        return Arrays.asList(System.getProperty("quicksdk.functions", "").split("\\s*,\\s*"))
                .contains(Integer.toString(functionCode));
    }

    /** Opens the channel's view for the function (e.g. 101, its forum). */
    public void callFunction(Activity activity, int functionCode) {
        System.out.println("quicksdk: callFunction(" + functionCode + ")");
    }

    /** Only the real-name registration (105) answers with data; the answer comes on the main looper. */
    public void callFunctionWithParamsCallBack(Activity activity, int functionCode, final BaseCallBack callBack) {
        System.out.println("quicksdk: callFunctionWithParamsCallBack(" + functionCode + ")");
        if (functionCode != FUNCTION_REAL_NAME_REGISTER || !isFunctionSupported(functionCode)) {
            QuickSDK.answer(() -> callBack.onFailed("function " + functionCode + " not supported"));
            return;
        }
        int age = Integer.getInteger("quicksdk.realName.age", 0);
        UserInfo account = User.getInstance().signedIn;
        final JSONObject result = new JSONObject();
        try {
            result.put("uid", account == null ? "" : account.getUID());
            result.put("age", age);
            result.put("realName", age > 0);
            result.put("resumeGame", true);
            result.put("other", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        QuickSDK.answer(() -> callBack.onSuccess(result));
    }
}
