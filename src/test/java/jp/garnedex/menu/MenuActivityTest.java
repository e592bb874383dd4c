/*
 * Checks that the main menu, reached as the app reaches it through MypageActivity's action-bar
 * menu button, starts the right target for each cell. Cells are looked up by their MenuButton id
 * rather than by position. Each click's intent is taken from the Robolectric shadow, and target
 * turns it into a class name or an action-plus-data string, so explicit and view intents compare
 * alike. The test also checks the event table's backgrounds, a button found by its label, and that
 * the menu key closes the screen.
 */
package jp.garnedex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.event.activity.EventDetailActivity;
import jp.garnedex.event.activity.EventListActivity;
import jp.garnedex.host.Host;
import jp.garnedex.menu.activity.MenuActivity;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.note.activity.BookIntroductionActivity;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.results.activity.ResultsActivity;
import jp.garnedex.schedule.activity.ScheduleActivity;
import jp.garnedex.visual.activity.VisualModeActivity;
import jp.garnedex.widget.MenuButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu, opened from the action bar's menu button, starts each cell's screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * Supplies standIns.server, whose base URL the movies cell is expected to open.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	/**
	 * Set once the test has started the menu; cell and click read it, so they only work after that
	 * point.
	 */
	private Activity menu;

	@Before
	public void setUp() throws Exception {
		// Loaded before each test so the screens started later find the config.
		StandIns.loadConfig();
	}

	/** The cell with this id in the table. */
	private MenuButton cell(int table, int id) {
		// Walks every row and every cell, casting each cell to MenuButton, so a row holding any
		// other view fails with ClassCastException. If no cell has the id, the AssertionError
		// names that id.
		ViewGroup rows = (ViewGroup) menu.findViewById(table);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				MenuButton b = (MenuButton) row.getChildAt(c);
				if (b.getMenuButtonId() == id) {
					return b;
				}
			}
		}
		throw new AssertionError("no cell " + id);
	}

	/** Clicks the cell and returns the intent it started. */
	private Intent click(int table, int id) {
		cell(table, id).performClick();
		// getNextStartedActivity removes the intent it returns, so each click's intent is read
		// once; the result is null when the click started nothing.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static String target(Intent i) {
		// Explicit intents give their class name; others give action and data, for example
		// ACTION_VIEW followed by a URL.
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
	}

	@Test
	public void eachMenuCellStartsItsScreen() throws Exception {
		Activity mypage = Host.start(new Intent(Host.app(), MypageActivity.class));
		mypage.findViewById(R.id.btn_ab_menu).performClick();
		Intent opened = shadowOf(mypage).getNextStartedActivity();
		// Reuses the menu button's own intent and adds event 6, which the event table is later
		// expected to draw with the red background and to open.
		menu = Host.start(opened.putExtra(MenuActivity.EXTRA_EVENT_ID, 6));

		assertEquals(ScheduleActivity.class.getName(), target(click(R.id.table_menu_menu, 0)));
		assertEquals(ResultsActivity.class.getName(), target(click(R.id.table_menu_menu, 1)));
		assertEquals(PlayersActivity.class.getName(), target(click(R.id.table_menu_menu, 2)));
		assertEquals(MypageActivity.class.getName(), target(click(R.id.table_menu_menu, 3)));
		// Cells 4 and 5 are checked by the page extra they carry (4 and 6), not by their target
		// class.
		assertEquals(4, click(R.id.table_menu_menu, 4).getIntExtra("page", 0));
		assertEquals(6, click(R.id.table_menu_menu, 5).getIntExtra("page", 0));
		// Cell 6 is expected to start nothing at all.
		assertNull(click(R.id.table_menu_menu, 6));
		assertEquals(Intent.ACTION_VIEW + " " + standIns.server.base + "/static/movies.html", target(click(R.id.table_menu_menu, 7)));
		assertEquals(Intent.ACTION_VIEW + " http://www.gorin.jp/app/download.html", target(click(R.id.table_menu_menu, 8)));

		menu.findViewById(R.id.btn_challenge).performClick();
		assertEquals(BookIntroductionActivity.class.getName(), target(shadowOf(menu).getNextStartedActivity()));

		assertEquals(R.drawable.def_btn_table_t_c_red, shadowOf(cell(R.id.table_menu_events, 6).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.def_btn_table_t_l, shadowOf(cell(R.id.table_menu_events, 0).getBackground()).getCreatedFromResId());
		Intent visual = click(R.id.table_menu_events, 0);
		assertEquals(VisualModeActivity.class.getName(), target(visual));
		Intent event = click(R.id.table_menu_events, 6);
		assertEquals(EventDetailActivity.class.getName(), target(event));
		assertEquals(6, event.getIntExtra("event", 0));

		// This button is found by its label among the root view's touchable views.
		for (View v : menu.findViewById(R.id.table_menu_events).getRootView().getTouchables()) {
			if (v instanceof Button && "競技を選ぶ".contentEquals(((Button) v).getText())) {
				v.performClick();
			}
		}
		assertEquals(EventListActivity.class.getName(), target(shadowOf(menu).getNextStartedActivity()));

		// The menu key goes straight to onKeyDown, and the screen is expected to finish.
		menu.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isFinishing());
	}
}
