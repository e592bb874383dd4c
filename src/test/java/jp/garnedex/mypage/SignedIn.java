package jp.garnedex.mypage;

import android.content.Context;

import java.util.List;

import jp.garnedex.Constants;
import jp.garnedex.StandIns;
import jp.garnedex.host.Host;
import jp.garnedex.stub.Json;
import jp.garnedex.stub.StubServer;

/** Test helper: a signed-in user who is registered on the api2 stand-in, as sign-in leaves one. */
public final class SignedIn {

	private SignedIn() {
	}

	/** Signs the user in with these points, registered with this location and these badges. */
	public static void user(StubServer server, long uid, String name, String location, int point, List<Object> badges) {
		StandIns.signIn(server, uid, name);
		server.api2.users.put(uid, Json.map("avatar", Json.map("face", 1, "body", 2, "arm", 1, "leg", 1, "shoe", 1, "accessory", 0),
				"gender", "M", "location", location, "screenname", name, "badges", badges, "point", 0));
		Host.app().getSharedPreferences(Constants.PREF_TWITTER_ACCOUNT, Context.MODE_PRIVATE).edit()
				.putInt(Constants.TWITTER_USER_POINT_KEY, point).commit();
	}
}
