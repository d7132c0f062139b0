/*
 * Base game activity for the channel builds. It keeps a static reference to the current instance
 * for the static helpers (sharing, toasts, the forbidden dialog), resolves a six-character channel
 * ID, and starts the channel, analytics, tracking and version-check services with it. It also ties
 * the AnyChannel, AnyAnalytics and Flurry sessions to the activity lifecycle. A delayed login goes
 * through a Handler message, so repeated requests collapse into one. On resume, a logged-in user
 * may be shown a blocking dialog chosen from a stored counter; otherwise the channelShouldLogin
 * hook runs.
 */
package com.sylarix.township.chukong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.chukong.util.VersionHandler;
import com.chukong.util.VersionTask;
import com.flurry.android.FlurryAgent;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixVideoAd;
import com.sylarix.township.AnyAnalytics;
import com.sylarix.township.AnyChannel;
import com.sylarix.township.CkLog;
import com.sylarix.township.QuickSDKManager;
import com.sylarix.township.R;
import com.sylarix.township.RYTracking;
import com.sylarix.township.lib.GameActivity;
import com.quicksdk.Extend;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CkBaseActivity extends GameActivity {
	/**
	 * Message code for the delayed login; loginDelay keeps at most one such message pending.
	 */
	private final static int KEY_LOGIN = 18;
	/**
	 * Set in onCreate and read by every static helper; a helper called before any onCreate would
	 * dereference null.
	 */
	public static CkBaseActivity mActivity;
	protected String channelId;
	private static AlertDialog forbiddenDialog = null;
	/**
	 * Created without a Looper, so it posts to the looper of the thread that constructs the
	 * activity.
	 */
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops a pending login once the current activity is finishing.
			if (mActivity.isFinishing())
				return;
			CkLog.dd("CkBaseActivity handleMessage.");
			switch (msg.what) {
			case KEY_LOGIN:
				CkLog.dd("CkBaseActivity handleMessage: msg is KEY_LOGIN.");
				QuickSDKManager.login();
				QuickSDKManager.checkLogin();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected SylarixVideoAd initSylarixVideoAd() {
		// Each call replaces mSylarixVideoAd with a new instance.
		mSylarixVideoAd = new SylarixVideoAd();
		return mSylarixVideoAd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CkLog.dd("CkBaseActivity onCreate()");

		CkLog.dd("CkBaseActivity super.onCreate()");
		// Assigned before super.onCreate, so any static helper reached from the base class's
		// onCreate already has an activity.
		mActivity = this;
		super.onCreate(savedInstanceState);
	}

	public void loginDelay(long time) {
		CkLog.dd("CkBaseActivity loginDelay");
		// A call made while a login is still queued is ignored. For example, loginDelay(3000)
		// called twice within 3 s sends a single KEY_LOGIN.
		if (!loginHandler.hasMessages(KEY_LOGIN)) {
			CkLog.dd("CkBaseActivity loginDelay not login.");
			loginHandler.sendEmptyMessageDelayed(KEY_LOGIN, time);
		}
	}

	private String getChannelIdByMapping(String channel) {

		// Keys are channel types as decimal strings, and values are six-digit channel IDs.
		Map<String, String> channelMapping = new HashMap<String, String>();

		channelMapping.put("0", "000001");
		channelMapping.put("10", "000005");
		channelMapping.put("15", "000066");
		channelMapping.put("70", "000955");
		channelMapping.put("43", "000078");
		channelMapping.put("4", "000003");
		channelMapping.put("445", "000012");
		channelMapping.put("24", "000054");
		channelMapping.put("16", "000247");
		channelMapping.put("23", "000020");
		channelMapping.put("29", "000016");
		channelMapping.put("27", "000108");
		channelMapping.put("14", "100120");
		channelMapping.put("32", "000015");
		channelMapping.put("6", "000009");
		channelMapping.put("200", "111346");
		channelMapping.put("262", "000265");
		channelMapping.put("213", "111532");
		channelMapping.put("12", "000023");
		channelMapping.put("11", "000116");
		channelMapping.put("9", "000255");
		channelMapping.put("17", "000368");
		channelMapping.put("26", "001145");
		channelMapping.put("259", "500040");
		channelMapping.put("363", "111550");
		channelMapping.put("63", "000491");
		channelMapping.put("66", "111247");
		channelMapping.put("114", "111588");
		channelMapping.put("639", "001169");

		String mappedId = channelMapping.get(channel);
		// An unmapped type falls back to the "channel" extras config, and to "000001" when that is
		// null or empty. For example, type 99 with no config gives "000001".
		if (mappedId == null) {
			mappedId = Extend.getInstance().getExtrasConfig("channel");
			if (mappedId == null || mappedId.equals(""))
				mappedId = "000001";

		}
		return mappedId;
	}

	public void initChannel(String cid) {
		// A caller-supplied ID is used only when it has exactly six characters. Anything else,
		// such as null or "123", is replaced by the mapped ID for the current channel type.
		if (cid == null || cid.length() != 6) {
			channelId = getChannelIdByMapping(Integer.toString(Extend
					.getInstance().getChannelType()));
			AnyChannel.initPlugin(this, channelId);
		} else {
			AnyChannel.initPlugin(this, cid);
			channelId = cid;
		}

		// The version check runs only when VersionTask returns a non-empty version string for this
		// game and channel.
		String gameVersion = VersionTask.getVersionInstall(this, "YOUR_GAME_ID",
				channelId, false);
		if (!TextUtils.isEmpty(gameVersion)) {
			VersionHandler versionHandler = new VersionHandler(this);
			VersionTask versionTask = new VersionTask(gameVersion, this,
					versionHandler);
			versionTask.execute();
		}
		// Both branches above assign channelId, so analytics and tracking always receive a value.
		AnyAnalytics.init(getApplicationContext(), "YOUR_ANALYTICS_APP_ID", channelId);
		RYTracking.initSDK(getApplicationContext(),
				"YOUR_RYTRACKING_APP_KEY", channelId);
	}

	public void initChannel() {
		initChannel(null);
	}

	public String getChannelId() {
		return channelId;
	}

	@Override
	public void onStart() {
		CkLog.dd("CkBaseActivity super.onStart()");
		super.onStart();
		FlurryAgent.onStartSession(this);
		// The channel event is logged only once initChannel has set channelId; before that, the
		// session starts without it.
		if (!TextUtils.isEmpty(channelId)) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("Game Channel ID", channelId);

			FlurryAgent.logEvent("Channel info", params);
		}
	}

	@Override
	protected void onPause() {
		CkLog.dd("CkBaseActivity super.onPause()");
		super.onPause();
		AnyChannel.nativePause();
		AnyAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		CkLog.dd("CkBaseActivity super.onResume()");
		super.onResume();
		AnyChannel.nativeStartSession();

		AnyAnalytics.onResume(this);
		// Dialog checks run only for a logged-in user. Without a login, the subclass hook decides
		// what happens.
		if (AnyChannel.nativeIsLogin()) {
			AnyChannel.removeLoginDialog();
			// The stored count picks the dialog: below 0 shows type 2, above 3 shows type 1, and 0
			// to 3 shows none. For example, 5 gives the account dialog.
			int num = Sylarix.getPreferences().
					getInt("showForbidden", 0);
			if (num < 0)
				showForbiddenDialog(2);
			else if (num > 3)
				showForbiddenDialog(1);

		} else
			channelShouldLogin();
	}

	@Override
	protected void onDestroy() {
		CkLog.dd("CkBaseActivity super.onDestory()");
		super.onDestroy();
		AnyChannel.nativeDestroy();

		// Clears the static dialog reference before System.exit ends the process.
		forbiddenDialog = null;
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int reqCode, int respCode, Intent data) {
		CkLog.dd("CkBaseActivity super.onActivityResult: reqCode-" + reqCode
				+ ", respCode-" + respCode);
		super.onActivityResult(reqCode, respCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		CkLog.dd("CkBaseActivity super.onNewIntent()");
		super.onNewIntent(intent);
	}

	@Override
	public void onStop() {
		CkLog.dd("CkBaseActivity super.onStop()");
		super.onStop();
		AnyChannel.nativeStopSession();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public static void ScreenShotAndShare(String fileName, String shareText) {
		CkLog.dd("share file name is: " + fileName);
		Intent share = new Intent(Intent.ACTION_SEND);

		// With no file name, only text is shared.
		if (TextUtils.isEmpty(fileName))
			share.setType("text/plain");
		else {
			File shareImg = new File(fileName);
			// A missing path, or one that is not a regular file, still shares the subject and
			// text, just without an image stream.
			if (shareImg.exists() && shareImg.isFile()) {
				share.setType("image/*");
				// A file:// URI leaving the app throws on Android 7+ (targets 24 and up): the provider's is granted.
				Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", shareImg);
				share.putExtra(Intent.EXTRA_STREAM, uri);
			} else {
				CkLog.dd(fileName + ", is not exist");
			}
		}
		share.putExtra(Intent.EXTRA_SUBJECT, "梦想城镇");
		share.putExtra(Intent.EXTRA_TEXT, shareText);
		// The read-grant flag lets the receiving app open the content URI placed in EXTRA_STREAM.
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		mActivity.startActivity(Intent.createChooser(share, "梦想城镇"));
	}

	public static void toastMessage(final String text) {
		// Posts to the UI thread, so the toast can be requested from any thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * type:1, 账号封禁
	 * type:2, 更新修复
	 * type:3, 其他异常
	 */
	private static void showForbiddenDialog(final int type) {
		// Only types 1 to 3 are shown; for example, 0 or 4 is logged and ignored.
		if (type < 1 || type > 3) {
			CkLog.dd("CkBaseActivity showForbiddenDialog type is error");
			return;
		}

		CkLog.dd("CkBaseActivity showForbiddenDialog type - " + type);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int id_title;
				int id_content;
				// Types 2 and 3 share the repair title, while type 1 falls to the else branch with
				// the warning title.
				if (type == 2) {
					id_title = R.string.ck_text_title_fix;
					id_content = R.string.ck_text_game_update;
				} else if (type == 3) {
					id_title = R.string.ck_text_title_fix;
					id_content = R.string.ck_text_dialog_exception;
				} else {
					id_title = R.string.ck_text_title_warn;
					id_content = R.string.ck_text_account_forbidden;
				}
				forbiddenDialog = new AlertDialog.Builder(mActivity)
						.setTitle(id_title).setMessage(id_content)
						.setCancelable(false).create();
				forbiddenDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back sends the user to the home screen and exits the game through
						// AnyChannel. Other keys return false and keep their default handling.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							Intent home = new Intent(Intent.ACTION_MAIN);
							home.addCategory(Intent.CATEGORY_HOME);
							mActivity.startActivity(home);
							AnyChannel.exitGameReal();
							return true;
						}
						return false;
					}
				});
				// In immersive mode the window is non-focusable while it is shown, the system-UI
				// flags are applied, and then focus is restored. This keeps the bars hidden when
				// the dialog appears.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
						Sylarix.getPreferences().getBoolean("immersive_mode", true)) {
					forbiddenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					forbiddenDialog.show();
					forbiddenDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN);
					forbiddenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				}
				else
					forbiddenDialog.show();
			}
		});
	}

	/**
	 * Called from onResume when AnyChannel reports no login; subclasses override it.
	 */
	protected void channelShouldLogin() {
		//skip
	}
}
