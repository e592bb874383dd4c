/*
 * Part of the stand-in server (stubs/): the app's API2 server. Requests carry their JSON in the
 * form field obj; answers carry ret (0 success). Users are kept in memory.
 */
package jp.garnedex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class Api2 {

	private final StubServer server;

	/** Registered users by uid: location, gender, avatar, screenname, badges, point. */
	public final Map<Long, Map<String, Object>> users = new ConcurrentHashMap<Long, Map<String, Object>>();

	Api2(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api2/postUser", this::postUser);
		server.route("/api2/postUserInfo", this::postUserInfo);
	}

	static long uid(Map<String, Object> obj) {
		return ((Number) obj.get("uid")).longValue();
	}

	/** ret 2 for a uid never seen, else ret 0 with what was stored for it. */
	private Response postUser(Request r) {
		Map<String, Object> user = users.get(uid(r.obj()));
		if (user == null) {
			return Response.json(Json.map("ret", 2));
		}
		Map<String, Object> res = Json.map("ret", 0);
		res.putAll(user);
		return Response.json(res);
	}

	private Response postUserInfo(Request r) {
		Map<String, Object> obj = r.obj();
		List<Object> badges = new ArrayList<Object>();
		users.put(uid(obj), Json.map("avatar", obj.get("avatar"), "gender", obj.get("gender"),
				"location", obj.get("location"), "screenname", obj.get("screenname"), "badges", badges, "point", 0));
		return Response.json(Json.map("ret", 0));
	}
}
