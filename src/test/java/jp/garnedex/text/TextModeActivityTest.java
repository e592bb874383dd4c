/*
 * Robolectric tests of TextModeActivity's timeline for event 1, which mixes posts from the test
 * server's Twitter API with commentary. setUp loads the config before each test starts the
 * activity. Position 0 of the list is a header, and tweets follow from position 1 with the newest
 * first. Two tests keep retrying a refresh gesture until new data lands, and the other makes the
 * first commentary request fail and then shows that the next tap lists the commentary.
 */
package jp.garnedex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Date;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.stub.TwitterApi;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.model.IStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text mode's tweets and commentary. */
@RunWith(RobolectricTestRunner.class)
public class TextModeActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
	}

	@Test
	public void listsTweetsAndCommentaryAndRefreshesWithSinceid() throws Exception {
		// Registers user 12 so the posts below have an author to resolve.
		standIns.server.twitter.user(12, "taro");
		standIns.server.twitter.post(12, "がんばれ #japan01");
		standIns.server.twitter.post(12, "柔道も #japan02");
		standIns.server.twitter.post(12, "いけー #japan01");
		Intent intent = new Intent(Host.app(), TextModeActivity.class);
		intent.putExtra(TextModeActivity.EXTRA_EVENT_ID, 1);
		TextModeActivity a = (TextModeActivity) Host.start(intent);
		final ListView list = (ListView) a.findViewById(R.id.list_text_timeline);
		// Five items once tweets and commentary have both arrived; the wait is long because the
		// two load separately.
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		assertEquals("いけー #japan01", ((IStatus) list.getItemAtPosition(1)).getText());
		assertEquals("男子100m平泳ぎ、準決勝へ。", ((IStatus) list.getItemAtPosition(3)).getText());

		// Posted after the first load, so only a refresh can bring it in.
		standIns.server.twitter.post(12, "決勝だ #japan01");
		// A tap on the header refreshes unless a load is under way; the user taps until it does.
		assertTrue(Host.waitFor(30000, () -> {
			if (list.getAdapter().getCount() == 6) {
				return true;
			}
			// Row 0 is the header; the poll taps it again on each check until the count reaches
			// six.
			list.getChildAt(0).performClick();
			return false;
		}));
		assertEquals("決勝だ #japan01", ((IStatus) list.getItemAtPosition(1)).getText());
	}

	@Test
	public void failedCommentaryRequestLeavesTheDialogOpenAndTheNextTapListsThem() throws Exception {
		// Only the first request to this path is failed, so a later tap can succeed.
		standIns.server.failNext.add("/api2/getCommentaries");
		TextModeActivity a = (TextModeActivity) Host.start(new Intent(Host.app(), TextModeActivity.class).putExtra(TextModeActivity.EXTRA_EVENT_ID, 1));
		final ListView list = (ListView) a.findViewById(R.id.list_text_timeline);
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
		// A null view is enough here; position 1 is the row whose tap opens the commentary dialog.
		list.performItemClick(null, 1, 1);
		// The dialog stays open and its progress circle is GONE, which marks the failed request as
		// finished.
		assertTrue(Host.waitFor(5000, () -> Host.dialog() != null && Host.dialog().findViewById(R.id.progress_circle).getVisibility() == View.GONE));
		list.performItemClick(null, 1, 1);
		assertTrue(Host.waitFor(5000, () -> ((ListView) Host.dialog().findViewById(R.id.list_commentary)).getCount() > 0));
	}

	@Test
	public void pullingWhenTheNewestTweetIsOverAnHourOldAddsOnlyTheNewTweet() throws Exception {
		standIns.server.twitter.user(12, "taro");
		String twoHoursAgo = TwitterApi.date(new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
		// Both older posts get the same time two hours back, so the newest shown tweet is over an
		// hour old.
		standIns.server.twitter.post(12, "朝から応援 #japan01").put("created_at", twoHoursAgo);
		standIns.server.twitter.post(12, "まだかな #japan01").put("created_at", twoHoursAgo);
		TextModeActivity a = (TextModeActivity) Host.start(new Intent(Host.app(), TextModeActivity.class).putExtra(TextModeActivity.EXTRA_EVENT_ID, 1));
		final ListView list = (ListView) a.findViewById(R.id.list_text_timeline);
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 5));

		// With the newest shown tweet over an hour old the refresh asks for the latest tweets again.
		standIns.server.twitter.post(12, "決勝だ #japan01");
		// A pull refreshes unless a load is under way; the user pulls until it does.
		assertTrue(Host.waitFor(30000, () -> {
			if ("決勝だ #japan01".equals(((IStatus) list.getItemAtPosition(1)).getText())) {
				return true;
			}
			long now = SystemClock.uptimeMillis();
			// A drag at x 50 from y 10 down to y 300, with every event stamped now, acts as a
			// pull-down on the list.
			for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
				list.dispatchTouchEvent(MotionEvent.obtain(now, now, e[0], 50, e[1], 0));
			}
			return false;
		}));
		// Six is one more than before, so the refresh added only the new tweet and did not repeat
		// the two older ones, which keep their order below it.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("まだかな #japan01", ((IStatus) list.getItemAtPosition(2)).getText());
		assertEquals("朝から応援 #japan01", ((IStatus) list.getItemAtPosition(3)).getText());
	}
}
