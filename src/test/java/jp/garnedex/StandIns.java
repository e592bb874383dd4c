package jp.garnedex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.garnedex.config.ConfigPreferences;
import jp.garnedex.config.receiver.ConfigUpdateReceiver;
import jp.garnedex.host.Host;
import jp.garnedex.stub.StubServer;

import org.junit.rules.ExternalResource;

/**
 * Each test's surroundings: the app's static caches cleared as in a new process, and a stand-in
 * server of its own with the app pointed at it.
 */
public class StandIns extends ExternalResource {

	public StubServer server;

	@Override
	protected void before() throws Throwable {
		NewProcess.start();
		server = StubServer.start(0);
		server.pointAppHere();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Loads the config the way the app's refresh does and waits until it is stored. */
	public static void loadConfig() throws Exception {
		new ConfigUpdateReceiver().onReceive(Host.app(), new Intent());
		if (!Host.waitFor(30000, () -> Host.app().getSharedPreferences("config", 0).contains(ConfigPreferences.API_POST_USER))) {
			throw new AssertionError("config not loaded");
		}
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
