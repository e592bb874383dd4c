package jp.garnedex.util;

import android.util.Log;

/**
 * The app's log. It writes to android.util.Log only while enabled (SplashActivity enables it in
 * debug mode); otherwise every call does nothing.
 */
public class Logger {

	private static final String DEFAULT_TAG = "garnedex";

	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void d(String msg) {
		d(DEFAULT_TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void i(String msg) {
		i(DEFAULT_TAG, msg);
	}

	public static void w(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable t) {
		if (enabled) {
			Log.e(tag, msg, t);
		}
	}

	public static void e(String msg, Throwable t) {
		e(DEFAULT_TAG, msg, t);
	}
}
