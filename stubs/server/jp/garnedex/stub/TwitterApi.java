/*
 * Part of the stand-in server (stubs/): Twitter's REST API v1.1 and OAuth 1.0a, as twitter4j
 * 3.0.6 calls them once its own settings point it here. Twitter is a sign-in service that is not
 * rebuilt: its OAuth part accepts the app's consumer key and signs in any user it is told.
 * Users, statuses and the rest are kept in memory and answered in the JSON twitter4j parses.
 */
package jp.garnedex.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class TwitterApi {

	private static final Pattern HASHTAG = Pattern.compile("#([^\\s#]+)");
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private final StubServer server;
	private final AtomicLong ids = new AtomicLong(1000);

	/** Users by id, as twitter4j's user JSON. */
	public final Map<Long, Map<String, Object>> users = new ConcurrentHashMap<Long, Map<String, Object>>();
	/** Statuses, oldest first, as twitter4j's status JSON. */
	public final List<Map<String, Object>> statuses = new CopyOnWriteArrayList<Map<String, Object>>();

	TwitterApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/1.1/statuses/update.json", r -> Response.json(post(caller(r), r.param("text"))));
	}

	/** The user a request is signed for: access tokens are "uid-secret". */
	public long caller(Request r) {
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

	/** Posts a status for the user, with its hashtags as entities; returns it. */
	public Map<String, Object> post(long userId, String text) {
		long id = ids.incrementAndGet();
		List<Object> tags = new ArrayList<Object>();
		Matcher m = HASHTAG.matcher(text);
		while (m.find()) {
			tags.add(Json.map("text", m.group(1), "indices", List.of(m.start(), m.end())));
		}
		Map<String, Object> status = Json.map("id", id, "id_str", String.valueOf(id), "text", text,
				"created_at", date(new Date()), "source", "web", "truncated", false,
				"in_reply_to_status_id", null, "in_reply_to_user_id", null, "in_reply_to_screen_name", null,
				"favorited", false, "retweeted", false, "retweet_count", 0,
				"user", users.get(userId),
				"entities", Json.map("hashtags", tags, "urls", new ArrayList<Object>(), "user_mentions", new ArrayList<Object>()));
		statuses.add(status);
		return status;
	}

	/** Twitter's date format. */
	public static String date(Date d) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(d);
	}
}
