/*
 * Robolectric tests of ResultsActivity's daily results, its medal table and the article and player
 * screens they open. setUp syncs the players files, so medal winners can be matched to profiles in
 * players.json. rows() renders every adapter row and flattens its TextViews through the recursive
 * texts(), so assertions search one string covering the whole list. The last test routes AsyncTask
 * work through a paused executor, which lets the medal request finish only after its page has been
 * left.
 */
package jp.garnedex.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.activity.WebViewActivity;
import jp.garnedex.host.Host;
import jp.garnedex.players.PlayersSync;
import jp.garnedex.results.activity.ResultsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A day's results and the medal table. */
@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		PlayersSync.run(standIns.server);
	}

	/** The texts of the list's rows as its adapter makes them, a row a line. */
	private static String rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.list_results);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			b.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return b.toString();
	}

	/**
	 * Walks depth-first in child order and keeps each TextView's text; views that are neither
	 * TextView nor ViewGroup add nothing.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	@Test
	public void aDaysResultsOpenTheirArticle() throws Exception {
		final Activity a = Host.start(new Intent(Host.app(), ResultsActivity.class));
		final ListView list = (ListView) a.findViewById(R.id.list_results);
		// The adapter appears only once the results response has been handled, so its presence
		// marks the load as done.
		assertTrue(Host.waitFor(5000, () -> list.getAdapter() != null));
		assertEquals(1, list.getCount());
		// The newest day opens first, so its single row begins with the 8/13 date.
		assertTrue(rows(a), rows(a).startsWith("[8/13(月) ") && rows(a).contains("大会閉幕 日本のメダルは7個"));
		// One day back holds two results, and row 1 is the one opened below.
		a.findViewById(R.id.btn_prev).performClick();
		assertTrue(rows(a), rows(a).contains("バレーボール 女子 3位決定戦 日本が勝利") && rows(a).contains("ボクシング 小林が銅メダル"));
		assertEquals(2, list.getCount());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent article = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		// The article URL is the server base plus a path, so it follows whatever port the test
		// server took.
		assertEquals(standIns.server.base + "/static/results/8.html", article.getStringExtra("url"));
	}

	@Test
	public void medalTableCountsAndAKnownWinnerOpensThePlayer() throws Exception {
		final Activity a = Host.start(new Intent(Host.app(), ResultsActivity.class).putExtra(ResultsActivity.EXTRA_PAGE, ResultsActivity.PAGE_MEDAL_WINNERS));
		final ListView list = (ListView) a.findViewById(R.id.list_results);
		assertTrue(Host.waitFor(5000, () -> list.getAdapter() != null));
		String rows = rows(a);
		assertTrue(rows, rows.contains("金メダル　計2個") && rows.contains("銀メダル　計2個") && rows.contains("銅メダル　計3個"));
		// Rows: gold, 2 winners, silver, 2 winners, bronze, 3 winners; the last one is not in players.json.
		assertEquals(10, list.getCount());
		assertTrue(rows, rows.contains("[高橋　美咲 (23), 柔道]"));
		// The last row, the winner missing from players.json, hides its arrow; INVISIBLE keeps the
		// row's layout while showing that nothing opens.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(9, null, list).findViewById(R.id.img_arrow).getVisibility());

		// Row 1 is the first gold winner, and Host.follow picks up the activity that this click
		// started.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Activity player = Host.follow(a);
		Host.waitFor(200, () -> false);
		List<String> texts = Host.texts(player.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("高橋　美咲 (23)", "1989年3月5日", "女性", "女子52kg級")));
	}

	@Test
	public void leavingTheMedalPageBeforeItsTableArrivesShowsTheResults() throws Exception {
		PausedExecutorService requests = new PausedExecutorService();
		// From here on, AsyncTasks queue on this executor and run only when runAll is called.
		ShadowPausedAsyncTask.overrideExecutor(requests);
		final FragmentActivity a = (FragmentActivity) Host.start(new Intent(Host.app(), ResultsActivity.class).putExtra(ResultsActivity.EXTRA_PAGE, ResultsActivity.PAGE_MEDAL_WINNERS));
		// Switches to the results page while the medal table's request is still held.
		a.findViewById(R.id.btn_ab_results).performClick();
		Host.waitFor(100, () -> false);
		// The medal table's request, held until now, finishes after its page has gone.
		requests.runAll();

		final ListView list = (ListView) a.findViewById(R.id.list_results);
		assertTrue(Host.waitFor(5000, () -> list.getAdapter() != null));
		// The fragment in results_fragment must still carry the results tag, which shows the late
		// medal response did not replace it.
		assertEquals("resultsTag", a.getSupportFragmentManager().findFragmentById(R.id.results_fragment).getTag());
		assertTrue(rows(a), rows(a).contains("大会閉幕 日本のメダルは7個"));
	}
}
