/*
 * Static wrappers that pass channel setup, registration, login and payment events to TrackingIO,
 * keyed by account or transaction id. Both payment calls log the transaction and send the amount
 * with the fixed strings "CNY" and "RMB".
 */
package com.sylarix.township;

import android.content.Context;

import com.reyun.sdk.TrackingIO;

public class RYTracking 
{
    public static void initSDK(Context context, String appKey, String channelId) 
    {
        TrackingIO.initWithKeyAndChannelId(context, appKey, channelId);
    }
    
    public static void onRegister(String accId) 
    {
        TrackingIO.setRegisterWithAccountID(accId);
    }
    
    public static void onLoginSucc(String accId) 
    {
        TrackingIO.setLoginSuccessBusiness(accId);
    }
    
    public static void onPaymentStart(String transId, float currencyAmount) 
    {
    	CkLog.dd("TrackingIO onPaymentStart: " + transId + ", "+ currencyAmount);
    	// The float amount is passed on as given, with no rounding or unit conversion.
    	TrackingIO.setPaymentStart(transId, "CNY", "RMB", currencyAmount);
    }
    
    public static void onPaymentSucc(String transId, float currencyAmount) 
    {
    	CkLog.dd("TrackingIO onPaymentSucc: " + transId + ", "+ currencyAmount);
    	TrackingIO.setPayment(transId, "CNY", "RMB", currencyAmount);
    }
}
