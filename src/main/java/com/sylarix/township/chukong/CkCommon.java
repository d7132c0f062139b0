/*
 * Activity subclass that exposes a native lookup and an actionJump hook which only logs the call.
 */
package com.sylarix.township.chukong;

import com.sylarix.township.CkLog;

import java.util.Map;

public class CkCommon extends CkBaseActivity {
	public static native String nativeGetWXMiniGameAppId();

	public static void actionJump(Map<String, String> map) {
		CkLog.dd("CkCommon actionJump");
	}
}
