package jp.garnedex.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.activity.AuthActivity;
import jp.garnedex.activity.WebViewActivity;
import jp.garnedex.host.Host;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.text.activity.TextModeActivity;
import jp.garnedex.twitter.activity.TweetActivity;
import jp.garnedex.visual.activity.VisualModeActivity;
import jp.garnedex.visual.model.PlayerModel;
import jp.garnedex.visual.model.VisualModel;
import jp.garnedex.visual.view.PlayerAppearance;
import jp.garnedex.widget.ActionListPopup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Visual mode: the cheering stage and what the user does on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualModeActivityTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		// Set before each test opens any activity, so the stage the activity builds sees this
		// value from its first poll.
		standIns.server.cheer.interval = 1;
	}

	/**
	 * Registers the author as "user" plus uid, then posts n tweets numbered from 1. For example, n
	 * = 2 with "#japan" gives "がんばれ日本 1 #japan" and "がんばれ日本 2 #japan"; later assertions rely on
	 * that numbering.
	 */
	private void post(long uid, String tag, int n) {
		standIns.server.twitter.user(uid, "user" + uid);
		for (int i = 1; i <= n; i++) {
			standIns.server.twitter.post(uid, "がんばれ日本 " + i + " " + tag);
		}
	}

	private static int count(VisualModeActivity a) {
		return Stage.players(a).size();
	}

	/** The event's stage once it shows the given number of players (and the user's avatar is known). */
	private VisualModeActivity open(int eventId, int players) throws Exception {
		final VisualModeActivity a = Stage.open(eventId);
		// Fails unless the count is exact within 5 s, so a stage that overshoots also fails. The
		// avatar clause only waits when someone is signed in.
		assertTrue(Host.waitFor(5000, () -> count(a) == players
				&& (a.getLoggedInUser() == null || a.getLoggedInUser().avatar != null)));
		return a;
	}

	/** Tagged tweets become players with their text and avatar, commentary gets rows, polling brings new ones. */
	@Test
	public void tweetsPostedOnTheServerBecomePlayers() throws Exception {
		Stage.config(standIns.server, false);
		Stage.register(standIns.server, 11, "taro");
		standIns.server.twitter.post(11, "いけー #japan");
		// The untagged tweet must not become a player: one tweet from taro plus two from user 99
		// makes the expected 3.
		standIns.server.twitter.post(11, "タグなし");
		post(99, "#japan", 2);
		final VisualModeActivity a = open(0, 3);
		PlayerModel taro = Stage.players(a).get(0);
		assertEquals("いけー #japan", taro.tweet.getText());
		assertEquals("taro", taro.tweet.getName());
		assertEquals("東京都", taro.tweet.location);
		assertEquals(2, taro.avatar.face);
		VisualModel model = Stage.field(a, "visualModel");
		int commentaries = 0;
		// Unlike Stage.players this loop does not skip null rows, so it also asserts that every
		// index between top and bottom holds a row.
		for (int i = model.getTopRowIndex(); i <= model.getBottomRowIndex(); i++) {
			commentaries += model.getRow(i).isCommentary() ? 1 : 0;
		}
		assertEquals(2, commentaries);
		standIns.server.twitter.post(11, "もう一つ #japan");
		// Only polling can bring this tweet in, because nothing in the test acts on the activity
		// after opening it.
		assertTrue(Host.waitFor(5000, () -> count(a) == 4));
	}

	/**
	 * A drag on the stage past the top, below the scoreboard, asks for older tweets, which come
	 * in above; the label shows the time of the newest tweet on screen.
	 */
	@Test
	public void dragPastTheTopAddsOlderTweetsAbove() throws Exception {
		Stage.config(standIns.server, false);
		post(99, "#japan", 25);
		// 25 tweets are posted but only 20 seat at first; the other 5 are the older ones the drag
		// must fetch.
		final VisualModeActivity a = open(0, 20);
		final View panel = a.findViewById(R.id.view_score_board);
		assertTrue(Host.waitFor(5000, () -> panel.getVisibility() == View.VISIBLE));
		// Draws for 100 ms so the renderer has a bottomRow before it is read.
		Stage.frames(a, 100, () -> false);
		VisualModel model = Stage.field(a, "visualModel");
		int bottomRow = Stage.field(Stage.field(a, "renderer"), "bottomRow");
		// The label text is captured before the drag, since the expected time is that of the
		// newest tweet on screen then.
		String time = new SimpleDateFormat("yyyy.MM.dd E HH:mm", Locale.JAPAN).format(model.getRow(bottomRow).getTopTweetDate());
		// Moves down from y 200 to 300, below the scoreboard, which drags the stage past its top.
		Stage.gesture(a, 100, 200, 100, 300);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(Host.waitFor(5000, () -> count(a) == 25));
		// A negative top index shows the older rows were added above the original first row, not
		// appended below.
		assertTrue(model.getTopRowIndex() < 0);
		// Tweet 1 is the oldest of the 25, so it seats first once the older rows come in.
		assertEquals("がんばれ日本 1 #japan", Stage.players(a).get(0).tweet.getText());
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_status_time).getVisibility());
		assertEquals(time, ((TextView) a.findViewById(R.id.txt_status_time)).getText().toString());
	}

	/** The compose screen's result drops the user's avatar in with the tweet's balloon. */
	@Test
	public void ownTweetDropsTheUsersAvatarIn() throws Exception {
		Stage.config(standIns.server, false);
		Stage.signIn(standIns.server, 31, "jiro", 1, 2);
		post(99, "#japan", 20);
		final VisualModeActivity a = open(0, 20);
		Stage.scrollToBottom(a);
		a.findViewById(R.id.btn_ab_tweet).performClick();
		Intent compose = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TweetActivity.class.getName(), compose.getComponent().getClassName());
		shadowOf(a).receiveResult(compose, Activity.RESULT_OK, new Intent().putExtra("cheerMode", true)
				.putExtra("cheerEventId", 0).putExtra("tweetStr", "いけー #japan"));
		// A one-element array lets the lambda record the matching player, since captured locals
		// must be effectively final.
		final PlayerModel[] me = new PlayerModel[1];
		// The balloon appears only after the avatar drops in and frames are drawn, hence the long
		// limit and drawing while waiting.
		assertTrue(Stage.frames(a, 20000, () -> {
			for (PlayerModel p : Stage.players(a)) {
				me[0] = p.selfTweet != null && p.isShowingTweet() ? p : me[0];
			}
			return me[0] != null;
		}));
		assertEquals("いけー #japan", me[0].selfTweet.text);
		// Face 2 comes from the avatar that Stage.register stores for every user.
		assertEquals(2, me[0].avatar.face);
	}

	/** The action list holds as many actions as the badges allow; the chosen one is played and counted. */
	@Test
	public void chosenActionIsPlayedByTheUsersAvatar() throws Exception {
		Stage.config(standIns.server, false);
		Stage.signIn(standIns.server, 41, "shiro", 1, 2, 9, 12);
		post(99, "#japan", 20);
		VisualModeActivity a = open(0, 20);
		Stage.scrollToBottom(a);
		int point = a.getLoggedInUser().getPoint();
		a.findViewById(R.id.btn_ab_action).performClick();
		ActionListPopup popup = Stage.field(a, "actionListPopup");
		ViewGroup items = (ViewGroup) popup.getContentView().findViewById(R.id.panel_action_list_popup);
		// These four badges must yield 14 entries; the click below takes the last, index 13.
		assertEquals(14, items.getChildCount());
		items.getChildAt(13).performClick();
		assertFalse(popup.isShowing());
		PlayerAppearance appearance = Stage.field(Stage.field(a, "renderer"), "playerAppearance");
		assertEquals(13, appearance.animPattern.index);
		// The action must play in a seated row, not in a commentary or dummy row.
		assertFalse(appearance.row.isCommentary() || appearance.row.dummy);
		// Choosing an action adds exactly one point to the signed-in user.
		assertEquals(point + 1, a.getLoggedInUser().getPoint());
	}

	/** The scoreboard shows the page the standIns.server names; a tap opens the event's page. */
	@Test
	public void scoreBoardShowsTheServersPage() throws Exception {
		Stage.config(standIns.server, false);
		// No tweets are posted, since this test needs only the scoreboard and not players.
		VisualModeActivity a = Stage.open(0);
		final View panel = a.findViewById(R.id.view_score_board);
		assertTrue(Host.waitFor(5000, () -> panel.getVisibility() == View.VISIBLE));
		WebView web = (WebView) a.findViewById(R.id.web_score_board);
		assertEquals(standIns.server.base + "/static/score/6.html", shadowOf(web).getLastLoadedUrl());
		a.findViewById(R.id.view_score_board_overlay).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(standIns.server.base + "/static/event/6.html", page.getStringExtra("url"));
	}

	/** The first launch shows the introduction's three pages, the terms and the login. */
	@Test
	public void firstLaunchShowsTheIntroduction() throws Exception {
		Stage.config(standIns.server, true);
		VisualModeActivity a = Stage.open(0);
		View v = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("introductionDialog")).getView();
		ViewFlipper flipper = (ViewFlipper) v.findViewById(R.id.viewflipper);
		assertEquals(3, flipper.getChildCount());
		// Each btn_yes click advances one page, so two clicks reach the third and last page (index
		// 2), where the close button shows.
		v.findViewById(R.id.btn_yes).performClick();
		v.findViewById(R.id.btn_yes).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, v.findViewById(R.id.btn_introduction_close).getVisibility());
		v.findViewById(R.id.txt_terms).performClick();
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(MypageActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(5, terms.getIntExtra("page", 0));
		v.findViewById(R.id.btn_login).performClick();
		// Login is started for a result, so it is read from the for-result queue, not
		// getNextStartedActivity.
		assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The transition names the event; a fling opens text mode; Back moves the task back. */
	@Test
	public void flingOpensTextModeAndBackMovesTheTaskBack() throws Exception {
		Stage.config(standIns.server, false);
		VisualModeActivity a = Stage.open(2);
		View t = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("modeTransition")).getView();
		assertEquals("柔道", ((TextView) t.findViewById(R.id.txt_mode_transition_title)).getText().toString());
		// A leftward horizontal move of 240 px at the same height within 50 ms counts as a fling.
		Stage.gesture(a, 280, 300, 40, 300);
		Intent text = shadowOf(a).getNextStartedActivity();
		assertEquals(TextModeActivity.class.getName(), text.getComponent().getClassName());
		// The default of -1 makes a missing extra fail the check instead of passing as 0.
		assertEquals(2, text.getIntExtra(VisualModeActivity.EXTRA_EVENT_ID, -1));
		a.onBackPressed();
		// Back moves the task back instead of finishing the activity.
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	/** A tap on an avatar (the first, below the commentary's two rows) shows its tweet. */
	@Test
	public void tapOnAnAvatarShowsItsTweet() throws Exception {
		Stage.config(standIns.server, false);
		// The tweets carry event 2's tag, "#japan02", instead of "#japan".
		post(99, "#japan02", 3);
		VisualModeActivity a = open(2, 3);
		PlayerModel first = Stage.players(a).get(0);
		assertFalse(first.isShowingTweet());
		// One frame is drawn so avatar positions exist before the tap is hit-tested.
		Stage.frames(a, 1, () -> false);
		// With equal start and end points Stage.gesture sends only down and up, so this is a tap
		// on the first avatar below the commentary rows.
		Stage.gesture(a, 20, 185, 20, 185);
		assertTrue(first.isShowingTweet());
	}
}
