/*
 * Drives the event list screen through its edit mode, where the header's left button toggles the
 * mode and taps move events between the selected and unselected grids. Each move is read back from
 * LocalSetting. With edit mode off again, a tap on the unselected grid must start
 * EventDetailActivity with that event's id. The stored list starts as [5] so the test can show
 * that the last selected event refuses to leave.
 */
package jp.garnedex.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.util.Arrays;

import jp.garnedex.R;
import jp.garnedex.event.activity.EventDetailActivity;
import jp.garnedex.event.activity.EventListActivity;
import jp.garnedex.host.Host;
import jp.garnedex.setting.LocalSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Edit mode moves events between the grids (one always stays) and saves them; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

	/**
	 * Maps a flat index onto a grid three cells wide: index 4 gives row 1, column 1. Every child
	 * of the table must be a TableRow for the cast to hold.
	 */
	private static View button(Activity a, int table, int index) {
		return ((TableRow) ((ViewGroup) a.findViewById(table)).getChildAt(index / 3)).getChildAt(index % 3);
	}

	@Test
	public void editModeMovesAndSavesEvents() throws Exception {
		new LocalSetting(Host.app()).setEventIds(Arrays.asList(5));
		Activity list = Host.start(new Intent(Host.app(), EventListActivity.class));
		list.findViewById(R.id.btn_header_left).performClick();
		// With 5 as the only selected event, this tap is refused, so the stored list stays [5].
		button(list, R.id.table_event_list_selected, 0).performClick();
		assertEquals(Arrays.asList(5), new LocalSetting(Host.app()).getEventIds());
		// Adding unselected event 0 appends it after 5.
		button(list, R.id.table_event_list_unselected, 0).performClick();
		assertEquals(Arrays.asList(5, 0), new LocalSetting(Host.app()).getEventIds());
		// Now that two events are selected, the first one, 5, may leave, which leaves [0].
		button(list, R.id.table_event_list_selected, 0).performClick();
		assertEquals(Arrays.asList(0), new LocalSetting(Host.app()).getEventIds());

		list.findViewById(R.id.btn_header_left).performClick();
		// Outside edit mode the unselected grid (now 1 to 31) opens the tapped event.
		button(list, R.id.table_event_list_unselected, 1).performClick();
		// Index 1 of that grid is its second event, so the intent is expected to carry id 2.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra(EventDetailActivity.EXTRA_EVENT_ID, -1));
	}
}
