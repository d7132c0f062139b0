/*
 * Keeps one push-token listener per SDK name and forwards each new token to all of them. The
 * latest token is cached in a volatile field, so a listener added later gets it at once.
 * Exceptions from any listener are caught and logged, so the others are still called.
 */
package com.sylarix.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SylarixPushTokenListener
{
	private static final String TAG = "SylarixPushTokenListener";
	private static volatile String mToken = null;
	
	private static Map<String, IPushTokenReceived> mListeners = new ConcurrentHashMap<String, IPushTokenReceived>(5, 0.8f, 1);

    public static void addListener(IPushTokenReceived listener)
    {
    	if (listener == null) {
    		Log.e(TAG, "listener can't be null");
    		return;
    	}
    	
    	String sdkName = listener.getSdkName();
    	
    	if (sdkName == null) {
    		Log.e(TAG, "listener tag can't be null");
    		return;
    	}
    	
    	// A second listener under the same name is rejected rather than replacing the first.
    	if (mListeners.containsKey(sdkName)) {
    		Log.e(TAG, "listener with tag <" + sdkName + "> already registered");
    		return;
    	}
    	
        mListeners.put(sdkName, listener);
        
        // Replay happens only for a non-empty cached token, while onPushTokenRecieved stores and
        // forwards any value, an empty one included.
        if (mToken != null && !mToken.isEmpty()) {
        	try {
        		listener.onPushTokenRecieved(mToken);
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage());
			}
        }
    }
    
	public static void onPushTokenRecieved(String token)
	{
		mToken = token;
		for (IPushTokenReceived listener : mListeners.values())
		{
			try {
				listener.onPushTokenRecieved(token);
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}
