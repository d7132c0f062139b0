/*
 * Forwards game analytics calls to the CCAnalyse SDK, logging most of them through CkLog first.
 * init has to run before the other calls, and onResume and onPause follow the activity lifecycle.
 * setAccount creates and logs in the one static CCAccount, and setLevel later changes that same
 * account. Until setAccount has run, setLevel does nothing. setAccount also passes the account id
 * to the Bugly crash reporter through reflection, so the crash library does not have to be
 * present.
 */
package com.sylarix.township;

import android.app.Activity;
import android.content.Context;

import com.valnetec.CCAnalyse;
import com.valnetec.analyse.game.CCAccount;
import com.valnetec.analyse.game.CCPurchase;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏内收集用户行为的类。
 */
public class AnyAnalytics {

    private static final String TAG = "CocoAnalyse";

    /**
     * Shared by setAccount and setLevel. It is null until setAccount first runs, and each later
     * call replaces it.
     */
    private static CCAccount account;

    /**
     * SDK 初始化
     */
    public static void init(Context context, String appKey, String channel) {
        CCAnalyse.setDebugMode(false);
        CCAnalyse.initContext(context, appKey, channel);
    }

    /**
     * SDK 会在activity的 onResume 时调用
     */
    public static void onResume(Activity activity) {
        CCAnalyse.onResume(activity);
    }

    /**
     * SDK 会在activity的 onPause 时调用
     */
    public static void onPause(Activity activity) {
        CCAnalyse.onPause(activity);
    }

    /**
     * 设置账号信息并登录，同时把accountId传给崩溃上报。
     */
    public static void setAccount(String accountId, String accountName, int level) {

        CkLog.d(TAG, "BI account - %s, name - %s, level - %s", accountId, accountName, level);

        account = CCAccount.createAccount(accountId);
        account.setName(accountName);
        account.setLevel(level);
        account.setGameServer("township_server");
        account.setAccountType("ANONYMOUS");
        CCAccount.accountLogin(account);

        // The class is looked up by name, so the build does not depend on the crash-report
        // library. If the class or method is absent, or the call throws, the exception is
        // swallowed and the analytics login above still stands.
        try {
            Class<?> clazzCrashReport = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            Method setUserId = clazzCrashReport.getMethod("setUserId", String.class);
            setUserId.invoke(null, accountId);
        } catch (Exception e) {
        }
    }

    public static void onPurchase(String item, int itemNumber, int priceInVirtualCurrency) {
        CkLog.d(TAG, "BI purchase item - %s, count - %s, price - %s", item, itemNumber, priceInVirtualCurrency);
        CCPurchase.onPurchase(item, itemNumber, priceInVirtualCurrency);
    }

    public static void onUse(String item, int itemNumber) {
        CkLog.d(TAG, "BI use item - %s, count - %s", item, itemNumber);
        CCPurchase.onUse(item, itemNumber);
    }

    public static void logEvent(String eventName) {
        CkLog.d(TAG, "BI log event eventid - %s", eventName);
        CCAnalyse.onEvent(eventName, false);
    }

    //记录用户货币操作
    public static void onEvent(String typeAttrValue, String actionAttrValue) {
        //使用HashMap参数方式
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", typeAttrValue);
        map.put("action", actionAttrValue);
        // The two values go under the keys "type" and "action" of a "user_coins" event. For
        // example, onEvent("gold", "spend") sends {type=gold, action=spend}.
        CCAnalyse.onEvent("user_coins", map, false);
    }

    public static void logEvent(String eventName, Map<String, String> map) {
        //使用HashMap参数方式
        Map<String, Object> eventParams = new HashMap<>();
        // The JSON text is built on every call, even when CkLog drops the line.
        CkLog.d(TAG, "BI log event with event - %s -> %s", eventName, new JSONObject(map).toString());
        // 使用迭代方式将HashMap<String, String>类型集合转换为Map<String, Object>
        for (String key : map.keySet()) {
            eventParams.put(key, map.get(key));
        }
        CCAnalyse.onEvent(eventName, eventParams, false);
    }

    public static void setLevel(int level) {
        // A level change made before setAccount is dropped, not queued.
        if (account != null) {
            CkLog.d(TAG, "BI levelup - %s", level);
            account.setLevel(level);
        }
    }
}
