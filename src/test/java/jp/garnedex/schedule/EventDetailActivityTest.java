/*
 * One long Robolectric test that goes from the schedule's all-events grid into an event's detail:
 * it pages back through days, opens a match, shows the event's results and sets the event's daily
 * alarm. Before syncing, the config route is overridden so its "12:00" becomes a time two minutes
 * ahead, and Sync.schedule then loads that config. This lets the final check compare the alarm's
 * trigger time with the value computed at the start.
 */
package jp.garnedex.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.schedule.activity.ScheduleActivity;
import jp.garnedex.stub.Json;
import jp.garnedex.stub.StubServer.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** An event from the all-events grid, its matches of a day, a match, its results, its daily alarm. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void eventShowsMatchesOfADayResultsAndSetsItsDailyAlarm() throws Exception {
		// The daily alarm's time is two minutes from now, in the current hour unless it is past :57.
		final long at = (System.currentTimeMillis() / 60000 + 2) * 60000;
		// Floor to the minute, then add two: at 9:05:40 the value is 9:07:00, which formats as
		// "9:07" because "H" has no leading zero.
		final String time = new SimpleDateFormat("H:mm").format(at);
		// Plain text replacement of the quoted "12:00". If config.json lacked that text, the
		// config would be served unchanged and the time check would fail.
		standIns.server.route("/static/android/data/json/config.v2.json",
				r -> Response.json(Json.parse(standIns.server.dataText("config.json").replace("\"12:00\"", "\"" + time + "\""))));
		// Runs after the route is set, so the sync loads the edited config.
		Sync.schedule();
		Activity schedule = Host.start(new Intent(Host.app(), ScheduleActivity.class));
		schedule.findViewById(R.id.btn_ab_all_events).performClick();
		Host.waitFor(200, () -> false);
		// Event 5 (volleyball) is the fifth button: the second row's second one.
		ViewGroup grid = (ViewGroup) schedule.findViewById(R.id.table_menu_events);
		((TableRow) grid.getChildAt(1)).getChildAt(1).performClick();
		Activity detail = Host.follow(schedule);
		assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("バレーボール"));
		// The games are over, so 8/13 shows first; two days before are the women's medal matches.
		assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("この日の試合予定はありません"));
		// Two days back from 8/13 lands on the day that holds the two volleyball matches checked
		// below.
		detail.findViewById(R.id.btn_prev).performClick();
		detail.findViewById(R.id.btn_prev).performClick();
		List<String> texts = Host.texts(detail.getWindow().getDecorView());
		assertTrue(texts.contains("女子 3位決定戦 日本 vs 韓国"));
		assertTrue(texts.contains("女子 決勝 ブラジル vs アメリカ"));
		ViewGroup matches = (ViewGroup) detail.findViewById(R.id.list_match);
		assertEquals(2, matches.getChildCount());
		matches.getChildAt(0).performClick();
		// The match detail's first text is the match title, the same text its row showed.
		assertEquals("女子 3位決定戦 日本 vs 韓国", Host.texts(Host.follow(detail).getWindow().getDecorView()).get(0));

		detail.findViewById(R.id.btn_ab_event_results).performClick();
		// The results tab loads over the network, so the test waits for the result text to show.
		assertTrue(Host.waitFor(5000, () -> Host.texts(detail.getWindow().getDecorView()).contains("バレーボール 女子 3位決定戦 日本が勝利")));

		detail.findViewById(R.id.btn_ab_event_detail).performClick();
		Host.waitFor(200, () -> false);
		detail.findViewById(R.id.check_menu_event_detail_about_alarm).performClick();
		ScheduledAlarm alarm = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Both sides are cut to whole seconds, so only the second, and not the milliseconds, has
		// to match.
		assertEquals(at / 1000, alarm.triggerAtTime / 1000);
		// The alarm repeats every day, not just once.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
	}
}
