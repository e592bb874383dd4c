/*
 * Static helpers over PackageManager, ConnectivityManager, secure settings and resources. The
 * version and debug checks all read this app's own PackageInfo through getPackageInfo. The install
 * check and the launch-intent lookup query another package by the same fixed name. The update-page
 * method opens the URL stored in ConfigPreferences.
 */
package jp.garnedex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import jp.garnedex.R;
import jp.garnedex.config.ConfigPreferences;

public class AppUtils {

	public static int getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info.versionCode;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info.versionName;
	}

	/**
	 * 開発モードかどうか判断する。アプリがデバッグ可能ならtrue。
	 */
	public static boolean isDebugMode(Context context) {
		PackageInfo packageInfo = getPackageInfo(context);
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		// Masks the flags so only the debuggable bit is compared; flags holding FLAG_DEBUGGABLE
		// plus other bits still give true.
		return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// The package queried is the app's own, so this lookup is not expected to fail;
			// wrapping it keeps callers free of the checked exception.
			throw new RuntimeException(e);
		}
		return info;
	}

	public static void gotoAppPageOnGooglePlay(Context context) {
		ConfigPreferences cf = new ConfigPreferences(context);
		Uri uri = Uri.parse(cf.getUpdateAppUrl());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets this start an activity from a non-Activity context such as a service or
		// the application context.
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(marketIntent);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network must exist and be connected. A null NetworkInfo means there is no
		// default network.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static String getAppName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static boolean isGorinAppInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			// Only existence is tested; NameNotFoundException is the not-installed signal and
			// becomes false.
			packageManager.getApplicationInfo("jp.gorin.app2012", PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * ゴリンアプリを起動するインテントを取得する
	 * @param context
	 * @return インストールされていない場合はnull
	 */
	public static Intent getGorinAppLaunchIntent(Context context) {
		// Uses the same package name as isGorinAppInstalled, so the two must be changed together.
		return context.getPackageManager().getLaunchIntentForPackage("jp.gorin.app2012");
	}
}
