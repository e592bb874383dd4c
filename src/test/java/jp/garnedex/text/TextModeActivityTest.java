package jp.garnedex.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import jp.garnedex.R;
import jp.garnedex.host.Host;
import jp.garnedex.stub.StubServer;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.TwitterTests;
import jp.garnedex.twitter.model.IStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: text mode's tweets and commentary. */
@RunWith(RobolectricTestRunner.class)
public class TextModeActivityTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		server.pointAppHere();
		TwitterTests.loadConfig();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsTweetsAndCommentaryAndRefreshesWithSinceid() throws Exception {
		server.twitter.user(12, "taro");
		server.twitter.post(12, "がんばれ #japan01");
		server.twitter.post(12, "柔道も #japan02");
		server.twitter.post(12, "いけー #japan01");
		Intent intent = new Intent(Host.app(), TextModeActivity.class);
		intent.putExtra(TextModeActivity.EXTRA_EVENT_ID, 1);
		TextModeActivity a = (TextModeActivity) Host.start(intent);
		final ListView list = (ListView) a.findViewById(R.id.list_text_timeline);
		assertTrue(Host.waitFor(30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
		assertEquals("いけー #japan01", ((IStatus) list.getItemAtPosition(1)).getText());
		assertEquals("男子100m平泳ぎ、準決勝へ。", ((IStatus) list.getItemAtPosition(3)).getText());

		server.twitter.post(12, "決勝だ #japan01");
		list.getChildAt(0).performClick();
		assertTrue(Host.waitFor(30000, () -> list.getAdapter().getCount() == 6));
		assertEquals("決勝だ #japan01", ((IStatus) list.getItemAtPosition(1)).getText());
	}
}
