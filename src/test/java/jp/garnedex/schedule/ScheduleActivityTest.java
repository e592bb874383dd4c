/*
 * Robolectric tests of ScheduleActivity's TV timetable and of the alarm on
 * TVProgramDetailActivity. titles() reads each program view's title in child order, so the
 * assertions check both which programs a day shows and that none repeats. The alarm test adds a
 * program two hours ahead linked to match 201, then checks when the alarm fires and which URI it
 * carries.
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
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.schedule.activity.ScheduleActivity;
import jp.garnedex.schedule.activity.TVProgramDetailActivity;
import jp.garnedex.stub.Json;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The TV timetable of a broadcast day, and a program's alarm. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * The cast assumes every child of the container has a txt_program_title TextView.
	 */
	private static List<String> titles(ViewGroup container) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			out.add(((TextView) container.getChildAt(i).findViewById(R.id.txt_program_title)).getText().toString());
		}
		return out;
	}

	@Test
	public void dayShowsEachProgramOnce() throws Exception {
		Sync.schedule();
		Activity schedule = Host.start(new Intent(Host.app(), ScheduleActivity.class));
		final ViewGroup container = (ViewGroup) schedule.findViewById(R.id.view_schedule_tvprogram_container);
		// A fixed pause so the timetable can lay out its program views before they are counted.
		Host.waitFor(500, () -> false);
		// The games are over, so the last day (8/13) shows; its overlapping programs take two columns.
		assertEquals(Arrays.asList("メダリスト生出演スペシャル", "閉会式 ハイライト", "ロンドンオリンピック ハイライト"), titles(container));
		schedule.findViewById(R.id.btn_prev).performClick();
		Host.waitFor(500, () -> false);
		// The day before holds four program views.
		assertEquals(4, container.getChildCount());
		container.getChildAt(0).performClick();
		// The program's detail header shows the first program's title.
		assertEquals("ロンドンオリンピック", ((TextView) Host.follow(schedule).findViewById(R.id.txt_header_title)).getText());
	}

	@Test
	public void programAlarmIsSetBeforeItsStart() throws Exception {
		// Rounded to a whole second, because the server's date text carries no milliseconds;
		// without rounding, the stored start would not equal this value.
		long start = (System.currentTimeMillis() / 1000 + 7200) * 1000;
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
		// matchids links the program to match 201, whose title the detail page is expected to
		// list.
		standIns.server.schedule.programs.add(Json.map("programid", 3999L, "matchids", Arrays.asList(201L), "station", "NHK総合",
				"title", "ハイライト再放送", "subtitle", "", "description", "", "start_at", f.format(new Date(start)),
				"end_at", f.format(new Date(start + 3600000))));
		Sync.schedule();
		Activity detail = Host.start(new Intent(Host.app(), TVProgramDetailActivity.class).putExtra("programId", 3999L));
		assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("女子 3位決定戦 日本 vs 韓国"));
		CheckBox alarm = (CheckBox) detail.findViewById(R.id.check_program_alarm);
		assertTrue(alarm.isEnabled());
		alarm.performClick();
		AlarmManager alarms = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm fires 300 s (five minutes) before the start: a start of 14:00:00 gives
		// 13:55:00.
		assertEquals(start - 300 * 1000, scheduled.triggerAtTime);
		// The alarm intent's data URI carries the program id 3999.
		assertEquals("garnedex://program.alarm/3999", shadowOf(scheduled.operation).getSavedIntent().getDataString());
	}
}
