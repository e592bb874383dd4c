/*
 * Tests MypageActivity's my page and the badge awards behind it. Owned item badges must dress the
 * avatar, and an ungained badge must explain how to win it. Enough points must win a badge that
 * the server records, and both badge dialogs must behave correctly when the activity is recreated.
 * Each test signs a user in through SignedIn.user with a chosen point count and badge list, then
 * waits for the server data to show before acting.
 */
package jp.garnedex.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.api2.data.response.AvatarData;
import jp.garnedex.host.Host;
import jp.garnedex.model.Badge;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.mypage.fragment.BadgeWinFragment;
import jp.garnedex.mypage.fragment.UngainedBadgeDialogFragment;
import jp.garnedex.visual.model.PlayerModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** My page's avatar and badges, and BadgeManager's awards. */
@RunWith(RobolectricTestRunner.class)
public class MypageFragmentTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
	}

	private static MypageActivity open(int page) throws Exception {
		Intent intent = new Intent(Host.app(), MypageActivity.class).putExtra(MypageActivity.EXTRA_PAGE, page);
		return (MypageActivity) Host.start(intent);
	}

	@Test
	public void ownedItemBadgesDressTheAvatarOneAccessoryAtATime() throws Exception {
		// Owns badges 1, 3 and 6, and starts with 12 points.
		SignedIn.user(standIns.server, 501, "hanako", "東京都", 12, new ArrayList<Object>(Arrays.asList(1, 3, 6)));
		final MypageActivity a = open(MypageActivity.PAGE_MY_PAGE);
		final TextView name = (TextView) a.findViewById(R.id.txt_mypage_name);
		assertTrue(Host.waitFor(5000, () -> "hanako".contentEquals(name.getText())));
		assertEquals("応援ポイント 12ポイント", ((TextView) a.findViewById(R.id.txt_header_title)).getText().toString());

		a.findViewById(R.id.btn_badge_1).performClick();
		a.findViewById(R.id.btn_badge_3).performClick();
		a.findViewById(R.id.btn_badge_6).performClick();
		// Badge 3 is expected to replace badge 1 in the accessory slot while badge 6 takes the
		// leg, so only 3 and 6 stay attached.
		assertEquals(Arrays.asList(3, 6), a.getAttachedItemBadgeIds());
		// The avatar view's private playerModel field is read by reflection to see which parts are
		// worn.
		PlayerModel model = ReflectionHelpers.getField(a.findViewById(R.id.view_mypage_avatar), "playerModel");
		AvatarData avatar = model.avatar;
		assertEquals(BadgeManager.getBadgePartsId(3), avatar.accessory);
		assertEquals(BadgeManager.getBadgePartsId(6), avatar.leg);

		// Badge 2 is not owned, so its tap is expected to open the ungained badge dialog.
		a.findViewById(R.id.btn_badge_2).performClick();
		// A 200 ms pause lets the dialog fragment be added before it is looked up by tag.
		Host.waitFor(200, () -> false);
		UngainedBadgeDialogFragment dialog = (UngainedBadgeDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ungainedBadgeDialog");
		assertTrue(Host.texts(dialog.getView()).contains("このアイテムは応援アクションをするともらえるよ。"));
	}

	@Test
	public void enoughPointsWinABadgeTheServerReceives() throws Exception {
		// Starts at 8 points, and the alarm clicks below are expected to bring this to 10 and win
		// badge 9.
		SignedIn.user(standIns.server, 502, "taro", "大阪府", 8, new ArrayList<Object>());
		Host.app().getSharedPreferences("alarm", 0).edit().putString("eventIds", "3").commit();
		final MypageActivity a = open(MypageActivity.PAGE_ALARM);
		// Waits for the logged-in user's location to be filled in from the server before acting.
		assertTrue(Host.waitFor(5000, () -> a.getLoggedInUser().location != null));

		CheckBox check = (CheckBox) a.findViewById(R.id.view_mypage_alarm_event_list).findViewById(R.id.check_alarm);
		check.performClick();
		// Two clicks, off and back on, are expected together to take the points from 8 to 10.
		check.performClick();
		assertTrue(Host.waitFor(5000, () -> ((List<?>) standIns.server.api2.users.get(502L).get("badges")).contains(9L)));
		assertEquals(10, a.getLoggedInUser().getPoint());
		// The won badge is expected to show as the badgeWinDialog fragment with a dialog on
		// screen.
		assertTrue(Host.waitFor(2000, () -> a.getSupportFragmentManager().findFragmentByTag("badgeWinDialog") != null));
		assertNotNull(Host.dialog());
	}

	@Test
	public void anUngainedBadgeDialogKeepsItsBadgeWhenTheScreenIsRecreated() throws Exception {
		SignedIn.user(standIns.server, 503, "jiro", "東京都", 0, new ArrayList<Object>());
		ActivityController<MypageActivity> c = Robolectric.buildActivity(MypageActivity.class,
				new Intent(Host.app(), MypageActivity.class).putExtra(MypageActivity.EXTRA_PAGE, MypageActivity.PAGE_MY_PAGE)).setup();
		final TextView name = (TextView) c.get().findViewById(R.id.txt_mypage_name);
		assertTrue(Host.waitFor(5000, () -> "jiro".contentEquals(name.getText())));
		c.get().findViewById(R.id.btn_badge_2).performClick();
		assertTrue(Host.waitFor(2000, () -> c.get().getSupportFragmentManager().findFragmentByTag("ungainedBadgeDialog") != null));

		// After recreation, the fragment found by tag is expected to show the win condition of
		// Badge.GEKKEIKAN, the badge behind btn_badge_2.
		c.recreate();
		UngainedBadgeDialogFragment dialog = (UngainedBadgeDialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("ungainedBadgeDialog");
		assertTrue(Host.texts(dialog.getView()).contains(new Badge(Badge.GEKKEIKAN).getWinConditionText()));
		c.pause();
	}

	@Test
	public void aWonBadgeAsksToTweetOnlyWhenClosedNotWhenTheScreenIsRecreated() throws Exception {
		SignedIn.user(standIns.server, 504, "saburo", "東京都", 150, new ArrayList<Object>());
		ActivityController<MypageActivity> c = Robolectric.buildActivity(MypageActivity.class,
				new Intent(Host.app(), MypageActivity.class).putExtra(MypageActivity.EXTRA_PAGE, MypageActivity.PAGE_MY_PAGE)).setup();
		final TextView name = (TextView) c.get().findViewById(R.id.txt_mypage_name);
		assertTrue(Host.waitFor(5000, () -> "saburo".contentEquals(name.getText())));
		// Shows the won-badge dialog for badge 13 directly, without going through an award.
		BadgeWinFragment.newInstance(13, new int[] {13}).show(c.get().getSupportFragmentManager(), "badgeWinDialog");
		assertTrue(Host.waitFor(2000, () -> Host.dialog() != null));

		c.recreate();
		// Recreating alone must not bring up the tweet question; only cancelling the won-badge
		// dialog is expected to.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Host.dialog().cancel();
		assertTrue(Host.waitFor(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		c.pause();
	}
}
