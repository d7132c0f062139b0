/*
 * Reports in-game purchases and uses of virtual items as "purchase" and "use" events through the
 * local analyser. Both carry item and count, purchases also carry price, and both pass an empty
 * label and important = true.
 */
package com.valnetec.analyse.game;

import com.valnetec.CCAnalyse;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏内虚拟物品的购买与消耗
 */
public class CCPurchase {

    public static void onPurchase(String item, int count, int price) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", item);
        params.put("count", count);
        params.put("price", price);
        CCAnalyse.getLocalAnalyser().trackEventWithParams("purchase", "", params, true);
    }

    public static void onUse(String item, int count) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", item);
        params.put("count", count);
        CCAnalyse.getLocalAnalyser().trackEventWithParams("use", "", params, true);
    }
}
