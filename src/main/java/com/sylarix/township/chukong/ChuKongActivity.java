/*
 * Game activity that, before the base class's onCreate runs, picks a video-ad SDK from the channel
 * type reported by Extend, then initialises QuickSDKManager and installs a ChukongBilling. Each
 * lifecycle callback, activity result and new intent is forwarded to the Sdk singleton after the
 * superclass has handled it, so the base class's channel and analytics hooks run first.
 */
package com.sylarix.township.chukong;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.sylarix.lib.SylarixBilling;
import com.valnetec.lib.CkYomob;
import com.sylarix.township.CkLog;
import com.sylarix.township.QuickSDKManager;
import com.quicksdk.Extend;
import com.quicksdk.Sdk;

public class ChuKongActivity extends CkBaseActivity {
	public QuickSDKManager.IQuickSDKManager mIQuickSDKManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CkLog.dd("ChukongActivity onCreate() chukong");

		// Runs before super.onCreate, so mSylarixVideoAd is already set up when the base class's
		// onCreate executes.
		initVideoAds();

		super.onCreate(savedInstanceState);
		QuickSDKManager.init(this);
		SylarixBilling.init(new ChukongBilling());
	}

	@Override
	public void onStart() {
		super.onStart();
		Sdk.getInstance().onStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Sdk.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sdk.getInstance().onResume(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Sdk.getInstance().onStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Sdk.getInstance().onRestart(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Sdk.getInstance().onDestroy(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Sdk.getInstance().onNewIntent(intent);
	}

	private void initVideoAds() {
		// Below KitKat (API 19) this returns before initSylarixVideoAd, so no ad SDK is created
		// and no ID lookup happens.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return;

		initSylarixVideoAd();

		String channelId = "";
		String channelKey = "";

		int channelType = Extend.getInstance().getChannelType();
		CkLog.dd("ChukongActivity ChannelType:::" + channelType);
		CkYomob sdk;
		// Channel type 6 gets the second ID and key pair, and the listed types share the first
		// pair. Any other type gets no ad SDK, so the method returns below before registering
		// anything.
		switch (channelType) {
		case 6:
			channelId = "YOUR_YOMOB_APP_ID_2";
			channelKey = "YOUR_YOMOB_APP_KEY_2";
			sdk = new CkYomob(channelId, channelKey);
			break;
		case 0:
		case 4:
		case 10:
		case 16:
		case 27:
		case 32:
		case 66:
		case 200:
		case 213:
		case 259:
		case 262:
		case 308:
		case 363:
		case 445:
			channelId = "YOUR_YOMOB_APP_ID";
			channelKey = "YOUR_YOMOB_APP_KEY";
			sdk = new CkYomob(channelId, channelKey);
			break;
		default:
			sdk = null;
			break;
		}

		if (sdk == null) return;

		mSylarixVideoAd.addAdSdk(sdk);

		// The Android ID is read on a background thread so the lookup stays off onCreate. The same
		// value is set as both the user ID and the Android ID.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				mSylarixVideoAd.setUserId(androidId);
				mSylarixVideoAd.setAndroidId(androidId);
			}
		}, "Videoad gaid fetcher").start();

		// Reached only when an ad SDK was added, so the ad object gets lifecycle callbacks only in
		// that case.
		registerActivityLifecycleCallbacks(mSylarixVideoAd);
	}

	/**
	 * Left empty, so when the base onResume finds no logged-in channel user, this activity does
	 * nothing.
	 */
	@Override
	protected void channelShouldLogin() {
	}
}
