/*
 * Static holder for the player ID passed between Java and native code. An ID counts as logged in
 * when it has at least six characters. gotoGame forwards it to native code once per new ID, and
 * setPlayerId resets the previous value so the same ID is sent again after being set.
 */
package com.sylarix.township.chukong;

public class CkBridge {
	public static final String TAG = "CkBridge";

	private static String mPlayerId = null;
	private static String mPlayerIdPrev = null;

	public static void gotoGame(String channelID) {
		// For example, after setPlayerId("123456"), the first gotoGame sends it and a second call
		// sends nothing, since mPlayerIdPrev now matches.
		if (mPlayerId != null && mPlayerId.length() >= 6 && !mPlayerId.equals(mPlayerIdPrev)) {
			mPlayerIdPrev = mPlayerId;
			nativeSetUserId(mPlayerId, channelID);
		}
	}

	public static void setPlayerId(String playerid, String channelID) {
		setPlayerId(playerid, channelID, false);
	}

	public static void setPlayerId(String playerid) {
		setPlayerId(playerid, null, false);
	}

	public static String getPlayerId() {
		return mPlayerId;
	}

	public static void setPlayerId(String playerid, String channelID, boolean loadImmediate) {
		mPlayerId = playerid;
		mPlayerIdPrev = "";
		if (loadImmediate)
			gotoGame(channelID);
	}

	public static void setPaymentResult(String productId, String str){
		nativePayResult(productId, str);
	}

	public static boolean isLogined(){
		return mPlayerId == null || mPlayerId.length() < 6 ? false : true;
	}

	public static native void nativeSetUserId(String id, String channel);
	public static native void nativePayResult(String productId, String str);
}
