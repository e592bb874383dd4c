/*
 * Part of the stand-in server (stubs/): Twitter's REST API v1.1 and OAuth 1.0a, as twitter4j
 * 3.0.6 calls them once its own settings point it here. Twitter is a sign-in service that is not
 * rebuilt: its OAuth part accepts the app's consumer key and signs in any user it is told.
 * Users, statuses, direct messages, follows and favourites are kept in memory and answered in
 * the JSON twitter4j parses.
 */
package jp.garnedex.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class TwitterApi {

	private static final Pattern HASHTAG = Pattern.compile("#([^\\s#]+)");
	private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
	private static final Pattern URL = Pattern.compile("https?://[^\\s]+");
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Pattern ID = Pattern.compile("/(\\d+)\\.json$");

	private final StubServer server;
	private final AtomicLong ids = new AtomicLong(1000);

	/** Users by id, as twitter4j's user JSON; their counts are worked out when answered. */
	public final Map<Long, Map<String, Object>> users = new ConcurrentHashMap<Long, Map<String, Object>>();
	/** Statuses, oldest first, as twitter4j's status JSON (favorited/retweeted are set per reader). */
	public final List<Map<String, Object>> statuses = new CopyOnWriteArrayList<Map<String, Object>>();
	/** Direct messages, oldest first. */
	public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<Map<String, Object>>();
	/** Follows: user id to the ids of the users they follow. */
	public final Map<Long, Set<Long>> follows = new ConcurrentHashMap<Long, Set<Long>>();
	/** Favourites: user id to the ids of the statuses they favourited. */
	public final Map<Long, Set<Long>> favourites = new ConcurrentHashMap<Long, Set<Long>>();
	/** Uploaded media by id. */
	private final Map<Long, byte[]> media = new ConcurrentHashMap<Long, byte[]>();

	TwitterApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/1.1/statuses/home_timeline.json", r -> {
			long me = caller(r);
			return Response.json(page(r, me, s -> author(s) == me || following(me).contains(author(s))));
		});
		server.route("/1.1/statuses/mentions_timeline.json", r -> {
			long me = caller(r);
			return Response.json(page(r, me, s -> mentions(s, me)));
		});
		server.route("/1.1/statuses/user_timeline.json", r -> {
			// Only user_id is read. Twitter also takes screen_name, or falls back to the signed-in
			// user. Without user_id this throws, and the request is answered 500.
			long user = Long.parseLong(r.param("user_id"));
			return Response.json(page(r, caller(r), s -> author(s) == user));
		});
		server.route("/1.1/statuses/update.json", r -> update(r, null));
		server.route("/1.1/statuses/update_with_media.json", r -> update(r, r.files.get("media[]")));
		server.route("/1.1/statuses/show/", r -> {
			Map<String, Object> s = find(statuses, pathId(r));
			return s == null ? error(404, 144, "No status found with that ID.") : Response.json(view(s, caller(r)));
		});
		server.route("/1.1/statuses/retweet/", this::retweet);
		server.route("/1.1/statuses/destroy/", this::destroy);
		server.route("/1.1/favorites/create.json", r -> favourite(r, true));
		server.route("/1.1/favorites/destroy.json", r -> favourite(r, false));
		server.route("/1.1/direct_messages.json", this::directMessages);
		server.route("/1.1/direct_messages/new.json", this::sendMessage);
		server.route("/1.1/direct_messages/destroy.json", this::destroyMessage);
		server.route("/1.1/friendships/show.json", this::relationship);
		server.route("/1.1/friendships/create.json", r -> follow(r, true));
		server.route("/1.1/friendships/destroy.json", r -> follow(r, false));
		// The caller's own follows are returned whatever user_id or screen_name is sent, all in
		// one page with both cursors 0. Twitter answers for the user named and pages the ids by
		// cursor.
		server.route("/1.1/friends/ids.json", r -> Response.json(Json.map("ids", new ArrayList<Long>(following(caller(r))),
				"previous_cursor", 0, "next_cursor", 0)));
		server.route("/1.1/users/lookup.json", this::lookup);
		server.route("/media/", r -> {
			byte[] b = media.get(Long.parseLong(r.path.substring(r.path.lastIndexOf('/') + 1)));
			return b == null ? Response.text(404, "text/plain", "no media") : Response.of(200, "image/png", b);
		});
	}

	/** The user a request is signed for: access tokens are "uid-secret". */
	public long caller(Request r) {
		// The token is only read, never verified. Twitter checks the OAuth signature and refuses a
		// bad one. Here any Authorization header naming a token signs that user in, and a missing
		// token throws, which the server answers with 500 instead of Twitter's authentication
		// error.
		Matcher m = TOKEN.matcher(r.headers.getOrDefault("Authorization", ""));
		if (!m.find()) {
			throw new IllegalArgumentException("not signed in");
		}
		return Long.parseLong(m.group(1).substring(0, m.group(1).indexOf('-')));
	}

	/** The user with this id and screen name, made on first use. */
	public Map<String, Object> user(long id, String screenName) {
		return users.computeIfAbsent(id, k -> Json.map("id", id, "id_str", String.valueOf(id),
				"name", screenName, "screen_name", screenName, "location", "", "description", "",
				"profile_image_url", server.base + "/static/profile.png",
				"profile_image_url_https", server.base + "/static/profile.png",
				"url", null, "protected", false, "followers_count", 0, "friends_count", 0,
				"statuses_count", 0, "favourites_count", 0, "created_at", date(new Date()),
				"lang", "ja", "verified", false));
	}

	/** The ids of the users this user follows. */
	public Set<Long> following(long userId) {
		return follows.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
	}

	/** Posts a status for the user, with its hashtags, mentions and links as entities; returns it. */
	public Map<String, Object> post(long userId, String text) {
		return post(userId, text, null, null);
	}

	private Map<String, Object> post(long userId, String text, Map<String, Object> replyTo, byte[] image) {
		long id = ids.incrementAndGet();
		List<Object> tags = new ArrayList<Object>();
		Matcher m = HASHTAG.matcher(text);
		while (m.find()) {
			tags.add(Json.map("text", m.group(1), "indices", List.of(m.start(), m.end())));
		}
		List<Object> mentions = new ArrayList<Object>();
		m = MENTION.matcher(text);
		while (m.find()) {
			Map<String, Object> u = byScreenName(m.group(1));
			if (u != null) {
				mentions.add(Json.map("id", u.get("id"), "screen_name", u.get("screen_name"), "name", u.get("name"),
						"indices", List.of(m.start(), m.end())));
			}
		}
		List<Object> urls = new ArrayList<Object>();
		m = URL.matcher(text);
		while (m.find()) {
			// The link goes into url, expanded_url and display_url as written, unlike Twitter,
			// which wraps each link in a t.co address.
			urls.add(Json.map("url", m.group(), "expanded_url", m.group(), "display_url", m.group(),
					"indices", List.of(m.start(), m.end())));
		}
		List<Object> medias = new ArrayList<Object>();
		if (image != null) {
			media.put(id, image);
			String url = server.base + "/media/" + id;
			// Every size is fixed at 100 by 100 whatever image was sent, where Twitter gives each
			// size's real width and height.
			Map<String, Object> size = Json.map("w", 100, "h", 100, "resize", "fit");
			medias.add(Json.map("id", id, "url", url, "expanded_url", url, "display_url", url, "media_url", url,
					"media_url_https", url, "type", "photo", "indices", List.of(text.length() + 1, text.length() + 1 + url.length()),
					"sizes", Json.map("large", size, "medium", size, "small", size, "thumb", size)));
			text = text + " " + url;
		}
		Map<String, Object> status = Json.map("id", id, "id_str", String.valueOf(id), "text", text,
				"created_at", date(new Date()), "source", "web", "truncated", false,
				"in_reply_to_status_id", replyTo == null ? null : replyTo.get("id"),
				"in_reply_to_user_id", replyTo == null ? null : ((Map<?, ?>) replyTo.get("user")).get("id"),
				"in_reply_to_screen_name", replyTo == null ? null : ((Map<?, ?>) replyTo.get("user")).get("screen_name"),
				"favorited", false, "retweeted", false, "retweet_count", 0,
				"user", users.get(userId),
				"entities", Json.map("hashtags", tags, "urls", urls, "user_mentions", mentions, "media", medias));
		statuses.add(status);
		return status;
	}

	/** Twitter's date format. */
	static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
	}

	public static String date(Date d) {
		return dateFormat().format(d);
	}

	private Map<String, Object> byScreenName(String name) {
		for (Map<String, Object> u : users.values()) {
			if (name.equalsIgnoreCase((String) u.get("screen_name"))) {
				return u;
			}
		}
		return null;
	}

	private static long id(Map<String, Object> o) {
		return ((Number) o.get("id")).longValue();
	}

	private static long author(Map<String, Object> s) {
		return ((Number) ((Map<?, ?>) s.get("user")).get("id")).longValue();
	}

	private static boolean mentions(Map<String, Object> s, long userId) {
		for (Object e : (List<?>) ((Map<?, ?>) s.get("entities")).get("user_mentions")) {
			if (((Number) ((Map<?, ?>) e).get("id")).longValue() == userId) {
				return true;
			}
		}
		return false;
	}

	/** A user as answered: the stored user with its counts worked out from what is kept. */
	private Map<String, Object> userView(Object id) {
		long uid = ((Number) id).longValue();
		Map<String, Object> u = Json.map();
		u.putAll(users.get(uid));
		int followers = 0;
		for (Set<Long> f : follows.values()) {
			followers += f.contains(uid) ? 1 : 0;
		}
		int count = 0;
		for (Map<String, Object> s : statuses) {
			count += author(s) == uid ? 1 : 0;
		}
		u.put("friends_count", following(uid).size());
		u.put("followers_count", followers);
		u.put("statuses_count", count);
		u.put("favourites_count", favourites.getOrDefault(uid, Set.of()).size());
		return u;
	}

	/** A direct message as answered, with its users' counts. */
	private Map<String, Object> messageView(Map<String, Object> dm) {
		Map<String, Object> v = Json.map();
		v.putAll(dm);
		v.put("sender", userView(dm.get("sender_id")));
		v.put("recipient", userView(dm.get("recipient_id")));
		return v;
	}

	private static long longParam(Request r, String name, long other) {
		String v = r.param(name);
		return v == null ? other : Long.parseLong(v);
	}

	/** Twitter's error answer. */
	private static Response error(int status, int code, String message) {
		Response res = Response.json(Json.map("errors", List.of(Json.map("message", message, "code", code))));
		res.status = status;
		return res;
	}

	private Map<String, Object> find(List<Map<String, Object>> list, long id) {
		for (Map<String, Object> o : list) {
			if (id(o) == id) {
				return o;
			}
		}
		return null;
	}

	/** The id in a path such as statuses/destroy/123.json. */
	private static long pathId(Request r) {
		Matcher m = ID.matcher(r.path);
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}

	/** The reader's retweet of a status, or null. */
	private Map<String, Object> retweetOf(long statusId, long reader) {
		for (Map<String, Object> s : statuses) {
			Map<?, ?> rt = (Map<?, ?>) s.get("retweeted_status");
			if (rt != null && ((Number) rt.get("id")).longValue() == statusId && author(s) == reader) {
				return s;
			}
		}
		return null;
	}

	/** A status as this reader sees it: favorited, retweeted and the reader's retweet. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> view(Map<String, Object> s, long reader) {
		Map<String, Object> v = Json.map();
		v.putAll(s);
		long id = id(s);
		int favs = 0;
		for (Set<Long> f : favourites.values()) {
			favs += f.contains(id) ? 1 : 0;
		}
		int retweets = 0;
		for (Map<String, Object> o : statuses) {
			Map<?, ?> rt = (Map<?, ?>) o.get("retweeted_status");
			retweets += rt != null && ((Number) rt.get("id")).longValue() == id ? 1 : 0;
		}
		Map<String, Object> mine = retweetOf(id, reader);
		v.put("user", userView(author(s)));
		v.put("favorited", favourites.getOrDefault(reader, Set.of()).contains(id));
		v.put("favorite_count", favs);
		v.put("retweet_count", retweets);
		v.put("retweeted", mine != null);
		if (mine != null) {
			v.put("current_user_retweet", Json.map("id", mine.get("id"), "id_str", mine.get("id_str")));
		}
		if (s.get("retweeted_status") != null) {
			v.put("retweeted_status", view(find(statuses, id((Map<String, Object>) s.get("retweeted_status"))), reader));
		}
		return v;
	}

	/** Newest first, ids above since_id and up to max_id, at most count (20 unless given). */
	private List<Object> page(Request r, long reader, Predicate<Map<String, Object>> which) {
		long since = longParam(r, "since_id", 0);
		long max = longParam(r, "max_id", Long.MAX_VALUE);
		// count has no upper limit here, while Twitter caps these timelines at 200. The same holds
		// for direct messages.
		long count = longParam(r, "count", 20);
		List<Object> out = new ArrayList<Object>();
		for (int i = statuses.size() - 1; i >= 0 && out.size() < count; i--) {
			Map<String, Object> s = statuses.get(i);
			if (id(s) > since && id(s) <= max && which.test(s)) {
				out.add(view(s, reader));
			}
		}
		return out;
	}

	/**
	 * Any text is accepted here. Twitter refuses a status over its length limit or a repeat of the
	 * same user's recent status.
	 */
	private Response update(Request r, byte[] image) {
		long me = caller(r);
		Map<String, Object> replyTo = find(statuses, longParam(r, "in_reply_to_status_id", -1));
		return Response.json(view(post(me, r.param("status"), replyTo, image), me));
	}

	@SuppressWarnings("unchecked")
	private Response retweet(Request r) {
		long me = caller(r);
		Map<String, Object> original = find(statuses, pathId(r));
		if (original == null) {
			return error(404, 34, "Sorry, that page does not exist");
		}
		if (original.get("retweeted_status") != null) {
			original = find(statuses, id((Map<String, Object>) original.get("retweeted_status")));
		}
		if (retweetOf(id(original), me) != null) {
			return error(403, 327, "You have already retweeted this tweet.");
		}
		Map<?, ?> by = (Map<?, ?>) original.get("user");
		Map<String, Object> rt = post(me, "RT @" + by.get("screen_name") + ": " + original.get("text"));
		rt.put("retweeted_status", original);
		return Response.json(view(rt, me));
	}

	private Response destroy(Request r) {
		long me = caller(r);
		Map<String, Object> s = find(statuses, pathId(r));
		if (s == null) {
			return error(404, 144, "No status found with that ID.");
		}
		if (author(s) != me) {
			return error(403, 183, "You may not delete another user's status.");
		}
		Response res = Response.json(view(s, me));
		statuses.remove(s);
		for (Map<String, Object> o : statuses) {
			Map<?, ?> rt = (Map<?, ?>) o.get("retweeted_status");
			if (rt != null && ((Number) rt.get("id")).longValue() == id(s)) {
				statuses.remove(o);
			}
		}
		return res;
	}

	private Response favourite(Request r, boolean on) {
		long me = caller(r);
		Map<String, Object> s = find(statuses, longParam(r, "id", -1));
		if (s == null) {
			return error(404, 144, "No status found with that ID.");
		}
		Set<Long> mine = favourites.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
		if (on ? !mine.add(id(s)) : !mine.remove(id(s))) {
			return error(403, 139, on ? "You have already favorited this status." : "You have not favorited this status.");
		}
		return Response.json(view(s, me));
	}

	/** The messages the caller received, newest first, paged like the timelines. */
	private Response directMessages(Request r) {
		long me = caller(r);
		long since = longParam(r, "since_id", 0);
		long max = longParam(r, "max_id", Long.MAX_VALUE);
		long count = longParam(r, "count", 20);
		List<Object> out = new ArrayList<Object>();
		for (int i = messages.size() - 1; i >= 0 && out.size() < count; i--) {
			Map<String, Object> dm = messages.get(i);
			if (id(dm) > since && id(dm) <= max && ((Number) dm.get("recipient_id")).longValue() == me) {
				out.add(messageView(dm));
			}
		}
		return Response.json(out);
	}

	/** Sends a direct message; the recipient must follow the sender. */
	private Response sendMessage(Request r) {
		long me = caller(r);
		long to = longParam(r, "user_id", -1);
		if (!users.containsKey(to)) {
			return error(404, 34, "Sorry, that page does not exist");
		}
		if (!following(to).contains(me)) {
			return error(403, 150, "You cannot send messages to users who are not following you.");
		}
		return Response.json(messageView(message(me, to, r.param("text"))));
	}

	/** Stores a direct message from one user to another; returns it. */
	public Map<String, Object> message(long from, long to, String text) {
		Map<String, Object> sender = users.get(from);
		Map<String, Object> recipient = users.get(to);
		long id = ids.incrementAndGet();
		Map<String, Object> dm = Json.map("id", id, "id_str", String.valueOf(id), "text", text,
				"created_at", date(new Date()), "sender_id", from, "sender_screen_name", sender.get("screen_name"),
				"recipient_id", to, "recipient_screen_name", recipient.get("screen_name"),
				"sender", sender, "recipient", recipient,
				"entities", Json.map("hashtags", List.of(), "urls", List.of(), "user_mentions", List.of()));
		messages.add(dm);
		return dm;
	}

	/** Deletes a direct message the caller sent or received. */
	private Response destroyMessage(Request r) {
		long me = caller(r);
		Map<String, Object> dm = find(messages, longParam(r, "id", -1));
		if (dm == null || (((Number) dm.get("sender_id")).longValue() != me && ((Number) dm.get("recipient_id")).longValue() != me)) {
			return error(404, 34, "Sorry, that page does not exist");
		}
		messages.remove(dm);
		return Response.json(messageView(dm));
	}

	private Map<String, Object> side(long a, long b) {
		boolean following = following(a).contains(b);
		boolean followedBy = following(b).contains(a);
		// blocking and notifications_enabled are always false because blocks and notifications are
		// not kept, while Twitter reports the real settings.
		return Json.map("id", a, "id_str", String.valueOf(a), "screen_name", users.get(a).get("screen_name"),
				"following", following, "followed_by", followedBy, "can_dm", followedBy,
				"blocking", false, "notifications_enabled", false, "want_retweets", following);
	}

	private Response relationship(Request r) {
		long source = longParam(r, "source_id", -1);
		long target = longParam(r, "target_id", -1);
		if (!users.containsKey(source) || !users.containsKey(target)) {
			return error(404, 34, "Sorry, that page does not exist");
		}
		return Response.json(Json.map("relationship", Json.map("source", side(source, target), "target", side(target, source))));
	}

	private Response follow(Request r, boolean on) {
		long me = caller(r);
		long target = longParam(r, "user_id", -1);
		if (!users.containsKey(target)) {
			return error(404, 34, "Sorry, that page does not exist");
		}
		if (on) {
			// A user may follow themselves here, which Twitter refuses.
			following(me).add(target);
		} else {
			following(me).remove(target);
		}
		return Response.json(userView(target));
	}

	/** The users with the given ids (comma separated), each with its latest status. */
	private Response lookup(Request r) {
		List<Object> out = new ArrayList<Object>();
		// Only user_id is read, though Twitter also takes screen_name. Without it this throws and
		// the server answers 500, and ids of unknown users are skipped.
		for (String id : r.param("user_id").split(",")) {
			long uid = Long.parseLong(id.trim());
			if (!users.containsKey(uid)) {
				continue;
			}
			Map<String, Object> u = userView(uid);
			for (int i = statuses.size() - 1; i >= 0; i--) {
				Map<String, Object> s = statuses.get(i);
				if (author(s) == uid) {
					Map<String, Object> latest = Json.map();
					latest.putAll(s);
					latest.remove("user");
					u.put("status", latest);
					break;
				}
			}
			out.add(u);
		}
		return Response.json(out);
	}
}
