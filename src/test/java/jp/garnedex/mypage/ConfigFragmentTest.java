/*
 * Exercises MypageActivity's config page against standIns.server. The prefecture spinner must show
 * the signed-in user's location and then send a new choice. The news list must be filled from the
 * server, and a logout confirmation must still work after the activity is recreated. Server work
 * is asynchronous, so each check polls with Host.waitFor instead of asserting at once.
 */
package jp.garnedex.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.mypage.activity.MypageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The config page's prefecture and news. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {

	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		StandIns.loadConfig();
	}

	/**
	 * One intent serves both Host.start and the ActivityController in the logout test.
	 */
	private static Intent configPage() {
		return new Intent(Host.app(), MypageActivity.class).putExtra(MypageActivity.EXTRA_PAGE, MypageActivity.PAGE_CONFIG);
	}

	private static MypageActivity openConfig() throws Exception {
		return (MypageActivity) Host.start(configPage());
	}

	@Test
	public void aChosenPrefectureReachesTheServer() throws Exception {
		SignedIn.user(standIns.server, 601, "jiro", "東京都", 0, new ArrayList<Object>());
		MypageActivity a = openConfig();
		final Spinner spinner = (Spinner) a.findViewById(R.id.spinner_prefecture);
		// The spinner is expected to become visible and to show the location that SignedIn.user
		// registered.
		assertTrue(Host.waitFor(5000, () -> spinner.getVisibility() == View.VISIBLE));
		assertEquals("東京都", spinner.getSelectedItem());

		// Index 13 is expected to be 神奈川県, and the choice must reach the server's record for user
		// 601.
		spinner.setSelection(13);
		assertTrue(Host.waitFor(5000, () -> "神奈川県".equals(standIns.server.api2.users.get(601L).get("location"))));
	}

	@Test
	public void theNewsListShowsTheServersNews() throws Exception {
		MypageActivity a = openConfig();
		a.findViewById(R.id.btn_mypage_config_info).performClick();
		// A condition that is never true just waits out the 100 ms, giving the click's page change
		// time to happen before the list is looked up.
		Host.waitFor(100, () -> false);
		final ListView list = (ListView) a.findViewById(R.id.list_news);
		assertTrue(Host.waitFor(5000, () -> list.getAdapter() != null && list.getChildCount() == 2));
		List<String> texts = Host.texts(list);
		assertTrue(texts.contains("アプリを公開しました。みんなで日本を応援しよう!"));
		// The first news entry is expected to be clickable and the second not.
		assertTrue(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(1));
	}

	@Test
	public void logoutConfirmedAfterTheScreenIsRecreatedSignsTheUserOut() throws Exception {
		SignedIn.user(standIns.server, 602, "saburo", "東京都", 0, new ArrayList<Object>());
		ActivityController<MypageActivity> c = Robolectric.buildActivity(MypageActivity.class, configPage()).setup();
		c.get().findViewById(R.id.btn_mypage_config_logout).performClick();
		assertTrue(Host.waitFor(2000, () -> Host.dialog() != null));

		// Recreating while the dialog shows checks that its positive button still signs out the
		// new activity instance.
		c.recreate();
		AlertDialog confirm = (AlertDialog) Host.dialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(2000, () -> c.get().getLoggedInUser() == null));
		c.pause();
	}
}
