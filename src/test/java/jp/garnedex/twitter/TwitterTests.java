package jp.garnedex.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import jp.garnedex.Constants;
import jp.garnedex.host.Host;
import jp.garnedex.stub.StubServer;

/** Setup shared by the text mode and Twitter mode tests: the config loaded, a user signed in. */
public final class TwitterTests {

	private TwitterTests() {
	}

	/** Signs the user in as the sign-in would leave it: the Twitter settings with the stand-in's token. */
	public static void signIn(StubServer server, long uid, String name) {
		server.twitter.user(uid, name);
		SharedPreferences.Editor e = Host.app().getSharedPreferences(Constants.PREF_TWITTER_ACCOUNT, Context.MODE_PRIVATE).edit();
		e.putLong(Constants.TWITTER_UID_KEY, uid);
		e.putString(Constants.TWITTER_SCREEN_NAME_KEY, name);
		e.putString(Constants.TWITTER_TOKEN_KEY, uid + "-secret");
		e.putString(Constants.TWITTER_TOKEN_SECRET_KEY, "secret");
		e.putBoolean(Constants.TWITTER_STATUS_KEY, true);
		e.commit();
	}
}
