/*
 * Runs TweetPostService directly through a service controller, each post carried by an intent
 * holding user 11 and a StatusUpdate. One test answers every update with 503 and counts the
 * requests, so the retries can be seen ending in a notification that reopens the composer; a later
 * post must then make requests of its own. The other test fails only the first update and starts a
 * second tweet while the first waits for its retry, then checks that both are posted.
 */
package jp.garnedex.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.model.User;
import jp.garnedex.stub.StubServer.Response;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.twitter.service.TweetPostService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import twitter4j.StatusUpdate;

/** A background tweet that keeps failing ends in the notification; each post has its own retries. */
@RunWith(RobolectricTestRunner.class)
public class TweetPostServiceTest {

	@Rule
	public final StandIns standIns = new StandIns();

	/** The service's intent to post this text as user 11. */
	private static Intent post(String text) {
		User user = new User();
		user.uid = 11;
		user.token = "11-secret";
		user.tokenSecret = "secret";
		Intent intent = new Intent(Host.app(), TweetPostService.class);
		intent.putExtra("user", user);
		intent.putExtra("status", new StatusUpdate(text));
		return intent;
	}

	@Test
	public void failingPostIsRetriedThenNotifiedAndTheNextPostIsRetriedAgain() throws Exception {
		// A one-element array lets the route lambda count requests.
		final int[] tries = new int[1];
		// Every update request is answered 503, so the post can never succeed.
		standIns.server.route("/1.1/statuses/update.json", r -> {
			tries[0]++;
			return Response.text(503, "text/plain", "Over capacity");
		});
		Intent intent = post("応援しています");
		ServiceController<TweetPostService> service = Robolectric.buildService(TweetPostService.class, intent).create();
		service.startCommand(0, 1);

		final NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.waitFor(40000, () -> shadowOf(nm).getAllNotifications().size() == 1));
		// The notification came after exactly three update requests for the one post.
		assertEquals(3, tries[0]);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's content intent reopens the composer with the failed status as
		// defaultStatus, so the text is kept.
		Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TweetActivity.class.getName(), reopen.getComponent().getClassName());
		assertEquals("応援しています", ((StatusUpdate) reopen.getSerializableExtra("defaultStatus")).getStatus());

		// A second start command reaches the same live service instance.
		service.get().onStartCommand(post("もう一度"), 0, 2);
		// Two more requests within 10 s show the new post is tried again after the first one gave
		// up.
		assertTrue(Host.waitFor(10000, () -> tries[0] == 5));
	}

	@Test
	public void secondTweetStartedDuringRetryKeepsTheFirst() throws Exception {
		// Registers user 11 on the server, since this test does not sign in.
		standIns.server.twitter.user(11, "fan");
		// Only the next update request fails, and later ones succeed.
		standIns.server.failNext.add("/1.1/statuses/update.json");
		Intent first = post("一つ目");
		ServiceController<TweetPostService> service = Robolectric.buildService(TweetPostService.class, first).create();
		service.startCommand(0, 1);
		// An empty failNext shows the first attempt has already hit the failure.
		assertTrue(Host.waitFor(5000, () -> standIns.server.failNext.isEmpty()));

		// The first post failed and waits 3 s for its retry; a second tweet starts meanwhile.
		service.get().onStartCommand(post("二つ目"), 0, 2);

		assertTrue(Host.waitFor(10000, () -> standIns.server.twitter.statuses.size() == 2));
		List<Object> texts = new ArrayList<Object>();
		for (Map<String, Object> s : standIns.server.twitter.statuses) {
			texts.add(s.get("text"));
		}
		// The second tweet lands first because the first is still waiting out its retry delay, and
		// both are kept.
		assertEquals(List.of("二つ目", "一つ目"), texts);
	}
}
