/*
 * Robolectric tests of sign-in against the stub server: launching the splash, starting
 * AuthActivity, completing the authorization page over HTTP and handing the result back to the
 * requesting activity. The helpers split the flow so each test can combine them. launch reaches
 * the splash's next screen, signInOnPage plays the user's part on the page, and returnResult
 * delivers AuthActivity's result. The tests then check the application's user, the stored Twitter
 * settings and the server's records for a known user, a new user who sets an avatar, a restart
 * with saved credentials followed by logout, and a screen recreated while the avatar dialog is
 * open.
 */
package jp.garnedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garnedex.JOCApplication;
import jp.garnedex.R;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.mypage.activity.MypageActivity;
import jp.garnedex.stub.Json;
import jp.garnedex.text.activity.TextModeActivity;

import twitter4j.conf.ConfigurationContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sign-in (known and new user), restore and logout. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * The rule gives each test cleared static state and its own stub server, which it stops
	 * afterwards.
	 */
	@Rule
	public final StandIns standIns = new StandIns();

	@Before
	public void setUp() throws Exception {
		// twitter4j builds the request token's authorization URL from one root configuration per
		// JVM, read from the settings of the first test that used it: point it at this standIns.server too.
		Method set = Class.forName("twitter4j.conf.ConfigurationBase").getDeclaredMethod("setOAuthAuthorizationURL", String.class);
		set.setAccessible(true);
		// Writes the twitter4j.oauth.authorizationURL system property into the shared root
		// configuration, so the authorization page built from later request tokens uses it.
		set.invoke(ConfigurationContext.getInstance(), System.getProperty("twitter4j.oauth.authorizationURL"));
	}

	/** The app's start, up to the point where it opens the cheering stage. */
	private BaseActivity launch() throws Exception {
		final Activity splash = Host.start(Host.launcherIntent());
		// Waits up to ten seconds for the splash to request its next screen.
		assertTrue(Host.waitFor(10000, () -> shadowOf(splash).peekNextStartedActivity() != null));
		// Removes that intent without starting it, so a test's next getNextStartedActivity returns
		// the intent it starts itself, such as the auth request.
		shadowOf(splash).getNextStartedActivity();
		return (BaseActivity) splash;
	}

	/** A user the games standIns.server already knows. */
	private void knownUser(long uid, String screenName) {
		standIns.server.twitter.user(uid, screenName);
		// Also registers the user with the games API stub, with a full avatar and a location,
		// which makes this user an existing one rather than a new one.
		standIns.server.api2.users.put(uid, Json.map("avatar", Json.map("face", 3, "body", 2, "arm", 1, "leg", 2, "shoe", 4, "accessory", 0),
				"gender", "M", "location", "大阪府", "screenname", screenName, "badges", new ArrayList<Object>(), "point", 0));
	}

	private static SharedPreferences prefs(String name) {
		return Host.app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The host's part: the user signs in on the page the WebView shows, which moves on to the callback. */
	private static void signInOnPage(final AuthActivity auth, String screenName) throws Exception {
		final WebView web = (WebView) auth.findViewById(R.id.webview);
		assertTrue(Host.waitFor(10000, () -> shadowOf(web).getLastLoadedUrl() != null));
		// The last loaded URL is the authorization page, which carries the request token after
		// oauth_token=.
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// 12 is the length of "oauth_token=", so the substring is everything after it; for
			// ...?oauth_token=abc the form posts abc back with the URL-encoded screen name.
			out.write(("oauth_token=" + page.substring(page.indexOf("oauth_token=") + 12)
					+ "&screen_name=" + URLEncoder.encode(screenName, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		Matcher next = Pattern.compile("url=(garnedex://[^\"]+)").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(next.find());
		// Passing the callback to the WebView client's onPageStarted lets AuthActivity treat it as
		// a redirect; after that it must finish.
		shadowOf(web).getWebViewClient().onPageStarted(web, next.group(1), null);
		assertTrue(Host.waitFor(10000, auth::isFinishing));
	}

	/** Hands AuthActivity's result back to the activity that asked for it. */
	private static void returnResult(Activity from, Intent request, Activity auth) {
		// Fails unless AuthActivity set RESULT_OK before it finished.
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// receiveResult matches the request intent to its request code and calls the requester's
		// onActivityResult with AuthActivity's code and data.
		shadowOf(from).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	@Test
	public void knownUserSignsInAndThePreviousAccountsDataIsWiped() throws Exception {
		knownUser(42, "taro");
		// Seeds an earlier account (uid 7) and an invitation flag, so the test can check that the
		// new sign-in replaces the one and clears the other.
		prefs("TwitterSettings").edit().putLong("twitter_user_id", 7).commit();
		prefs("invitations").edit().putBoolean("99", true).commit();
		final BaseActivity splash = launch();

		// startAuth is what the login page's button calls.
		splash.startAuth();
		Intent request = shadowOf(splash).getNextStartedActivity();
		AuthActivity auth = (AuthActivity) Host.start(request);
		signInOnPage(auth, "taro");
		returnResult(splash, request, auth);

		final JOCApplication app = (JOCApplication) splash.getApplication();
		// The location is set only once the profile arrives from the server, so both values must
		// be present before the assertions.
		assertTrue(Host.waitFor(10000, () -> app.user != null && app.user.location != null));
		assertEquals(42, app.user.uid);
		assertEquals("大阪府", app.user.location);
		assertEquals(3, app.user.avatar.face);
		// The access token starts with "42-", showing it was issued for uid 42 and not kept from
		// the earlier account.
		assertTrue(prefs("TwitterSettings").getString("twitter_access_token", "").startsWith("42-"));
		// The earlier account's invitation flags must be gone.
		assertTrue(prefs("invitations").getAll().isEmpty());
	}

	@Test
	public void newUserSignsInFromTheConfirmationPageAndSetsAnAvatar() throws Exception {
		BaseActivity splash = launch();
		// as the tweet button does while signed out
		splash.startActivityForResult(new Intent(splash, AuthActivity.class), BaseActivity.OAUTH_REQUEST_CODE);
		// The intent just started is AuthActivity's request; it is kept so the result can be
		// delivered later.
		Intent request = shadowOf(splash).getNextStartedActivity();
		AuthActivity auth = (AuthActivity) Host.start(request);
		ViewFlipper pages = (ViewFlipper) auth.findViewById(R.id.viewflipper);

		// Tapping the terms text opens MypageActivity and leaves the flipper on its first page.
		auth.findViewById(R.id.txt_terms).performClick();
		assertEquals(MypageActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, pages.getDisplayedChild());
		// Yes on the confirmation page moves the flipper to its second page, where sign-in
		// happens.
		auth.findViewById(R.id.btn_yes).performClick();
		assertEquals(1, pages.getDisplayedChild());
		signInOnPage(auth, "hanako");
		returnResult(splash, request, auth);

		final BaseActivity host = splash;
		// A new user is shown the avatar configuration dialog once the result has been handled.
		assertTrue(Host.waitFor(10000, () -> host.getSupportFragmentManager().findFragmentByTag("avatarConfigurationDialog") != null));
		DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("avatarConfigurationDialog");
		// Taps reset and then yes in the dialog to commit an avatar.
		dialog.getView().findViewById(R.id.btn_avatar_setting_reset).performClick();
		dialog.getView().findViewById(R.id.btn_yes).performClick();

		final long uid = prefs("TwitterSettings").getLong("twitter_user_id", 0);
		// Registration is done once the dialog asking whether to tweet about it appears, so the
		// server's record is read only after that.
		assertTrue(Host.waitFor(10000, () -> Host.dialog() != null
				&& Host.texts(Host.dialog().getWindow().getDecorView()).contains("登録したことをツイートしますか?")));
		Map<String, Object> stored = standIns.server.api2.users.get(uid);
		assertNotNull(stored.get("avatar"));
		// The stored record holds 東京都 as the location and the screen name used on the page.
		assertEquals("東京都", stored.get("location"));
		assertEquals("hanako", stored.get("screenname"));
		assertEquals(uid, ((JOCApplication) splash.getApplication()).user.uid);
	}

	@Test
	public void restartRestoresTheUserAndLogoutSignsOut() throws Exception {
		knownUser(42, "taro");
		// Saved credentials for uid 42, as an earlier session would leave them.
		prefs("TwitterSettings").edit().putLong("twitter_user_id", 42).putString("twitter_screen_name", "taro")
				.putString("twitter_access_token", "42-abc").putString("twitter_access_token_secret", "def")
				.putBoolean("twitter_status", true).commit();
		BaseActivity splash = launch();

		// By the time launch returns, the saved user has been restored with the profile held by
		// the games stub.
		assertEquals("taro", splash.getLoggedInUser().screenName);
		assertEquals("大阪府", splash.getLoggedInUser().location);
		// logout must leave no signed-in user.
		splash.logout();
		assertNull(splash.getLoggedInUser());
	}

	@Test
	public void aNewUsersAvatarIsSavedWhenTheScreenIsRecreatedBeforeOk() throws Exception {
		// Loads the config first, because TextModeActivity is started directly and not through the
		// splash.
		StandIns.loadConfig();
		// setup takes the activity through create, start and resume.
		ActivityController<TextModeActivity> c = Robolectric.buildActivity(TextModeActivity.class,
				new Intent(Host.app(), TextModeActivity.class).putExtra(TextModeActivity.EXTRA_EVENT_ID, 1)).setup();
		// as the tweet button does while signed out
		c.get().startActivityForResult(new Intent(c.get(), AuthActivity.class), BaseActivity.OAUTH_REQUEST_CODE);
		Intent request = shadowOf(c.get()).getNextStartedActivity();
		AuthActivity auth = (AuthActivity) Host.start(request);
		// This test skips the terms link and goes straight to the yes button.
		auth.findViewById(R.id.btn_yes).performClick();
		signInOnPage(auth, "hanako");
		returnResult(c.get(), request, auth);
		assertTrue(Host.waitFor(10000, () -> c.get().getSupportFragmentManager().findFragmentByTag("avatarConfigurationDialog") != null));

		// recreate destroys and rebuilds the activity as a configuration change does; the fragment
		// manager restores the dialog under the same tag, so the lookup finds the new instance.
		c.recreate();
		DialogFragment dialog = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("avatarConfigurationDialog");
		// Confirming in the restored dialog must still send the avatar, which the server record
		// then shows.
		dialog.getView().findViewById(R.id.btn_yes).performClick();
		final long uid = prefs("TwitterSettings").getLong("twitter_user_id", 0);
		assertTrue(Host.waitFor(10000, () -> standIns.server.api2.users.containsKey(uid) && standIns.server.api2.users.get(uid).get("avatar") != null));
		assertEquals("hanako", standIns.server.api2.users.get(uid).get("screenname"));
		// Pauses the activity before the rule's after step stops the server.
		c.pause();
	}
}
