package jp.garnedex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.model.IStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: text mode's tweets and commentary. */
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
		standIns.server.twitter.user(12, "taro");
		standIns.server.twitter.post(12, "がんばれ #japan01");
		standIns.server.twitter.post(12, "柔道も #japan02");
		standIns.server.twitter.post(12, "いけー #japan01");
		Intent intent = new Intent(Host.app(), TextModeActivity.class);
		intent.putExtra(TextModeActivity.EXTRA_EVENT_ID, 1);
		TextModeActivity a = (TextModeActivity) Host.start(intent);
		final ListView list = (ListView) a.findViewById(R.id.list_text_timeline);
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		assertEquals("いけー #japan01", ((IStatus) list.getItemAtPosition(1)).getText());
		assertEquals("男子100m平泳ぎ、準決勝へ。", ((IStatus) list.getItemAtPosition(3)).getText());

		standIns.server.twitter.post(12, "決勝だ #japan01");
		// A tap on the header refreshes unless a load is under way; the user taps until it does.
		assertTrue(Host.waitFor(30000, () -> {
			if (list.getAdapter().getCount() == 6) {
				return true;
			}
			list.getChildAt(0).performClick();
			return false;
		}));
		assertEquals("決勝だ #japan01", ((IStatus) list.getItemAtPosition(1)).getText());
	}

	@Test
	public void failedCommentaryRequestLeavesTheDialogOpenAndTheNextTapListsThem() throws Exception {
		standIns.server.failNext.add("/api2/getCommentaries");
		TextModeActivity a = (TextModeActivity) Host.start(new Intent(Host.app(), TextModeActivity.class).putExtra(TextModeActivity.EXTRA_EVENT_ID, 1));
		final ListView list = (ListView) a.findViewById(R.id.list_text_timeline);
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
		list.performItemClick(null, 1, 1);
		assertTrue(Host.waitFor(5000, () -> Host.dialog() != null && Host.dialog().findViewById(R.id.progress_circle).getVisibility() == View.GONE));
		list.performItemClick(null, 1, 1);
		assertTrue(Host.waitFor(5000, () -> ((ListView) Host.dialog().findViewById(R.id.list_commentary)).getCount() > 0));
	}
}
