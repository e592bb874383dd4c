/*
 * Sets up alarms as the app stores them: a Match row in the schedule database, plus
 * comma-separated id lists in the alarm preferences. It then opens MypageActivity on its alarm
 * page and checks what the lists show. Only match 7 has a row, so match 8 is expected to be left
 * out and the match list holds one item. Clicking the checkboxes must then clear event 3 and match
 * 7 from GarnedexAlarmManager and turn sound off. The add-event button must open
 * EventListActivity.
 */
package jp.garnedex.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.dao.DaoMaster;
import jp.garnedex.dao.Match;
import jp.garnedex.event.activity.EventListActivity;
import jp.garnedex.host.Host;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.setting.GarnedexAlarmManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alarm list shows the held alarms and unsetting one removes it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
	}

	@Test
	public void uncheckingAnAlarmRemovesItFromTheManager() throws Exception {
		// The match starts 3,600,000 ms (one hour) from now and ends 7,200,000 ms (two hours)
		// after its start.
		long start = System.currentTimeMillis() + 3600000L;
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(Host.app(), "garnedex_schedule.db", null);
		new DaoMaster(helper.getWritableDatabase()).newSession().getMatchDao()
				.insert(new Match(7L, 70L, 3, true, "男子決勝", new Date(start), new Date(start + 7200000L)));
		// Closed before the screen opens the same database file.
		helper.close();
		// commit writes synchronously, so both lists are in place before the screen reads them.
		Host.app().getSharedPreferences("alarm", 0).edit().putString("eventIds", "3,6").putString("matchIds", "7,8").commit();

		MypageActivity a = (MypageActivity) Host.start(new Intent(Host.app(), MypageActivity.class)
				.putExtra(MypageActivity.EXTRA_PAGE, MypageActivity.PAGE_ALARM));
		ViewGroup events = (ViewGroup) a.findViewById(R.id.view_mypage_alarm_event_list);
		ViewGroup matches = (ViewGroup) a.findViewById(R.id.view_mypage_alarm_match_list);
		// Events 3 and 6 are expected in stored order, with these titles.
		assertEquals(Arrays.asList("体操", "サッカー"), Arrays.asList(title(events, 0), title(events, 1)));
		assertEquals("男子決勝", title(matches, 0));
		assertEquals(1, matches.getChildCount());

		events.getChildAt(0).findViewById(R.id.check_alarm).performClick();
		matches.getChildAt(0).findViewById(R.id.check_alarm).performClick();
		a.findViewById(R.id.check_alarm_sound).performClick();
		GarnedexAlarmManager held = new GarnedexAlarmManager(a);
		// Only event 6 is left once event 3's box has been cleared.
		assertEquals(Arrays.asList(6), held.getEventIds());
		assertEquals(0, held.getMatchIds().size());
		assertFalse(GarnedexAlarmManager.isSoundEnabled(a));

		a.findViewById(R.id.btn_mypage_alarm_add_event).performClick();
		assertEquals(EventListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Reads the title text of the i-th row of an alarm list.
	 */
	private static String title(ViewGroup list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.txt_mypage_alarm_list_item_title)).getText().toString();
	}
}
