/*
 * Turns alarm broadcasts into status-bar notifications and is the base class whose notify() the
 * event and TV program receivers reuse. onReceive reads a match id from the first path segment of
 * the intent's data URI and looks the match up. It then posts a notification that opens
 * VisualModeActivity for that match's event.
 */
package jp.garnedex.schedule.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.Date;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.dao.Match;
import jp.garnedex.setting.GarnedexAlarmManager;
import jp.garnedex.util.DaoUtils;
import jp.garnedex.visual.activity.VisualModeActivity;

/**
 * 試合開始のアラーム受信レシーバ
 *
 */
public class MatchAlarmReceiver extends BroadcastReceiver {

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();
		Log.i(TAG, "onReceived: " + uri);
		// A non-numeric segment throws NumberFormatException out of onReceive, and no notification
		// is posted.
		long matchId = Long.parseLong(uri.getPathSegments().get(0));
		Match match = DaoUtils.findMatchById(context, matchId);
		int eventId = match.getEventId();

		Intent startIntent = new Intent(context, VisualModeActivity.class);

		startIntent.putExtra("event", eventId);
		// REORDER_TO_FRONT brings an existing VisualModeActivity instance forward instead of
		// starting another.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// An existing PendingIntent for an equal Intent (extras are not compared) is returned, and
		// FLAG_UPDATE_CURRENT gives it this match's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerTitle = String.format("もうすぐ%sが始まります。", match.getTitle());
		String info = String.format("もうすぐ%sが始まります。", match.getTitle());
		notify(context, pendingIntent, tickerTitle, info);

	}

	/**
	 * Builds the notification, which cancels itself when tapped and always uses lights. Vibration
	 * and the default sound are added only when the sound setting is on.
	 */
	protected void notify(Context context, PendingIntent pendingIntent, String tickerTitle, String info) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_launcher;
		Notification notification = new Notification(icon, tickerTitle, new Date().getTime());
		notification.flags = (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS);
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), info, pendingIntent);

		boolean soundEnabled = GarnedexAlarmManager.isSoundEnabled(context);
		if (soundEnabled) {
			// バイブ設定
			long[] vibrate = { 0, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100, 200 };
			notification.vibrate = vibrate;

			// デフォルトのイベント通知サウンド設定
			notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
		}

		// LED設定
		notification.ledARGB = Color.WHITE;
		notification.ledOnMS = 500;
		notification.ledOffMS = 500;

		// Every receiver posts under this one id, so a new alarm replaces any earlier notification
		// instead of adding another.
		manager.cancel(Constants.NOTIFICATION_PROGRAM_ALARM);
		manager.notify(Constants.NOTIFICATION_PROGRAM_ALARM, notification);
	}
}
