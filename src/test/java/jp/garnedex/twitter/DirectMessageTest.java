package jp.garnedex.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.activity.TwitterModeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Direct messages, and Back leaving Twitter mode after a DM dialog has closed. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessageTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		// Config is loaded before sign-in, and every test here acts as user 11.
		StandIns.loadConfig();
		StandIns.signIn(standIns.server, 11, "hanako");
	}

	private static Intent dmIntent() {
		// The EXTRA_PAGE extra set to PAGE_DM opens Twitter mode straight on its DM page.
		return new Intent(Host.app(), TwitterModeActivity.class).putExtra(TwitterModeActivity.EXTRA_PAGE, TwitterModeActivity.PAGE_DM);
	}

	private TwitterModeActivity dmPage() throws Exception {
		return (TwitterModeActivity) Host.start(dmIntent());
	}

	/** The DM page holding a message from taro, who follows back. */
	private TwitterModeActivity dmFromAFollower() throws Exception {
		messageFromAFollower();
		return dmPage();
	}

	private void messageFromAFollower() {
		standIns.server.twitter.user(12, "taro");
		// Both follow edges are needed, because a sender who does not follow hanako back gets the
		// alert instead of the reply form.
		standIns.server.twitter.following(11).add(12L);
		standIns.server.twitter.following(12).add(11L);
		// The message goes from 12 to 11, so it shows in hanako's DMs and is index 0 of the
		// server's messages.
		standIns.server.twitter.message(12, 11, "こんにちは");
	}

	@Test
	public void replyToAFollowerReachesTheStandIn() throws Exception {
		TwitterModeActivity a = dmFromAFollower();
		ListView list = TwitterModeActivityTest.timeline(a, 2);
		TwitterModeActivityTest.act(a, list, 1, "返信する");
		// The reply form is the next started activity, which Host.follow then picks up.
		assertTrue(Host.waitFor(30000, () -> shadowOf(a).peekNextStartedActivity() != null));

		Activity form = Host.follow(a);
		((EditText) form.findViewById(R.id.txt_twitter_tweet)).setText("お返事です");
		form.findViewById(R.id.btn_yes).performClick();
		// Two messages are the seeded one at index 0 plus the reply at index 1.
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.messages.size() == 2));
		Map<String, Object> reply = standIns.server.twitter.messages.get(1);
		assertEquals("お返事です", reply.get("text"));
		// recipient_id 12 shows the reply went to taro, who sent the message being answered.
		assertEquals(12L, reply.get("recipient_id"));
	}

	@Test
	public void replyToANonFollowerShowsTheAlertAndBackStillLeaves() throws Exception {
		standIns.server.twitter.user(13, "jiro");
		// hanako follows jiro but jiro does not follow back, which is the case that raises the
		// alert.
		standIns.server.twitter.following(11).add(13L);
		standIns.server.twitter.message(13, 11, "フォローしてないけど");
		TwitterModeActivity a = dmPage();
		ListView list = TwitterModeActivityTest.timeline(a, 2);
		TwitterModeActivityTest.act(a, list, 1, "返信する");
		// Waits for the alert fragment, then checks that a dialog is actually showing.
		assertTrue(Host.waitFor(30000, () -> a.getSupportFragmentManager().findFragmentByTag("dmAleartDialog") != null));
		assertNotNull(Host.dialog());

		// Back is pressed after the alert has been shown, and the screen must still leave for text
		// mode.
		a.onBackPressed();
		assertEquals(TextModeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replyWhenTheFriendshipLookupFailsClosesTheDialogWithAToast() throws Exception {
		TwitterModeActivity a = dmFromAFollower();
		ListView list = TwitterModeActivityTest.timeline(a, 2);
		// The failure is queued after the list has loaded, so only the reply's friendship lookup
		// hits it.
		standIns.server.failNext.add("/1.1/friendships/show.json");
		// Returns once the DM dialog has closed; the sender follows back, so only the failure keeps the form away.
		TwitterModeActivityTest.act(a, list, 1, "返信する");

		Toast toast = ShadowToast.getLatestToast();
		assertNotNull(toast);
		// The toast has its own view, so its text is read from txt_twitter_toast.
		assertEquals(a.getString(R.string.network_error), ((TextView) toast.getView().findViewById(R.id.txt_twitter_toast)).getText().toString());
		// No started activity means the reply form never opened.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void theMessageDialogStillDeletesAfterTheScreenIsRecreated() throws Exception {
		messageFromAFollower();
		// A controller is used instead of Host.start so the test can recreate the activity later.
		ActivityController<TwitterModeActivity> c = Robolectric.buildActivity(TwitterModeActivity.class, dmIntent()).setup();
		TwitterModeActivityTest.timeline(c.get(), 2).performItemClick(null, 1, 0);
		assertTrue(Host.waitFor(30000, () -> TwitterModeActivityTest.shown(c.get(), "statusDialog") != null));

		// After recreation the status dialog must come back still showing the message.
		c.recreate();
		ListView menu = (ListView) TwitterModeActivityTest.shown(c.get(), "statusDialog").findViewById(R.id.list_twitter_status_menu);
		assertTrue(Host.texts(menu.getRootView()).contains("こんにちは"));
		// Row 1 of the restored menu deletes, and the server's message list emptying shows it
		// reached the right message.
		menu.performItemClick(null, 1, 0);
		assertTrue(Host.waitFor(30000, () -> standIns.server.twitter.messages.isEmpty()));
		c.pause();
	}
}
