/*
 * Tests the invitation page, which lists Twitter friends whom the user follows, who tweeted
 * recently, and whom the api2 server does not know. Inviting one opens TweetActivity with a
 * prepared status. The first test sets up four followed users so that only one meets every rule.
 * It then feeds back a successful tweet result and checks the button, the stored invitation, the
 * points and the badge sent to the server. The second test makes the friend lookup fail once and
 * checks that the page recovers.
 */
package jp.garnedex.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.stub.Json;
import jp.garnedex.stub.TwitterApi;
import jp.garnedex.twitter.activity.TweetActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import twitter4j.StatusUpdate;

/** Friends who tweeted in the last hour and don't use the app are offered, and invited. */
@RunWith(RobolectricTestRunner.class)
public class InvitationFragmentTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
	}

	@Test
	public void onlyActiveFriendsTheServerDoesNotKnowAreOffered() throws Exception {
		SignedIn.user(standIns.server, 701, "ichiro", "東京都", 0, new ArrayList<Object>());
		// Users 702 to 705: fresh posts now, member posts but is known to api2, quiet posted two
		// hours ago, and silent never posts.
		String[] names = { "fresh", "member", "quiet", "silent" };
		for (int i = 0; i < names.length; i++) {
			standIns.server.twitter.user(702 + i, names[i]);
			standIns.server.twitter.following(701).add(702L + i);
		}
		standIns.server.twitter.post(702, "今日も応援!");
		standIns.server.twitter.post(703, "がんばれ!");
		// Dating this post 7,200,000 ms back puts it outside the last hour.
		standIns.server.twitter.post(704, "昨日の試合").put("created_at", TwitterApi.date(new Date(System.currentTimeMillis() - 7200000L)));
		standIns.server.api2.users.put(703L, Json.map("screenname", "member"));

		MypageActivity a = (MypageActivity) Host.start(new Intent(Host.app(), MypageActivity.class)
				.putExtra(MypageActivity.EXTRA_PAGE, MypageActivity.PAGE_INVITATION));
		final ListView list = (ListView) a.findViewById(R.id.list_friends);
		assertTrue(Host.waitFor(10000, () -> list.getAdapter() != null && list.getChildCount() > 0));
		// Only fresh (702) meets every rule, so the adapter holds one friend.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("@fresh", ((TextView) list.getChildAt(0).findViewById(R.id.txt_twitter_status_screenname)).getText().toString());

		Button invite = (Button) list.getChildAt(0).findViewById(R.id.btn_ok);
		invite.performClick();
		IntentForResult tweet = shadowOf((Activity) a).getNextStartedActivityForResult();
		assertEquals(TweetActivity.class.getName(), tweet.intent.getComponent().getClassName());
		// The prepared status addresses the friend by screen name.
		assertEquals("@fresh 一緒に日本を応援しよう!", ((StatusUpdate) tweet.intent.getSerializableExtra("defaultStatus")).getStatus());

		// Hands back RESULT_OK as though the tweet screen had finished successfully.
		shadowOf((Activity) a).receiveResult(tweet.intent, Activity.RESULT_OK, new Intent());
		assertFalse(invite.isEnabled());
		assertEquals("誘いました", invite.getText().toString());
		// The invitation is stored under the friend's Twitter id, 702.
		assertTrue(a.getSharedPreferences("invitations", 0).contains("702"));
		// The user started at 0 points through SignedIn.user and is expected at 10, with badge 9
		// reaching the server.
		assertEquals(10, a.getLoggedInUser().getPoint());
		assertTrue(Host.waitFor(5000, () -> ((List<?>) standIns.server.api2.users.get(701L).get("badges")).contains(9L)));
	}

	@Test
	public void failedLookupEndsTheSpinnerAndTheNextVisitListsTheFriends() throws Exception {
		SignedIn.user(standIns.server, 701, "ichiro", "東京都", 0, new ArrayList<Object>());
		standIns.server.twitter.user(702, "fresh");
		standIns.server.twitter.following(701).add(702L);
		standIns.server.twitter.post(702, "今日も応援!");
		// The first friend lookup on this path is made to fail; the second visit is expected to
		// list the friend.
		standIns.server.failNext.add("/api2/getFriendsNotUsingApp");
		Intent page = new Intent(Host.app(), MypageActivity.class).putExtra(MypageActivity.EXTRA_PAGE, MypageActivity.PAGE_INVITATION);
		Activity a = Host.start(page);
		final View spinner = a.findViewById(R.id.progress_circle);
		// After the failure the progress circle is expected to be gone and the empty message
		// shown.
		assertTrue(Host.waitFor(10000, () -> spinner.getVisibility() == View.GONE));
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_invitation_no_friends).getVisibility());

		// A second start with the same intent is expected to fill the list.
		final ListView list = (ListView) Host.start(page).findViewById(R.id.list_friends);
		assertTrue(Host.waitFor(10000, () -> list.getAdapter() != null && list.getChildCount() > 0));
		assertFalse(a.isFinishing());
	}
}
