/*
 * Launcher activity that, unless the storage check fails, runs the date, free-space, network and
 * phone checks, then loads resources and starts the class named by getActivityClass. The network
 * check goes from any connection to WLAN to mobile. WLAN goes straight on, mobile data asks the
 * user first, and with no network a dialog appears that re-runs the check when it is dismissed.
 */
package com.sylarix.township.chukong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;

import com.sylarix.township.CkLog;
import com.sylarix.township.lib.CommonLauncher;
import com.sylarix.township.lib.Dialogs;

public class ChuKongLuancher extends CommonLauncher {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CkLog.dd("ChuKongLuancher onCreate()");
		// A failed storage check stops startup here, so none of the later checks and no resource
		// load runs.
		if (!checkStorage())
			return;

		checkDate();
		checkFreeSpace();
		checkNetWorkState();
		checkPhoneState();
		loadResourcesAndStart();
	}

	public void checkNetWorkState() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {// 网络可用
			NetworkInfo wifiInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A device without a WLAN or mobile radio has no NetworkInfo for that type.
			State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
			if (wifiState == State.CONNECTED || wifiState == State.CONNECTING) {

				loadResourcesAndStart();
			} else {// WLAN未连接，检查移动网络
				NetworkInfo mobileInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
				// If the mobile state is null, or is neither connected nor connecting, no dialog
				// is shown and this branch does nothing more.
				if (mobileState != null) {
					if (mobileState == State.CONNECTED || mobileState == State.CONNECTING) {
						showAlertDialog(
								"提示",
								"推荐使用WLAN下载，检测到您当前WLAN还未打开或连接，是否继续下载？",
								"确定", new Clickable() {
									@Override
									public void execute() {
										loadResourcesAndStart();
									}
								});
					}
				}

			}

		} else { // 无网络
			showAlertDialog("提示", "无可用网络，请设置可用网络", "确定",
					new Clickable() {
						@Override
						public void execute() {
							// Re-runs the whole check after the dialog closes, so the user can
							// enable a network and try again. Each retry that still finds no
							// network shows another dialog.
							checkNetWorkState();
						}
					});
		}
	}

	private void showAlertDialog(String title, String message, String buttonText,
			final Clickable finishedCallback) {
		// Only the title, the message and a Runnable that wraps the Clickable go to
		// Dialogs.showSimpleDialog.
		Dialogs.showSimpleDialog(title, message, new Runnable() {
			@Override
			public void run() {
				finishedCallback.execute();
			}
		});
	}

	private interface Clickable {
		void execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Class<?> getActivityClass() {
		return ChuKongActivity.class;
	}
}
