/*
 * A static facade that forwards billing requests (data, purchase, consume) to whichever IBilling
 * implementation was last passed to init, and declares native callbacks through which results are
 * handed back to native code. Until init runs, or after init(null), the request methods do
 * nothing. The store type is held separately from the implementation and is only reported through
 * getStoreType and getStoreName.
 */
package com.sylarix.lib;

import java.io.Serializable;

public class SylarixBilling
{
    /**
     * These codes are what getStoreName maps to names; any other value set through setStoreType is
     * reported as "Unknown".
     */
    public static final int STORE_TYPE_NONE = 0;
    public static final int STORE_TYPE_GOOGLE = 1;
    public static final int STORE_TYPE_AMAZON = 2;

    public static class ItemDetails
    {
        public ItemDetails(String sku, String price) {
            this.mSku = sku;
            this.mPrice = price;
        }

        private String mSku;
        private String mPrice;

        public String getSku() {
            return mSku;
        }

        public String getPrice() {
            return mPrice;
        }
    }

    public static class PurchaseDetails implements Serializable
    {
        public PurchaseDetails(String sku, String payload, String orderId) {
            this.mSku = sku;
            this.mPayload = payload;
            this.mOrderId = orderId;
        }

        /**
         * Returns this so store and receipt can be chained after the constructor; both stay null
         * unless set.
         */
        public PurchaseDetails addStore(String store) {
            this.mStore = store;
            return this;
        }

        public PurchaseDetails addReceipt(String receipt) {
            this.mReceipt = receipt;
            return this;
        }

        private String mSku;
        private String mPayload;
        private String mOrderId;
        private String mStore;
        private String mReceipt;

        public String getSku() { return mSku; }
        public String getPayload() { return mPayload; }
        public String getOrderId() { return mOrderId; }
        public String getStore() { return mStore; }
        public String getReceipt() { return mReceipt; }
    }

    public interface IBilling {
        int getStoreType();
        void requestData();
        void requestPurchase(String sku, String payload);
        void consumePurchase(String token);
    }

    /**
     * Volatile so a type set on one thread is seen by readers on others; until setStoreType runs,
     * getStoreName returns "None".
     */
    private static volatile int storeType = STORE_TYPE_NONE;

    private static IBilling impl = null;

    /**
     * Replaces any earlier implementation.
     */
    public static void init(IBilling impl) {
        SylarixBilling.impl = impl;
    }

    public static void setStoreType(int type) {
        storeType = type;
    }

    public static int getStoreType() {
        return storeType;
    }

    /**
     * For example, type 2 gives "Amazon", while 5 falls to the default and gives "Unknown".
     */
    public static String getStoreName() {
        switch (getStoreType()) {
            case STORE_TYPE_NONE:
                return "None";
            case STORE_TYPE_AMAZON:
                return "Amazon";
            case STORE_TYPE_GOOGLE:
                return "Google";
            default:
                return "Unknown";
        }
    }

    /**
     * With no implementation registered, the request is dropped with no error and no callback.
     */
    public static void requestPurchase(final String sku, final String payload) {
        if(impl != null) {
            impl.requestPurchase(sku, payload);
        }
    }

    public static void requestData() {
        if(impl != null) {
            impl.requestData();
        }
    }

    public static void consumePurchase(String token) {
        if(impl != null) {
            impl.consumePurchase(token);
        }
    }

    /**
     * Bodies live in a native library, which must be loaded before these are called, or the JVM
     * throws UnsatisfiedLinkError.
     */
    public static native void nativeOnDataResponse(ItemDetails[] items);
    public static native boolean nativeOnPurchaseResponse(boolean isSuccessfulPayment, PurchaseDetails details);
    public static native void nativeOnConsume(String token);
    public static native void nativeOnStoreDisconnected();
}
