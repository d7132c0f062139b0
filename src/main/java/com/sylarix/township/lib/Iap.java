/*
 * Supplies a price and currency for each in-app purchase SKU. A fixed table holds USD fallback
 * prices and also defines the set of known SKUs. Store-reported values are pushed in through
 * setCurrencyCode and setPrice. getCurrencyPrice returns the store's value only when both a
 * currency and a nonzero price for that SKU are known, and falls back to the USD table otherwise.
 * Each instance keeps its own store prices, while the SKU list is one static list shared by all
 * instances.
 */
package com.sylarix.township.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Iap {
    private static final String DEFAULT_CURRENCY_CODE = "USD";

    /**
     * Double-brace initialization builds an anonymous HashMap subclass. Its keys are the SKUs
     * handed out by getAllSkus, and its values are the USD prices used whenever no store price
     * applies.
     */
    private static final Map<String, Double> DEFAULT_PRICES = new HashMap<String, Double>() {{
        put("tcoins1",      0.99);
        put("tcoins2",      2.99);
        put("tcoins3",      7.99);
        put("tcoins4",      14.99);
        put("tcoins5",      29.99);
        put("tcoins6",      79.99);
        put("tcash1",	    1.99);
        put("tcash2",	    4.99);
        put("tcash3",	    9.99);
        put("tcash4",	    19.99);
        put("tcash5",	    39.99);
        put("tcash6",	    99.99);
        put("tcash21",	    2.99);
        put("tcash22",	    1.99);
        put("tcash31",	    5.99);
        put("tcash32",	    3.99);
        put("tcash33",	    1.99);
        put("tcash41",	    15.99);
        put("tcash42",	    13.99);
        put("tcash51",	    31.99);
        put("tcash52",	    27.99);
        put("tcash53",	    23.99);
        put("tcash61",	    79.99);
        put("tcash62",	    69.99);
        put("tcash210",      0.99);
        put("tcash310",      0.99);
        put("tcash46",      11.99);
        put("tcash47",      7.99);
        put("tcash48",      3.99);
        put("tcash11",      0.99);
        put("tcash12",      0.99);
        put("tcash34",      7.99);
        put("tcash35",      6.99);
        put("tcash1100",    0.99);
        put("tcash1101",    0.19);
        put("tcash1102",    4.99);
        put("tcash1103",    11.29);
        put("tcashpack1",  1.99);
        put("tcashpack2",  6.99);
        put("tcashpack3",  15.99);
        put("tcashpack4",  31.99);
        put("tcashpack5",  54.99);
        put("tcashpack6",  99.99);
        put("tcashbank1",  1.99);
        put("tcashbank2",  4.99);
        put("tcashbank3",  9.99);
        put("tcashbank4",  19.99);
        put("tcashbank5",  39.99);
        put("tcashbank6",  79.99);
        put("tcashpb1",    1.99);
        put("tcashpb2",    2.99);
        put("tcashpb3",    3.99);
        put("iapspecsale1", 0.99);
        put("iapspecsale2", 1.99);
        put("iapspecsale3", 2.99);
        put("iapspecsale4", 3.99);
        put("iapspecsale5", 4.99);
        put("iapspecsale6", 5.99);
        put("iapspecsale7", 6.99);
        put("iapspecsale8", 7.99);
        put("iapspecsale9", 8.99);
        put("iapspecsale10", 9.99);
        put("iapspecsale12", 11.99);
        put("iapspecsale14", 13.99);
        put("iapspecsale16", 15.99);
        put("iapspecsale18", 17.99);
        put("iapspecsale20", 19.99);
        put("iapspecsale22", 21.99);
        put("iapspecsale24", 23.99);
        put("iapspecsale26", 25.99);
        put("iapspecsale28", 27.99);
        put("iapspecsale30", 29.99);
        put("iapspecsale32", 31.99);
        put("iapspecsale40", 39.99);
        put("iapspecsale70", 69.99);
        put("iapspecsale80", 79.99);
        put("iapspecsale100", 99.99);
        put("iapsupersale1",   0.99);
        put("iapsupersale4",   3.99);
        put("iapsupersale01",  0.99);
        put("iapsupersale02",  0.99);
        put("tcoinspack1",  0.99);
        put("tcoinspack2",  4.99);
        put("tcoinspack3",  11.99);
        put("tcoinspack4",  23.99);
        put("tcoinspack5",  47.99);
        put("tcoinspack6",  99.99);
        put("iapts_sp5",   4.99);
        put("iapts_sp6",   5.99);
        put("iapts_sp7",   6.99);
        put("iapts_sp8",   7.99);
        put("iapts_sp9",   8.99);
        put("beautysale1",   0.99);
        put("beautysale2",   4.99);
        put("beautysale3",   9.99);
        put("beautysale4",   19.99);
        put("beautysale5",   1.99);
        put("beautysale6",   2.99);
        put("beautysale7",   6.99);
        put("battlepassbook1",   0.99);
    }};



    // Properties
    private final static List<String> SKUS = new ArrayList<>(DEFAULT_PRICES.keySet());
    /**
     * When null or empty, every lookup falls back to the USD table, even for SKUs that have store
     * prices.
     */
    private String                    mCurrencyCode;
    /**
     * Store prices keyed by SKU. A missing, null or zero entry counts as no price.
     */
    private Map<String, Double>       mPrices;


    public Iap() { mPrices = new HashMap<>(); }

    /**
     * Returns the same static list to every caller. It was built once from the fallback table's
     * key set, so its order follows HashMap iteration.
     */
    public List<String> getAllSkus() { return SKUS; }

    public CurrencyPrice getCurrencyPrice(String sku) {
        System.out.println("trackIAP getCurrencyPrice start");
        CurrencyPrice res;
        // For example, with the currency set to "EUR" and setPrice("tcash1", 1.79), the result is
        // EUR 1.79. After setPrice("tcash1", 0.0) it becomes USD 1.99. If an SKU is absent from
        // both tables, the null fallback is unboxed into the double parameter and throws
        // NullPointerException.
        if (mCurrencyCode == null || mCurrencyCode.isEmpty() || mPrices.get(sku) == null || mPrices.get(sku) == 0)  {
            System.out.println("trackIAP getCurrencyPrice 1");
            res = new CurrencyPrice(DEFAULT_CURRENCY_CODE, DEFAULT_PRICES.get(sku));
        }
        else {
            System.out.println("trackIAP getCurrencyPrice 2");
            res = new CurrencyPrice(mCurrencyCode, mPrices.get(sku));
        }
        return res;
    }

    public void setCurrencyCode(String currencyCode) { mCurrencyCode = currencyCode; }
    /**
     * A null price is stored as is and then treated as missing by getCurrencyPrice.
     */
    public void setPrice(String skuId, Double price) { mPrices.put(skuId, price); }


    /**
     * Pairs a currency code with a price for one lookup. It has no setters, so its values stay
     * fixed after construction.
     */
    public static class CurrencyPrice {
        private String mCurrencyCode;
        /**
         * The float literal is widened to double, and the constructor always overwrites it.
         */
        private double mPrice = 0f;

        public CurrencyPrice(String currencyCode, double price) {
            mCurrencyCode = currencyCode;
            mPrice = price;
        }

        public String getCurrencyCode() { return mCurrencyCode; }
        public double getPrice()        { return mPrice; }
    }
}
