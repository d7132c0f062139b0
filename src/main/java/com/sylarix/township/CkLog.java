/*
 * Logging wrapper over android.util.Log with printf-style templates for each level. Each level has
 * d-prefixed shortcuts that use the fixed tag "township", plus forms that take a tag. These all
 * end in a four-argument method that returns early unless debug is on, then formats with
 * String.format and logs with or without a throwable. sDebug comes from BuildConfig.DEBUG, which
 * is false here, so nothing is logged and no template is formatted.
 */
package com.sylarix.township;

import android.util.Log;

public class CkLog {
	private CkLog() {
	}

	private static final String TAG = "township";

	/**
	 * The only switch. isLoggable ignores its level argument, so all levels are on or off
	 * together.
	 */
	private static boolean sDebug = BuildConfig.DEBUG;

	public static boolean isDebug() {
		return sDebug;
	}

	public static boolean isLoggable(int logLevelBar) {
		return isDebug();
	}

	public static boolean isLoggable() {
		return isDebug();
	}

	// -----------------------------------------------
	public static void dv(String template, Object... params) {
		v(TAG, template, params);
	}

	public static void v(String tag, String template, Object... params) {
		// A call whose first extra argument is a Throwable binds to the Throwable overload
		// instead. That exception is then attached to the log entry rather than used as a format
		// parameter.
		v(tag, template, null, params);
	}

	// -----------------------------------------------
	public static void dv(String template, Throwable tr, Object... params) {
		v(TAG, template, tr, params);
	}

	public static void v(String tag, String template, Throwable tr,
			Object... params) {
		if (!isLoggable(Log.VERBOSE)) {
			return;
		}
		if (tr == null) {
			// String.format throws IllegalFormatException when the template and params do not
			// match. Formatting runs only when logging is enabled, so a bad template fails only in
			// debug builds.
			Log.v(tag, String.format(template, params));
		} else {
			Log.v(tag, String.format(template, params), tr);
		}
	}

	// -----------------------------------------------
	public static void dd(String template, Object... params) {
		d(TAG, template, params);
	}

	public static void d(String tag, String template, Object... params) {
		d(tag, template, null, params);
	}

	// -----------------------------------------------
	public static void dd(String template, Throwable tr, Object... params) {
		d(TAG, template, tr, params);
	}

	public static void d(String tag, String template, Throwable tr,
			Object... params) {
		if (!isLoggable(Log.DEBUG)) {
			return;
		}
		if (tr == null) {
			Log.d(tag, String.format(template, params));
		} else {
			Log.d(tag, String.format(template, params), tr);
		}
	}

	// -----------------------------------------------
	public static void di(String template, Object... params) {
		i(TAG, template, params);
	}

	public static void i(String tag, String template, Object... params) {
		i(tag, template, null, params);
	}

	// -----------------------------------------------
	public static void di(String template, Throwable tr, Object... params) {
		i(TAG, template, tr, params);
	}

	public static void i(String tag, String template, Throwable tr,
			Object... params) {
		if (!isLoggable(Log.INFO)) {
			return;
		}
		if (tr == null) {
			Log.i(tag, String.format(template, params));
		} else {
			Log.i(tag, String.format(template, params), tr);
		}
	}

	// -----------------------------------------------
	public static void dw(String template, Object... params) {
		w(TAG, template, params);
	}

	public static void w(String tag, String template, Object... params) {
		w(tag, template, null, params);
	}

	// -----------------------------------------------
	public static void dw(String template, Throwable tr, Object... params) {
		w(TAG, template, tr, params);
	}

	public static void w(String tag, String template, Throwable tr,
			Object... params) {
		if (!isLoggable(Log.WARN)) {
			return;
		}
		if (tr == null) {
			Log.w(tag, String.format(template, params));
		} else {
			Log.w(tag, String.format(template, params), tr);
		}
	}

	// -----------------------------------------------
	public static void dw(Throwable tr) {
		w(TAG, tr);
	}

	public static void w(String tag, Throwable tr) {
		// The fixed message "Log.warn" has no format specifiers, so the empty params format
		// without error.
		w(tag, "Log.warn", tr);
	}

	// -----------------------------------------------
	public static void de(String template, Object... params) {
		e(TAG, template, params);
	}

	public static void e(String tag, String template, Object... params) {
		e(tag, template, null, params);
	}

	// -----------------------------------------------
	public static void de(String template, Throwable tr, Object... params) {
		e(TAG, template, tr, params);
	}

	public static void e(String tag, String template, Throwable tr,
			Object... params) {
		if (!isLoggable(Log.ERROR)) {
			return;
		}
		if (tr == null) {
			Log.e(tag, String.format(template, params));
		} else {
			Log.e(tag, String.format(template, params), tr);
		}
	}

	// -----------------------------------------------
	public static void dwtf(String template, Object... params) {
		wtf(TAG, template, params);
	}

	public static void wtf(String tag, String template, Object... params) {
		wtf(tag, template, null, params);
	}

	// -----------------------------------------------
	public static void dwtf(Throwable tr) {
		wtf(TAG, tr);
	}

	public static void wtf(String tag, Throwable tr) {
		wtf(tag, "wtf", tr);
	}

	// -----------------------------------------------
	public static void dwtf(String template, Throwable tr, Object... params) {
		wtf(TAG, template, tr, params);
	}

	public static void wtf(String tag, String template, Throwable tr,
			Object... params) {
		// Uses the no-argument isLoggable, which gives the same result as the level-taking form.
		if (!isLoggable()) {
			return;
		}
		if (tr == null) {
			Log.wtf(tag, String.format(template, params));
		} else {
			Log.wtf(tag, String.format(template, params), tr);
		}
	}

}
