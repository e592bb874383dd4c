/*
 * Part of the stand-in server (stubs/): the API2 timelines of the cheering modes. Tweets are the
 * statuses posted through the Twitter stand-in that carry the event's cheer hashtag; commentary
 * comes from stubs/data/commentaries.json. Newest first, by sinceid / beforeid.
 */
package jp.garnedex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class CheerApi {

	/** Seconds the app waits before asking again. */
	public static final int INTERVAL = 10;
	private static final int PAGE = 20;

	private final StubServer server;

	CheerApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api2/getTweetsForVisualMode", r -> Response.json(tweets(r.obj())));
		server.route("/api2/getTweetsForTextMode", r -> Response.json(tweets(r.obj())));
		server.route("/api2/getCommentaries", r -> Response.json(commentaries(r.obj())));
	}

	private static long longOr(Object v, long other) {
		return v == null ? other : ((Number) v).longValue();
	}

	/** The event's cheer hashtags (without '#'), from the config the server hands out. */
	private List<String> hashtags(int eventId) throws Exception {
		String[] events = ((String) Json.obj(server.dataText("config.json")).get("cheerTweetSuffix")).split(",");
		List<String> tags = new ArrayList<String>();
		for (String tag : events[eventId < events.length ? eventId : 0].split(" ")) {
			tags.add(tag.replace("#", ""));
		}
		return tags;
	}

	private static boolean tagged(Map<String, Object> status, List<String> tags) {
		for (Object h : (List<?>) ((Map<?, ?>) status.get("entities")).get("hashtags")) {
			if (tags.contains(((Map<?, ?>) h).get("text"))) {
				return true;
			}
		}
		return false;
	}

	/** The event's commentary entries, newest first. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> commentaryOf(int eventId) throws Exception {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : (List<Object>) Json.parse(server.dataText("commentaries.json"))) {
			Map<String, Object> c = (Map<String, Object>) o;
			if (((Number) c.get("eventid")).intValue() == eventId) {
				out.add(0, c);
			}
		}
		return out;
	}

	/** The tweets answer: ids above sinceid or below beforeid, newest first, with commentary. */
	public Map<String, Object> tweets(Map<String, Object> req) throws Exception {
		int eventId = ((Number) req.get("eventid")).intValue();
		long since = longOr(req.get("sinceid"), -1);
		long before = longOr(req.get("beforeid"), Long.MAX_VALUE);
		List<String> tags = hashtags(eventId);
		List<Object> out = new ArrayList<Object>();
		List<Map<String, Object>> statuses = server.twitter.statuses;
		for (int i = statuses.size() - 1; i >= 0 && out.size() < PAGE; i--) {
			Map<String, Object> s = statuses.get(i);
			long id = ((Number) s.get("id")).longValue();
			if (id > since && id < before && tagged(s, tags)) {
				Map<String, Object> owner = server.api2.users.get(((Number) ((Map<?, ?>) s.get("user")).get("id")).longValue());
				out.add(Json.map("commentary", false, "json", Json.write(s),
						"avatar", owner == null ? null : owner.get("avatar"),
						"location", owner == null ? null : owner.get("location")));
			}
		}
		if (before == Long.MAX_VALUE) {
			for (Map<String, Object> c : commentaryOf(eventId)) {
				if (((Number) c.get("id")).longValue() > since) {
					out.add(Json.map("commentary", true, "json", Json.write(c)));
				}
			}
		}
		return Json.map("ret", 0, "entcount", out.size(), "interval", INTERVAL, "tweets", out);
	}

	/** Commentary entries older than beforeid (all when 0), a page at a time. */
	private Map<String, Object> commentaries(Map<String, Object> req) throws Exception {
		long before = longOr(req.get("beforeid"), 0);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> c : commentaryOf(((Number) req.get("eventid")).intValue())) {
			if ((before <= 0 || ((Number) c.get("id")).longValue() < before) && out.size() < PAGE) {
				out.add(Json.map("json", Json.write(c)));
			}
		}
		return Json.map("ret", 0, "entcount", out.size(), "tweets", out);
	}
}
