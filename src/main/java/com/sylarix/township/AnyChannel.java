package com.sylarix.township;

import android.app.Activity;
import android.app.AlertDialog;

import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;
import com.quicksdk.Extend;

/**
 * The channel layer between the game activity and the engine: the channel's engine calls, and
 * the dialogs and exit that the channel asks of the game. The channel's SDK itself is QuickSDK,
 * which QuickSDKManager starts.
 */
public class AnyChannel {

	public static void initPlugin(Activity activity, String channelId) {
		// QuickSDK is already set up by QuickSDKManager.init; this only logs which channel the game
		// runs under.
		CkLog.dd("AnyChannel initPlugin, channelId:%s", channelId);
	}

	/**
	 * Called on resume once the channel is logged in. This build shows no login dialog of its own
	 * (the login screen is QuickSDK's), so there is nothing to remove.
	 */
	public static void removeLoginDialog() {
		CkLog.dd("AnyChannel removeLoginDialog");
	}

	/**
	 * Ends the game for real: the game activity finishes, and its onDestroy ends the process.
	 */
	public static void exitGameReal() {
		final SylarixActivity activity = Sylarix.getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	/**
	 * Runs on the UI thread (AnyMisc.showNoticeDialog posts it there).
	 */
	public static void showNoticeDialog(String title, String text) {
		SylarixActivity activity = Sylarix.getActivity();
		if (activity == null)
			return;
		new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * A value of the channel's configuration (the SDK's extras, as "channel"), or "" when the
	 * channel has none under that key.
	 */
	public static String getCommValueForKey(String key) {
		String value = Extend.getInstance().getExtrasConfig(key);
		return value == null ? "" : value;
	}

	public static native void nativePause();
	public static native void nativeStartSession();
	public static native void nativeStopSession();
	public static native void nativeDestroy();
	public static native boolean nativeIsLogin();
	public static native String nativeGetChannelId();
}
