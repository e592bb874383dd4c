/*
 * Robolectric tests that set a match alarm from MatchDetailActivity, fire its PendingIntent by
 * hand and inspect the notification it posts. Matches are added to the server's schedule with
 * start times one hour per match ahead, in the server's "EEE MMM d HH:mm:ss Z yyyy" form, and
 * Sync.schedule then stores them. Each test checks the notification's text, its sound and the
 * event id carried by the intent that opens VisualModeActivity.
 */
package jp.garnedex.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.schedule.activity.MatchDetailActivity;
import jp.garnedex.stub.Json;
import jp.garnedex.visual.activity.VisualModeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A match alarm, when it fires, posts its notification, which opens visual mode. */
@RunWith(RobolectricTestRunner.class)
public class MatchAlarmReceiverTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void firedMatchAlarmPostsItsNotification() throws Exception {
		// Locale.US keeps day and month names in English whatever the device default is, so the
		// server text parses the same everywhere.
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
		standIns.server.schedule.matches.add(Json.map("matchid", 999L, "eventid", 6L, "title", "男子 親善試合 日本 vs 英国",
				"start_at", f.format(new Date(System.currentTimeMillis() + 3600000)), "end_at", null, "japan", true));
		Sync.schedule();
		Activity match = Host.start(new Intent(Host.app(), MatchDetailActivity.class).putExtra("matchId", 999L));
		match.findViewById(R.id.check_alarm).performClick();
		AlarmManager alarms = (AlarmManager) match.getSystemService(Context.ALARM_SERVICE);
		// Sends the scheduled PendingIntent directly instead of waiting for its time.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		// Idling the main looper lets the receiver run and post before the notification is read.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) match.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both tests read the notification under id 20, so the second test's later alarm is
		// expected to replace the first under that same id.
		Notification n = shadowOf(notifications).getNotification(20);
		assertEquals("もうすぐ男子 親善試合 日本 vs 英国が始まります。", shadowOf(n).getContentText());
		assertNotNull(n.sound);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(VisualModeActivity.class.getName(), open.getComponent().getClassName());
		// The eventid stored as 6L comes back as an int extra.
		assertEquals(6, open.getIntExtra("event", -1));
	}

	@Test
	public void secondAlarmsNoticeOpensTheSecondMatchsEvent() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
		// id 1 gives match 991, event 6 and a start one hour ahead; id 2 gives match 992, event 7
		// and a start two hours ahead. 3600000 * id is a long, so it cannot overflow.
		for (long id = 1; id <= 2; id++) {
			standIns.server.schedule.matches.add(Json.map("matchid", 990L + id, "eventid", 5L + id, "title", "試合" + id,
					"start_at", f.format(new Date(System.currentTimeMillis() + 3600000 * id)), "end_at", null, "japan", true));
		}
		Sync.schedule();
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		for (long id = 1; id <= 2; id++) {
			// Each match's alarm is set and fired in turn, so match 992's notice is posted last.
			Host.start(new Intent(Host.app(), MatchDetailActivity.class).putExtra("matchId", 990L + id)).findViewById(R.id.check_alarm).performClick();
			shadowOf(alarms).getNextScheduledAlarm().operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(notifications).getNotification(20);
		assertEquals("もうすぐ試合2が始まります。", shadowOf(n).getContentText());
		// 7 is the event of match 992, so the notice follows the most recent alarm.
		assertEquals(7, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("event", -1));
	}
}
