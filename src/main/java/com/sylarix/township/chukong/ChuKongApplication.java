/*
 * Application entry that installs MultiDex first and then, in onCreate, hands the context to
 * Sylarix, loads the native libraries, sets up notification channels and a preprocessor, and
 * starts crash reporting and Flurry analytics. Crash reports are uploaded only from the main
 * process, which is told apart by reading the process name from /proc. The reflective ad
 * initialisers look up their classes by name at run time and catch every exception, so a build
 * without those classes still starts.
 */
package com.sylarix.township.chukong;

import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.sylarix.lib.NativeThread;
import com.sylarix.lib.NotificationReceiver;
import com.sylarix.lib.Sylarix;
import com.sylarix.township.CkLog;
import com.sylarix.township.lib.NotificationPreprocessor;
import com.quicksdk.QuickSdkApplication;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class ChuKongApplication extends QuickSdkApplication {
	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// MultiDex must be installed in attachBaseContext, before any class from a secondary dex
		// is loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Sylarix.setApplicationContext(this);
		// Native libraries load at application start, before any activity can call native methods
		// such as those in CkBridge.
		NativeThread.getInstance().loadNativeLibraries();

		NotificationReceiver.createChannels(getApplicationContext());
		NotificationReceiver.setNotificationPreprocessor(new NotificationPreprocessor());

		CkLog.dd("ChuKongApplication init flurry.");
		initBugly();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
	}

	private void initBugly() {
		Context context = getApplicationContext();
		String packageName = context.getPackageName();
		int pid = android.os.Process.myPid();
		String processName = getProcessName(pid);
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		// Upload is allowed when the process name equals the package name (the main process) and
		// also when the name could not be read (null). A secondary process such as "pkg:remote"
		// does not upload.
		strategy.setUploadProcess(processName == null || processName.equals(packageName));
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
	}

	/**
	 *  初始化魅族SDK（通过反射调用）
	 */
	private void initMeizuAds() {
		CkLog.dd("ChuKongApplication onCreate() Meizu init.");
		try {
			// Class.forName throws when the class is absent; the catch below prints the trace and
			// the app carries on.
			Class<?> meizuClass = Class.forName("com.valnetec.lib.CkMeizu");
			Method init = meizuClass.getMethod("init", Context.class, String.class, String.class);
			// init is a static method, so invoke ignores the receiver argument passed here.
			init.invoke(meizuClass, this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 初始化OPPO
	private void initOppoAds() {
		CkLog.dd("ChuKongApplication onCreate() Oppo init.");
		try {
			Class<?> oppoClass = Class.forName("com.valnetec.lib.CkOppo");
			Method init = oppoClass.getMethod("init", Context.class, String.class, String.class);
			init.invoke(oppoClass, this, "YOUR_OPPO_APP_ID", "YOUR_OPPO_APP_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initAdFlyhi() {
		CkLog.dd("ChuKongApplication onCreate() AdFlyhi init.");
		try {
			Class<?> adflyhiClass = Class.forName("com.valnetec.lib.CkAdflyhi");
			Method init = adflyhiClass.getMethod("init", Context.class, String.class, String.class);
			init.invoke(adflyhiClass, this, "YOUR_ADFLYHI_APP_ID", "YOUR_ADFLYHI_APP_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得无线设备上命令行的进程名称
	 */
	private static String getProcessName(int pid) {
		BufferedReader bufReader = null;
		try {
			// The cmdline file holds the process name padded with NUL bytes. trim strips
			// characters up to U+0020, NUL included, so "com.example:remote\0\0" becomes
			// "com.example:remote".
			bufReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			String procName = bufReader.readLine();
			if (!TextUtils.isEmpty(procName)) {
				procName = procName.trim();
			}
			return procName;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
