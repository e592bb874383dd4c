/*
 * Posts a daily reminder when any stored event has matches today, using the notify() it inherits
 * from MatchAlarmReceiver. It reads the stored event ids and the configured alarm hour and minute,
 * then asks EventAlarmActivity.getMatchList for the matching list. Nothing is shown when that list
 * is empty.
 */
package jp.garnedex.schedule.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;
import java.util.List;

import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.dao.Match;
import jp.garnedex.schedule.activity.EventAlarmActivity;
import jp.garnedex.setting.GarnedexAlarmManager;

/**
 * 競技のアラーム受信レシーバ
 *
 */
public class EventAlarmReceiver extends MatchAlarmReceiver {

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceived: " + intent);

		List<Integer> eventIdList = GarnedexAlarmManager.getEventIds(context);
		Date today = new Date();

		ConfigPreferences prefs = new ConfigPreferences(context);
		int hour = prefs.getEventAlarmTimeHour();
		int minute = prefs.getEventAlarmTimeMinute();

		List<Match> matches = EventAlarmActivity.getMatchList(context, eventIdList, today, hour, minute);
		if (matches.size() >= 1) {
			Intent startIntent = new Intent(context, EventAlarmActivity.class);
			// The opened activity gets the same Date that was used for the match lookup.
			startIntent.putExtra("date", today);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			String tickerTitle = "本日実施予定の競技をお知らせします。";
			String info = tickerTitle;
			notify(context, pendingIntent, tickerTitle, info);
		}
	}
}
