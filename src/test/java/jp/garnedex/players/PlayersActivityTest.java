/*
 * Robolectric tests that drive PlayersActivity through its event list, gender filter, search and
 * player detail. Before each test, setUp fetches players.json and players_message.json from the
 * rule's server, so every screen reads the same synced files. The helpers names and tapRow read
 * and click ListView rows after a short pause, so the list has settled before the test looks at
 * it. The last test rebuilds the activity through an ActivityController to check that the detail
 * page survives recreation.
 */
package jp.garnedex.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.api2.data.response.PlayersRespData.PlayerData;
import jp.garnedex.host.Host;
import jp.garnedex.players.activity.PlayersActivity;
import jp.garnedex.widget.MenuButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Players by event with the gender filter, search, and a player's detail. */
@RunWith(RobolectricTestRunner.class)
public class PlayersActivityTest {

	/**
	 * Gives each test its own server, which PlayersSync in setUp and the activity's own requests
	 * both use.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		// Must run before any Host.start in a test, because the screens show what this sync wrote
		// to the files directory.
		PlayersSync.run(standIns.server);
	}

	/**
	 * Returns the PlayerData names in adapter order, and the tests compare that order exactly. The
	 * cast assumes every item in the list is a PlayerData.
	 */
	private static List<String> names(Activity a, int listId) throws Exception {
		// The condition never holds, so this is only a fixed pause that lets a pending filter or
		// load reach the list before it is read.
		Host.waitFor(200, () -> false);
		ListView list = (ListView) a.findViewById(listId);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			out.add(((PlayerData) list.getItemAtPosition(i)).name);
		}
		return out;
	}

	private static void tapRow(Activity a, int listId, int position) throws Exception {
		ListView list = (ListView) a.findViewById(listId);
		// A fresh row view is built with a null convertView, so the click works on rows that are
		// not on screen, and the position also serves as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.waitFor(200, () -> false);
	}

	@Test
	public void eventPlayersFilteredByGenderOpenTheProfile() throws Exception {
		Activity a = Host.start(new Intent(Host.app(), PlayersActivity.class));
		ViewGroup table = (ViewGroup) a.findViewById(R.id.table_player_events);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				// Scans every cell of every row and clicks each MenuButton with id 1, so several
				// matches would each be clicked. The cast assumes every cell is a MenuButton.
				if (((MenuButton) row.getChildAt(c)).getMenuButtonId() == 1) {
					row.getChildAt(c).performClick();
				}
			}
		}
		// 3 here and then 1 woman plus 2 men: the two gender filters split the event's players
		// with none left over.
		assertEquals(3, names(a, R.id.list_players_list).size());
		a.findViewById(R.id.btn_players_list_woman).performClick();
		assertEquals(List.of("佐藤　花子"), names(a, R.id.list_players_list));
		a.findViewById(R.id.btn_players_list_man).performClick();
		assertEquals(List.of("山田　太郎", "鈴木　一郎"), names(a, R.id.list_players_list));

		tapRow(a, R.id.list_players_list, 0);
		final ImageView face = (ImageView) a.findViewById(R.id.img_player_detail_face);
		// The face image arrives asynchronously, so the test waits for a drawable before reading
		// the panel's texts.
		assertTrue(Host.waitFor(5000, () -> face.getDrawable() != null));
		List<String> texts = Host.texts(a.findViewById(R.id.panel_player_detail_content));
		// The collected texts are the failure message, so a mismatch shows what the panel held.
		assertTrue(texts.toString(), texts.containsAll(List.of("1988年4月2日", "24歳", "男性", "東京都", "東京スイミング", "200m平泳ぎ", "競泳について")));

		a.findViewById(R.id.btn_player_detail_message).performClick();
		final ImageView message = (ImageView) a.findViewById(R.id.img_player_detail_message_message);
		// The message view must be visible at once, and its image is then awaited separately.
		assertTrue(message.isShown());
		assertTrue(Host.waitFor(5000, () -> message.getDrawable() != null));
	}

	@Test
	public void searchByNameOrFurigana() throws Exception {
		// EXTRA_PAGE opens the activity straight onto the search page instead of the event list.
		Activity a = Host.start(new Intent(Host.app(), PlayersActivity.class).putExtra(PlayersActivity.EXTRA_PAGE, PlayersActivity.PAGE_PLAYER_SEARCH));
		assertEquals(8, names(a, R.id.list_players_search).size());
		EditText keyword = (EditText) a.findViewById(R.id.edittxt_players_search);
		// setText alone refilters the list, with no submit step; "田" leaves two of the eight
		// names.
		keyword.setText("田");
		assertEquals(List.of("山田　太郎", "田中　健太"), names(a, R.id.list_players_search));
		keyword.setText("さくら");
		assertEquals(List.of("伊藤　さくら"), names(a, R.id.list_players_search));
	}

	@Test
	public void missingMessagesFileLeavesTheProfileShown() throws Exception {
		// Deleted after setUp's sync, so only players.json remains. The profile must still render
		// while the message button stays disabled.
		new File(Host.app().getFilesDir(), "players_message.json").delete();
		Activity a = Host.start(new Intent(Host.app(), PlayersActivity.class).putExtra(PlayersActivity.EXTRA_PAGE, PlayersActivity.PAGE_PLAYER_SEARCH));
		assertEquals("山田　太郎", names(a, R.id.list_players_search).get(0));
		tapRow(a, R.id.list_players_search, 0);
		assertTrue(Host.texts(a.findViewById(R.id.panel_player_detail_content)).contains("東京スイミング"));
		assertFalse(a.findViewById(R.id.btn_player_detail_message).isEnabled());
	}

	@Test
	public void aPlayerOpenedFromSearchStaysShownWhenTheScreenIsRecreated() throws Exception {
		Intent search = new Intent(Host.app(), PlayersActivity.class).putExtra(PlayersActivity.EXTRA_PAGE, PlayersActivity.PAGE_PLAYER_SEARCH);
		ActivityController<PlayersActivity> c = Robolectric.buildActivity(PlayersActivity.class, search).setup();
		assertEquals("山田　太郎", names(c.get(), R.id.list_players_search).get(0));
		tapRow(c.get(), R.id.list_players_search, 0);

		// After recreate, c.get() returns the new instance, so the activity is fetched again below
		// and never reused from before.
		c.recreate();
		Host.waitFor(200, () -> false);
		PlayersActivity a = c.get();
		// The content panel must hold the detail fragment, not the search page that the intent's
		// EXTRA_PAGE would open on a fresh start.
		assertEquals(PlayersActivity.TAG_PLAYER_DETAIL, a.getSupportFragmentManager().findFragmentById(R.id.panel_players_content).getTag());
		List<String> texts = Host.texts(a.findViewById(R.id.panel_player_detail_content));
		assertTrue(texts.toString(), texts.containsAll(List.of("1988年4月2日", "24歳", "東京スイミング", "200m平泳ぎ")));
	}
}
