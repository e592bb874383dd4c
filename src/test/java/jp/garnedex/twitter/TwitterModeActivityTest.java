package jp.garnedex.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.twitter.activity.TwitterModeActivity;
import jp.garnedex.stub.StubServer;
import jp.garnedex.twitter.model.IStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Twitter mode's timelines and the actions on a tweet. */
@RunWith(RobolectricTestRunner.class)
public class TwitterModeActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
		StandIns.signIn(standIns.server, 11, "hanako");
		standIns.server.twitter.user(12, "taro");
		// Following taro puts his tweets into hanako's home timeline.
		standIns.server.twitter.following(11).add(12L);
	}

	static ListView timeline(FragmentActivity a, int rows) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.list_twitter_timeline);
		// Waits for an exact count, not a minimum, so each call also checks that no extra rows
		// arrived.
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
		return list;
	}

	/** Taps the row, then the menu item with this name in the dialog it opens; waits until that dialog closes. */
	static void act(FragmentActivity a, ListView list, int row, String item) throws Exception {
		list.performItemClick(null, row, 0);
		assertTrue(Host.waitFor(30000, () -> shown(a, "statusDialog") != null));
		ListView menu = (ListView) shown(a, "statusDialog").findViewById(R.id.list_twitter_status_menu);
		// Items are matched by the label each adapter view shows, so the helper does not depend on
		// the menu's order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.txt_twitter_status_menu_item_name)).getText().equals(item)) {
				menu.performItemClick(null, i, 0);
				// Returning only after the status dialog has gone lets the caller wait on the
				// action's effect.
				assertTrue(Host.waitFor(30000, () -> a.getSupportFragmentManager().findFragmentByTag("statusDialog") == null));
				return;
			}
		}
		// Reached when no menu item carries that label.
		throw new AssertionError("no menu item " + item);
	}

	/** The view of the dialog fragment with this tag, once it is up. */
	static View shown(FragmentActivity a, String tag) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null both when the fragment is missing and before its view exists, so callers
		// can poll on it.
		return f == null ? null : f.getView();
	}

	@Test
	public void homeTimelineLoadsAndScrollingFetchesTheOlderPage() throws Exception {
		standIns.server.twitter.user(13, "jiro");
		for (int i = 1; i <= 60; i++) {
			// Even numbers post as hanako and odd ones as taro, so all 60 belong in the home
			// timeline.
			standIns.server.twitter.post(i % 2 == 0 ? 11 : 12, "tweet " + i);
		}
		// jiro is not followed, so this tweet must not appear.
		standIns.server.twitter.post(13, "not followed");
		TwitterModeActivity a = (TwitterModeActivity) Host.start(new Intent(Host.app(), TwitterModeActivity.class));
		// 51 rows are a first page of 50 tweets plus the extra row, with tweet 60, the newest,
		// first.
		ListView list = timeline(a, 51);
		assertEquals("tweet 60", ((IStatus) list.getItemAtPosition(1)).getText());
		// The loaded timeline is also saved to the app's file named statuses.
		assertTrue(a.getFileStreamPath("statuses").exists());

		// Selecting the last row fetches the older page: the remaining 10 tweets make 61 rows,
		// with tweet 1 last at row 60.
		list.setSelection(list.getAdapter().getCount() - 1);
		assertTrue(Host.waitFor(30000, () -> list.getAdapter().getCount() == 61));
		assertEquals("tweet 1", ((IStatus) list.getItemAtPosition(60)).getText());
	}

	@Test
	public void pullToRefreshAddsTheNewStatusOnlyWhenTheListHearsOfIt() throws Exception {
		standIns.server.twitter.post(12, "first");
		TwitterModeActivity a = (TwitterModeActivity) Host.start(new Intent(Host.app(), TwitterModeActivity.class));
		ListView list = timeline(a, 2);
		standIns.server.twitter.post(12, "second");
		List<Thread> tasks = new CopyOnWriteArrayList<Thread>();
		// AsyncTasks run on real threads that are recorded, so the test can find and join the
		// refresh task.
		ShadowPausedAsyncTask.overrideExecutor(r -> { Thread t = new Thread(r); tasks.add(t); t.start(); });

		long now = SystemClock.uptimeMillis();
		// A drag from y 10 down to y 300 at x 50 is the pull gesture, and ACTION_UP releases it to
		// start the refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, e[0], 50, e[1], 0));
		}
		// The gesture started exactly one background task.
		assertEquals(1, tasks.size());
		tasks.get(0).join(30000);
		// The parent lays the list out again at a new size, with no measure that would reread the count.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);

		// Waits for the relaid list to show the new count: 2 rows plus the new tweet.
		assertTrue(Host.waitFor(30000, () -> list.getAdapter().getCount() == 3));
		assertEquals("second", ((IStatus) list.getItemAtPosition(1)).getText());
	}

	@Test
	public void favouriteAndDeleteReachTheStandIn() throws Exception {
		final Map<String, Object> theirs = standIns.server.twitter.post(12, "taro's tweet");
		final Map<String, Object> mine = standIns.server.twitter.post(11, "hanako's tweet");
		TwitterModeActivity a = (TwitterModeActivity) Host.start(new Intent(Host.app(), TwitterModeActivity.class));
		// Two tweets make 3 rows, with hanako's newer tweet at row 1 and taro's at row 2.
		ListView list = timeline(a, 3);

		act(a, list, 2, "お気に入りに追加する");
		// The favourites map may have no entry for user 11 yet, hence the empty-set default.
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.favourites.getOrDefault(11L, Set.of()).contains(theirs.get("id"))));

		act(a, list, 1, "削除する");
		assertTrue(Host.waitFor(30000, () -> !standIns.server.twitter.statuses.contains(mine)));
		// The deleted tweet also leaves the list, which moves taro's tweet up to row 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("taro's tweet", ((IStatus) list.getItemAtPosition(1)).getText());
	}

	@Test
	public void retweetThenUndoDeletesTheOwnRetweet() throws Exception {
		final Map<String, Object> theirs = standIns.server.twitter.post(12, "taro's tweet");
		TwitterModeActivity a = (TwitterModeActivity) Host.start(new Intent(Host.app(), TwitterModeActivity.class));
		ListView list = timeline(a, 2);

		act(a, list, 1, "リツイート");
		// Retweeting first asks for confirmation in the dialog tagged retweet.
		assertTrue(Host.waitFor(30000, () -> shown(a, "retweet") != null));
		shown(a, "retweet").findViewById(R.id.btn_yes).performClick();
		// The retweet is a second status on the server.
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.statuses.size() == 2));

		// The same row now offers the undo, which removes hanako's retweet and keeps taro's
		// original.
		act(a, list, 1, "リツイートを取消");
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.statuses.size() == 1));
		assertTrue(standIns.server.twitter.statuses.contains(theirs));
	}

	@Test
	public void theTweetFollowAndRetweetDialogsWorkAfterTheScreenIsRecreated() throws Exception {
		standIns.server.twitter.post(12, "taro's tweet");
		ActivityController<TwitterModeActivity> c = Robolectric.buildActivity(TwitterModeActivity.class,
				new Intent(Host.app(), TwitterModeActivity.class)).setup();
		timeline(c.get(), 2).performItemClick(null, 1, 0);
		assertTrue(Host.waitFor(30000, () -> shown(c.get(), "statusDialog") != null));
		// hanako already follows taro, so the follow button raises the alert that unfollows him.
		shown(c.get(), "statusDialog").findViewById(R.id.btn_twitter_status_menu_follow).performClick();
		assertTrue(Host.waitFor(30000, () -> c.get().getSupportFragmentManager().findFragmentByTag("followAleartDialog") != null));

		// After recreation both dialogs come back: the status dialog still shows the tweet, and
		// the alert's positive button still takes effect.
		c.recreate();
		assertTrue(Host.texts(shown(c.get(), "statusDialog")).contains("taro's tweet"));
		DialogFragment follow = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("followAleartDialog");
		((AlertDialog) follow.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(30000, () -> !standIns.server.twitter.following(11).contains(12L)));

		ListView menu = (ListView) shown(c.get(), "statusDialog").findViewById(R.id.list_twitter_status_menu);
		// Row 1 of the status menu opens the retweet confirmation in place of the status dialog.
		menu.performItemClick(null, 1, 0);
		assertTrue(Host.waitFor(30000, () -> shown(c.get(), "retweet") != null && shown(c.get(), "statusDialog") == null));
		// The confirmation must survive recreation too and still post.
		c.recreate();
		shown(c.get(), "retweet").findViewById(R.id.btn_yes).performClick();
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.statuses.size() == 2));
		c.pause();
	}

	@Test
	public void theFollowDialogOpensWhenTheTweetDialogClosesBeforeTheLookupReturns() throws Exception {
		standIns.server.twitter.post(12, "taro's tweet");
		// The server's private routes map is read to keep the stock lookup handler, which the new
		// route then wraps.
		Map<String, StubServer.Handler> routes = ReflectionHelpers.getField(standIns.server, "routes");
		StubServer.Handler lookup = routes.get("/1.1/friendships/show.json");
		CountDownLatch closed = new CountDownLatch(1);
		// The friendship lookup is held until the latch opens, so the status dialog can be closed
		// while the lookup is pending.
		standIns.server.route("/1.1/friendships/show.json", r -> { closed.await(); return lookup.handle(r); });
		TwitterModeActivity a = (TwitterModeActivity) Host.start(new Intent(Host.app(), TwitterModeActivity.class));
		timeline(a, 2).performItemClick(null, 1, 0);
		assertTrue(Host.waitFor(30000, () -> shown(a, "statusDialog") != null));

		shown(a, "statusDialog").findViewById(R.id.btn_twitter_status_menu_follow).performClick();
		// Cancels the status dialog before the lookup answers.
		Host.dialog().cancel();
		assertTrue(Host.waitFor(30000, () -> a.getSupportFragmentManager().findFragmentByTag("statusDialog") == null));
		closed.countDown();
		// Once the answer arrives, the follow alert still opens even though the dialog that asked
		// for it is gone.
		assertTrue(Host.waitFor(30000, () -> a.getSupportFragmentManager().findFragmentByTag("followAleartDialog") != null));
	}
}
