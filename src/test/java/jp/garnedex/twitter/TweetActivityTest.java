package jp.garnedex.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.twitter.activity.TweetActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Composing a cheer tweet. */
@RunWith(RobolectricTestRunner.class)
public class TweetActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
		StandIns.signIn(standIns.server, 11, "hanako");
	}

	@Test
	public void cheerTweetWithKaomojiIsPostedAndReturned() throws Exception {
		Intent intent = new Intent(Host.app(), TweetActivity.class);
		intent.putExtra("cheerMode", true);
		intent.putExtra("cheerEventId", 1);
		final Activity a = Host.start(intent);
		EditText text = (EditText) a.findViewById(R.id.txt_twitter_tweet);
		// Cheer mode for event 1 prefills the field with a space and the hashtag.
		assertEquals(" #japan01", text.getText().toString());
		// The counter shows the remaining length: " #japan01" is 9 characters, and 140 - 9 = 131.
		assertEquals("131/140", ((TextView) a.findViewById(R.id.txt_twitter_tweet_letters)).getText().toString());

		// Inserted at position 0 so the words come before the prefilled hashtag.
		text.getText().insert(0, "がんばれ");
		final ListView kaomoji = (ListView) a.findViewById(R.id.list_twitter_tweet_kaomoji);
		// The list is taken when the picker opens, so it is reopened until the server's answer is in.
		assertTrue(Host.waitFor(30000, () -> {
			a.findViewById(R.id.btn_twitter_tweet_kaomoji).performClick();
			boolean loaded = kaomoji.getAdapter().getCount() > 0;
			// When the list is still empty, the second click closes the picker, so the next poll
			// opens it fresh and takes the list again.
			if (!loaded) {
				a.findViewById(R.id.btn_twitter_tweet_kaomoji).performClick();
			}
			return loaded;
		}));
		// Picks the last kaomoji, which lands between the typed words and the hashtag.
		kaomoji.performItemClick(null, kaomoji.getAdapter().getCount() - 1, 0);
		assertEquals("がんばれ～(￣▽￣～) すいすい #japan01", text.getText().toString());

		a.findViewById(R.id.btn_yes).performClick();
		// The composer hands the text back to its caller as tweetStr with RESULT_OK, and the post
		// reaches the server afterwards.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("がんばれ～(￣▽￣～) すいすい #japan01", shadowOf(a).getResultIntent().getStringExtra("tweetStr"));
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.statuses.size() == 1));
		Map<String, Object> posted = standIns.server.twitter.statuses.get(0);
		assertEquals("がんばれ～(￣▽￣～) すいすい #japan01", posted.get("text"));
		assertEquals(11L, ((Map<?, ?>) posted.get("user")).get("id"));
	}
}
