/*
 * Checks that Twitter mode's bound mention check shows a badge counting the mentions newer than
 * the last one recorded as seen. Real service binding is switched on before each test and off
 * again afterwards, and hanako (id 11) is signed in.
 */
package jp.garnedex.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import jp.garnedex.Constants;
import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.twitter.activity.TwitterModeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The new mention check that Twitter mode binds raises the mention badge. */
@RunWith(RobolectricTestRunner.class)
public class NewMentionAndDMCheckTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		// Bound services are created and bound as Android would.
		System.setProperty("robolectric.bindRealServices", "true");
		StandIns.loadConfig();
		StandIns.signIn(standIns.server, 11, "hanako");
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so clearing it keeps real binding from carrying over into
		// later tests.
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void aNewMentionRaisesTheBadge() throws Exception {
		standIns.server.twitter.user(12, "taro");
		Map<String, Object> seen = standIns.server.twitter.post(12, "@hanako おはよう");
		// Recording the first mention's id as the latest seen leaves only the second post as new,
		// hence a badge of 1.
		Host.app().getSharedPreferences(Constants.PREF_TWITTER_ACCOUNT, Context.MODE_PRIVATE).edit()
				.putLong(Constants.TWITTER_LATEST_MENTION_ID_KEY, (Long) seen.get("id")).commit();
		standIns.server.twitter.post(12, "@hanako 見てる?");
		ActivityController<TwitterModeActivity> c = Robolectric.buildActivity(TwitterModeActivity.class,
				new Intent(Host.app(), TwitterModeActivity.class)).setup();
		final TextView badge = (TextView) c.get().findViewById(R.id.txt_twitter_timeline_mention_badge);
		// Waits up to 40 s because the check runs in the background after the screen is set up.
		assertTrue(Host.waitFor(40000, () -> badge.getVisibility() == View.VISIBLE));
		assertEquals("1", badge.getText().toString());
		// Leaving the screen unbinds the check and stops its timers.
		c.pause();
	}
}
