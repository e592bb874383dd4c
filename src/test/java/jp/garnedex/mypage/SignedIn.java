package jp.garnedex.mypage;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import jp.garnedex.Constants;
import jp.garnedex.config.receiver.ConfigUpdateReceiver;
import jp.garnedex.host.Host;
import jp.garnedex.stub.Json;
import jp.garnedex.stub.StubServer;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: the config loaded as the app loads it, and a user signed in as sign-in leaves one. */
public final class SignedIn {

	private SignedIn() {
	}

	/** Loads the config the way the refresh alarm does. */
	public static void loadConfig() throws InterruptedException {
		final SharedPreferences config = Host.app().getSharedPreferences(Constants.PREF_CONFIG, Context.MODE_PRIVATE);
		new ConfigUpdateReceiver().onReceive(Host.app(), new Intent());
		assertTrue(Host.waitFor(5000, () -> config.contains("link.newsData")));
	}

	/**
	 * A registered user (Twitter and api2 stand-ins) whose credentials are in the Twitter
	 * preferences, with the given points and badges.
	 */
	public static void user(StubServer server, long uid, String name, String location, int point, List<Object> badges) {
		server.twitter.user(uid, name);
		server.api2.users.put(uid, Json.map("avatar", Json.map("face", 1, "body", 2, "arm", 1, "leg", 1, "shoe", 1, "accessory", 0),
				"gender", "M", "location", location, "screenname", name, "badges", badges, "point", 0));
		Host.app().getSharedPreferences(Constants.PREF_TWITTER_ACCOUNT, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.TWITTER_STATUS_KEY, true)
				.putLong(Constants.TWITTER_UID_KEY, uid)
				.putString(Constants.TWITTER_SCREEN_NAME_KEY, name)
				.putString(Constants.TWITTER_TOKEN_KEY, uid + "-secret")
				.putString(Constants.TWITTER_TOKEN_SECRET_KEY, "secret")
				.putInt(Constants.TWITTER_USER_POINT_KEY, point)
				.commit();
	}

	/** Drops BadgeManager's singleton, which would otherwise carry one test's counts into the next. */
	public static void forgetBadgeManager() {
		ReflectionHelpers.setStaticField(BadgeManager.class, "instance", null);
	}
}
