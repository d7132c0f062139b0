package com.valnetec.analyse.game;

import com.valnetec.analyse.CCAnalyse2;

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
        CCAnalyse2.getLocalAnalyser().trackEventWithParams("purchase", "", params, true);
    }

    public static void onUse(String item, int count) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("item", item);
        params.put("count", count);
        CCAnalyse2.getLocalAnalyser().trackEventWithParams("use", "", params, true);
    }
}
