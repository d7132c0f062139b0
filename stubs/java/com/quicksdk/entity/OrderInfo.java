/*
 * Stand-in for QuickSDK's OrderInfo (the channel sign-in and billing SDK, not part of this
 * project): the game's order handed to the SDK's payment.
 */
package com.quicksdk.entity;

public class OrderInfo {
    private String cpOrderID;
    private String goodsID;
    private String goodsName;
    private int count;
    private float amount;
    private String extrasParams;

    public void setCpOrderID(String cpOrderID) { this.cpOrderID = cpOrderID; }
    public void setGoodsID(String goodsID) { this.goodsID = goodsID; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public void setCount(int count) { this.count = count; }
    public void setAmount(float amount) { this.amount = amount; }
    public void setExtrasParams(String extrasParams) { this.extrasParams = extrasParams; }

    public String getCpOrderID() { return cpOrderID; }
    public String getGoodsID() { return goodsID; }
    public String getExtrasParams() { return extrasParams; }

    @Override
    public String toString() {
        return "{cpOrderID=" + cpOrderID + ", goodsID=" + goodsID + ", goodsName=" + goodsName
                + ", count=" + count + ", amount=" + amount + ", extrasParams=" + extrasParams + "}";
    }
}
