/*
 * Part of the stand-in server (stubs/): Twitter's OAuth 1.0a sign-in (request_token, authorize,
 * access_token) and account/verify_credentials, as twitter4j 3.0.6 calls them once its own
 * settings point it here. Twitter's sign-in is a service that is not rebuilt: the authorize page
 * is a plain form that signs in the screen name typed into it (a stable uid is derived from the
 * name), and only the app's consumer key is accepted. Access tokens are "uid-secret", as
 * TwitterApi.caller reads them.
 */
package jp.garnedex.stub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class TwitterOAuth {

	/** The consumer key registered for the app (its string twitter_consumer_key). */
	public static final String APP_CONSUMER_KEY = "garnedex-standin-consumer-key";

	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** A request token on its way to an access token. */
	private static class Pending {
		String callback;
		String verifier;
		long uid;
	}

	private final StubServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Pending> requestTokens = new ConcurrentHashMap<String, Pending>();

	TwitterOAuth(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/oauth/request_token", this::requestToken);
		server.route("/oauth/authorize", this::authorize);
		server.route("/oauth/access_token", this::accessToken);
		server.route("/1.1/account/verify_credentials.json", this::verifyCredentials);
	}

	/** The oauth_* values of the Authorization header, with the request's own params. */
	private static Map<String, String> oauthParams(Request r) {
		Map<String, String> p = new HashMap<String, String>(r.params);
		Matcher m = HEADER_PARAM.matcher(r.headers.getOrDefault("Authorization", ""));
		while (m.find()) {
			p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		return p;
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Response unauthorized(String message) {
		return Response.text(401, "application/json", Json.write(Json.map("errors", List.of(Json.map("message", message, "code", 32)))));
	}

	private Response requestToken(Request r) {
		Map<String, String> p = oauthParams(r);
		if (!APP_CONSUMER_KEY.equals(p.get("oauth_consumer_key"))) {
			return unauthorized("Could not authenticate you");
		}
		Pending pending = new Pending();
		pending.callback = p.get("oauth_callback");
		String token = token();
		requestTokens.put(token, pending);
		return Response.text(200, "text/html", "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
	}

	/** GET shows the sign-in form; POST signs in the screen name and moves on to the callback. */
	private Response authorize(Request r) {
		String token = r.param("oauth_token");
		Pending pending = token == null ? null : requestTokens.get(token);
		if (pending == null) {
			return Response.text(401, "text/html", "<html><body><p>This request token is not valid.</p></body></html>");
		}
		String name = r.param("screen_name");
		if (!"POST".equals(r.method) || name == null || name.trim().isEmpty()) {
			return Response.text(200, "text/html", "<html><body><h1>Sign in</h1>"
					+ "<form method=\"post\" action=\"/oauth/authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
					+ "<p>Screen name <input type=\"text\" name=\"screen_name\"></p>"
					+ "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>");
		}
		pending.uid = uidOf(name.trim());
		pending.verifier = token();
		String next = pending.callback + "?oauth_token=" + token + "&oauth_verifier=" + pending.verifier;
		return Response.text(200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + next + "\"></head>"
				+ "<body><a href=\"" + next + "\">Back to the app</a></body></html>");
	}

	/** The user with this screen name, made on first sign-in with an id derived from the name. */
	private long uidOf(String screenName) {
		for (Map<String, Object> u : server.twitter.users.values()) {
			if (screenName.equals(u.get("screen_name"))) {
				return ((Number) u.get("id")).longValue();
			}
		}
		long uid = (screenName.hashCode() & 0x7fffffffL) + 1;
		server.twitter.user(uid, screenName);
		return uid;
	}

	private Response accessToken(Request r) {
		Map<String, String> p = oauthParams(r);
		Pending pending = requestTokens.get(String.valueOf(p.get("oauth_token")));
		if (!APP_CONSUMER_KEY.equals(p.get("oauth_consumer_key")) || pending == null
				|| pending.verifier == null || !pending.verifier.equals(p.get("oauth_verifier"))) {
			return unauthorized("Invalid / expired Token");
		}
		requestTokens.remove(p.get("oauth_token"));
		String screenName = (String) server.twitter.users.get(pending.uid).get("screen_name");
		return Response.text(200, "text/html", "oauth_token=" + pending.uid + "-" + token() + "&oauth_token_secret=" + token()
				+ "&user_id=" + pending.uid + "&screen_name=" + URLEncoder.encode(screenName, StandardCharsets.UTF_8));
	}

	private Response verifyCredentials(Request r) {
		Map<String, Object> user = server.twitter.users.get(server.twitter.caller(r));
		return user == null ? unauthorized("Invalid or expired token") : Response.json(user);
	}
}
