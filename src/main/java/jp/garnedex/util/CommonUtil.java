/*
 * Static helpers shared across screens: lookups that index string and drawable resource arrays by
 * event, menu or action id, date parsing and formatting, day-boundary arithmetic, opening links in
 * WebViewActivity or another app, and small file and text utilities. Each id-based lookup expects
 * the id to be a valid index into its array; getEventName alone checks the bound. The day helpers
 * work in the device default time zone through Calendar.getInstance.
 */
package jp.garnedex.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.activity.WebViewActivity;

public class CommonUtil {
	/**
	 * Parses text shaped as day name, month name, day, time, numeric zone offset and year;
	 * Locale.US keeps the English names parseable whatever the device locale.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"EEE MMM d HH:mm:ss Z yyyy", Locale.US);

	private static final SimpleDateFormat withDateFormatter = new SimpleDateFormat("M/d (E)", Locale.JAPAN);
	/**
	 * No locale is given, so the device default applies; the H pattern gives single-digit hours
	 * such as 9:05, not 09:05.
	 */
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("H:mm");
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("M月d日(E) H:mm", Locale.JAPAN);
	
	public static String getEventName(Context context, int eventId) {
		String[] eventNames = context.getResources().getStringArray(
				R.array.event_names);
		// An id past the end gives an empty string instead of an exception, e.g. id 5 on a
		// five-entry array.
		return eventId < eventNames.length ? eventNames[eventId] : "";
	}

	public static Drawable getEventDrawable(Context context, int eventId) {
		TypedArray images = context.getResources().obtainTypedArray(
				R.array.event_images);
		Drawable drawable = images.getDrawable(eventId);
		return drawable;
	}

	public static Drawable getEventDrawableRed(Context context, int eventId) {
		TypedArray images = context.getResources().obtainTypedArray(
				R.array.event_images_red);
		Drawable drawable = images.getDrawable(eventId);
		return drawable;
	}

	public static Drawable getEventDrawableForMenu(Context context, int eventId) {
		return getEventDrawableForMenu(context, eventId, false);
	}
	
	public static Drawable getEventDrawableForMenu(Context context, int eventId, boolean highlightOn) {
		int arrayResId = highlightOn ? R.array.event_images_for_menu_highlight : R.array.event_images_for_menu;
		TypedArray images = context.getResources().obtainTypedArray(
				arrayResId);

		Drawable drawable = null;

		try {
			// When decoding runs out of memory, a GC is requested and null comes back, so callers
			// must handle a null drawable.
			drawable = images.getDrawable(eventId);
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		return drawable;
	}

	public static int getEventResourceIdForMenu(Context context, int eventId, boolean highlightOn) {
		int arrayResId = highlightOn ? R.array.event_images_for_menu_highlight : R.array.event_images_for_menu;
		TypedArray array = context.getResources().obtainTypedArray(arrayResId);
		// -1 comes back when the entry at eventId is not a resource reference.
		return array.getResourceId(eventId, -1);
	}

	public static String getMenuName(Context context, int eventId) {
		String[] eventNames = context.getResources().getStringArray(
				R.array.menu_names);
		String eventName = eventNames[eventId];
		return eventName;
	}

	public static Drawable getMenuDrawable(Context context, int eventId) {
		TypedArray images = context.getResources().obtainTypedArray(
				R.array.menu_index_images);

		Drawable drawable = null;

		try {
			drawable = images.getDrawable(eventId);
		} catch (OutOfMemoryError e) {
			System.gc();
		}

		return drawable;
	}


	public static Drawable getEventGrayDrawableForMenu(Context context, int eventId) {
		TypedArray images = context.getResources().obtainTypedArray(
				R.array.event_gray_images_for_menu);
		
		Drawable drawable = null;
		
		try {
			drawable = images.getDrawable(eventId);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		
		return drawable;
	}
	
	public static String getActionName(Context context, int actionId) {
		String[] actionNames = context.getResources().getStringArray(
				R.array.action_names);
		String actionName = actionNames[actionId];
		return actionName;
	}

	public static Date toDate(String dateStr) {
		try {
			return dateFormatter.parse(dateStr);
		} catch (ParseException e) {
			// Turns the checked ParseException into an unchecked one, so callers need no try
			// block.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 日付○月○日 00:00:00 の日付を作る
	 */
	public static Date truncDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Clearing all four fields, not only the hour, gives exact midnight in the default time
		// zone.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * 次の日付を作る。時刻は00:00:00
	 * 
	 * @param d
	 *            基準となる日付。この日付の時刻は0で無くてもOK
	 * @return d + 1day. 時刻は 00:00:00.
	 */
	public static Date createNextDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Truncating before adding makes 23:59 and 00:00 of one day both map to the next midnight;
		// Calendar rolls month and year, so the last day of a month gives the first of the next.
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	/**
	 * 前の日付を作る。時刻は00:00:00
	 * 
	 * @param d
	 *            基準となる日付。この日付の時刻は0で無くてもOK
	 * @return d - 1day. 時刻は 00:00:00.
	 */
	public static Date createPrevDate(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	/**
	 * スキームがhttp:の場合、WebViewActivityで指定のURLを開く。
	 * それ以外（ゴリンアプリのURLスキーム等）の場合は、ゴリンアプリがインストールされているか否かで処理を変える
	 * インストールされている場合：　そのURIを開く
	 * インストールされていない場合：　ダウンロードページを開く
	 */
	public static void openGorinjpApp(Uri uri, Context context) {
		openGorinjpApp(uri, context, "");
	}
	
	public static void openGorinjpApp(Uri uri, Context context, String title) {
		Intent intent;
		// Only the exact scheme http takes the WebView branch; https and custom schemes go to the
		// install check below.
		if ("http".equals(uri.getScheme())) {
			intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", uri.toString());
			intent.putExtra("title", title);
		} else {
			if (AppUtils.isGorinAppInstalled(context)) {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			} else {
				// ブラウザでダウンロードページを開かせる
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.gorin.jp/app/download.html"));					
			}
		}
		Logger.d("openGorinjpApp: " + intent.getDataString());
		// No NEW_TASK flag is set here, so context is expected to be an Activity.
		context.startActivity(intent);
	}

	/**
	 * ファイルを削除する。ディレクトリの場合は下位のファイルも削除する
	 * 
	 * @param f
	 *            ファイルまたはディレクトリ
	 */
	public static void deleteFile(java.io.File f) {
		if (f.exists()) {
			if (f.isFile()) {
				f.delete();
			}
			if (f.isDirectory()) {
				// Children are removed first because File.delete does not remove a non-empty
				// directory.
				File[] fs = f.listFiles();
				for (int i = 0; i < fs.length; i++) {
					deleteFile(fs[i]);
				}
				f.delete();
			}
		}
	}

	/**
	 * 内部ストレージにテキストファイルを保存する
	 * 
	 * @param context
	 * @param fileName
	 *            保存先ファイル名
	 * @param text
	 *            保存したいテキスト
	 * @return 保存に成功したかどうか
	 */
	public static boolean saveToLocalFile(Context context, String fileName,
			String text) {
		OutputStream out = null;
		PrintWriter writer = null;
		boolean result = false;
		try {
			// MODE_PRIVATE replaces any existing file of that name in app-private storage.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			writer = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(out, "UTF-8")));
			writer.write(text);
			writer.flush();
			// PrintWriter swallows IOExceptions, so checkError is the only sign that the write
			// failed.
			result = !writer.checkError();
		} catch (IOException ex) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A failed close makes the result false even when the write itself looked
					// fine.
					result = false;
				}
			}
			if (writer != null) {
				writer.close();
			}
		}
		return result;
	}
	
	public static String formatDateWithDayOfWeek(Date d) {
		return withDateFormatter.format(d);
	}

	public static String formatTime(Date d) {
		return timeFormatter.format(d);
	}

	public static String formateDateTime(Date d) {
		return dateTimeFormatter.format(d);
	}
	
	public static String replaceSpecialChars(String input) {
		// Only \n is replaced, each with one space, e.g. "a\nb" becomes "a b"; \r is kept.
		if (input.contains("\n")) {
			return input.replace("\n", " ");
		}
		return input;
	}
	
	public static float getDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// density scales dp to pixels, e.g. 2.0 means one dp is two pixels.
		return metrics.density;
	}
}
