/*
 * Part of the stand-in server (stubs/): the API2 calls of mypage and the news file. A user's
 * changes (postUserInfoModify) update the user Api2 keeps, so postUser answers them later;
 * getFriendsNotUsingApp answers the uids it keeps no user for; the news list comes from
 * stubs/data/static/news.json (link.newsData).
 */
package jp.garnedex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class MypageApi {

	private final StubServer server;

	MypageApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api2/postUserInfoModify", this::postUserInfoModify);
		server.route("/api2/getFriendsNotUsingApp", this::getFriendsNotUsingApp);
	}

	/** Stores the sent screen name, gender, location and badges on a known user; ret 1 for an unknown uid. */
	private Response postUserInfoModify(Request r) {
		Map<String, Object> obj = r.obj();
		Map<String, Object> user = server.api2.users.get(Api2.uid(obj));
		if (user == null) {
			return Response.json(Json.map("ret", 1));
		}
		for (String key : new String[] { "screenname", "gender", "location", "badges" }) {
			if (obj.containsKey(key)) {
				user.put(key, obj.get(key));
			}
		}
		return Response.json(Json.map("ret", 0));
	}

	/** The asked uids that have no user here. */
	private Response getFriendsNotUsingApp(Request r) {
		List<Object> uids = new ArrayList<Object>();
		for (Object uid : (List<?>) r.obj().get("uids")) {
			if (!server.api2.users.containsKey(((Number) uid).longValue())) {
				uids.add(uid);
			}
		}
		return Response.json(Json.map("ret", 0, "uids", uids));
	}
}
