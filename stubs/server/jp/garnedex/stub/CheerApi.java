/*
 * Part of the stand-in server (stubs/): the API2 timelines of the cheering modes. Tweets are the
 * statuses posted through the Twitter stand-in that carry the event's cheer hashtag; commentary
 * comes from stubs/data/commentaries.json, placed among the tweets by created_at. Text mode gets them
 * newest first; visual mode oldest first, as its stage runs in time order from top to bottom. By
 * sinceid / beforeid.
 * Also the cheer actions (stubs/data/actions.json: start and end in seconds after the server's
 * start; the running one is in the tweets answer as action, and for a while after its end the
 * summed results as actionResult), postActionResult, and getScore with the scoreboard pages
 * (stubs/data/scores.json, pages under stubs/data/static/score/).
 */
package jp.garnedex.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.garnedex.stub.StubServer.Response;

public class CheerApi {

	/** Seconds the app waits before asking again. */
	public static final int INTERVAL = 10;
	private static final int PAGE = 20;
	/** Milliseconds an action's result is announced after its end. */
	private static final long RESULT_MILLIS = 60 * 1000;

	private final StubServer server;
	private final long started = System.currentTimeMillis();
	/** Seconds the app waits before asking again; tests may shorten it. */
	public int interval = INTERVAL;
	/** Start and end (epoch millis) of each action by id, from actions.json unless moved. */
	private final Map<Integer, long[]> schedule = new ConcurrentHashMap<Integer, long[]>();
	/** Posted results by action id: uid to {gender, count}. */
	public final Map<Integer, Map<Long, Object[]>> results = new ConcurrentHashMap<Integer, Map<Long, Object[]>>();

	CheerApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api2/getTweetsForVisualMode", r -> Response.json(tweets(r.obj(), true)));
		server.route("/api2/getTweetsForTextMode", r -> Response.json(tweets(r.obj(), false)));
		server.route("/api2/getCommentaries", r -> Response.json(commentaries(r.obj())));
		server.route("/api2/postActionResult", r -> Response.json(postActionResult(r.obj())));
		server.route("/api2/getScore", r -> Response.json(score(r.obj())));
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

	private static Date createdAt(Map<String, Object> m) throws Exception {
		return TwitterApi.dateFormat().parse((String) m.get("created_at"));
	}

	/** The tweets answer: ids above sinceid or below beforeid with commentary, by created_at. */
	public Map<String, Object> tweets(Map<String, Object> req, boolean oldestFirst) throws Exception {
		int eventId = ((Number) req.get("eventid")).intValue();
		long since = longOr(req.get("sinceid"), -1);
		long before = longOr(req.get("beforeid"), Long.MAX_VALUE);
		List<String> tags = hashtags(eventId);
		List<Object[]> found = new ArrayList<Object[]>(); // {created_at, entry}, newest first
		List<Map<String, Object>> statuses = server.twitter.statuses;
		for (int i = statuses.size() - 1; i >= 0 && found.size() < PAGE; i--) {
			Map<String, Object> s = statuses.get(i);
			long id = ((Number) s.get("id")).longValue();
			if (id > since && id < before && tagged(s, tags)) {
				Map<String, Object> owner = server.api2.users.get(((Number) ((Map<?, ?>) s.get("user")).get("id")).longValue());
				found.add(new Object[] {createdAt(s), Json.map("commentary", false, "json", Json.write(s),
						"avatar", owner == null ? null : owner.get("avatar"),
						"location", owner == null ? null : owner.get("location"))});
			}
		}
		if (before == Long.MAX_VALUE) {
			for (Map<String, Object> c : commentaryOf(eventId)) {
				if (((Number) c.get("id")).longValue() > since) {
					found.add(new Object[] {createdAt(c), Json.map("commentary", true, "json", Json.write(c))});
				}
			}
		}
		// A stable sort: statuses of the same second keep their newest-first order.
		found.sort((x, y) -> ((Date) y[0]).compareTo((Date) x[0]));
		if (oldestFirst) {
			Collections.reverse(found);
		}
		List<Object> out = new ArrayList<Object>();
		for (Object[] f : found) {
			out.add(f[1]);
		}
		Map<String, Object> res = Json.map("ret", 0, "entcount", out.size(), "interval", interval, "tweets", out);
		long now = System.currentTimeMillis();
		for (Map<String, Object> a : actions()) {
			long[] when = when(a);
			if (when[0] <= now && now < when[1]) {
				res.put("action", Json.map("id", a.get("id"), "type", a.get("type"), "message", a.get("message"), "time", a.get("time")));
			} else if (when[1] <= now && now < when[1] + RESULT_MILLIS) {
				res.put("actionResult", result(a));
			}
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> actions() throws Exception {
		return (List<Map<String, Object>>) Json.parse(server.dataText("actions.json"));
	}

	private static int id(Map<String, Object> m) {
		return ((Number) m.get("id")).intValue();
	}

	private long[] when(Map<String, Object> a) {
		return schedule.computeIfAbsent(id(a), k -> new long[] {
				started + ((Number) a.get("start")).longValue() * 1000, started + ((Number) a.get("end")).longValue() * 1000});
	}

	/** Starts the action now, for as long as its data gives it. */
	public void startAction(int id) throws Exception {
		for (Map<String, Object> a : actions()) {
			if (id(a) == id) {
				long length = (((Number) a.get("end")).longValue() - ((Number) a.get("start")).longValue()) * 1000;
				long now = System.currentTimeMillis();
				schedule.put(id, new long[] {now, now + length});
			}
		}
	}

	/** Ends the running action now, so that its result is announced. */
	public void endAction(int id) {
		long[] when = schedule.get(id);
		if (when != null) {
			when[1] = System.currentTimeMillis();
		}
	}

	/** The summed counts; for shakegender the side with more, else whether the target was reached. */
	private Map<String, Object> result(Map<String, Object> a) {
		long total = 0;
		long men = 0;
		long women = 0;
		for (Object[] r : results.getOrDefault(id(a), Map.of()).values()) {
			long count = ((Number) r[1]).longValue();
			total += count;
			if ("M".equalsIgnoreCase(String.valueOf(r[0]))) {
				men += count;
			} else {
				women += count;
			}
		}
		Object target = a.get("target");
		return Json.map("id", a.get("id"), "type", a.get("type"), "count", total,
				"attainment", target != null && total >= ((Number) target).longValue(),
				"win", "shakegender".equals(a.get("type")) ? (men > women ? "M" : "F") : null);
	}

	/** Keeps a user's count for the action (a later post replaces it). */
	private Map<String, Object> postActionResult(Map<String, Object> req) {
		results.computeIfAbsent(((Number) req.get("actionid")).intValue(), k -> new ConcurrentHashMap<Long, Object[]>())
				.put(((Number) req.get("uid")).longValue(), new Object[] {req.get("gender"), req.get("result")});
		return Json.map("ret", 0);
	}

	/**
	 * The event's scoreboard from scores.json (for event 0 the first one listed), with the URL of
	 * its page; ret 1 when the event has none.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> score(Map<String, Object> req) throws Exception {
		int eventId = ((Number) req.get("eventid")).intValue();
		for (Object o : (List<Object>) Json.parse(server.dataText("scores.json"))) {
			Map<String, Object> s = (Map<String, Object>) o;
			if (eventId == 0 || ((Number) s.get("eventid")).intValue() == eventId) {
				return Json.map("ret", 0, "eventid", s.get("eventid"), "refresh", s.get("refresh"),
						"url", server.base + "/static/score/" + s.get("eventid") + ".html");
			}
		}
		return Json.map("ret", 1);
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
