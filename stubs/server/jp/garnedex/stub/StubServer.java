/*
 * The stand-in server (stubs/): one small HTTP server on this machine, JDK only, that takes the
 * place of the app's config host, its API servers, its static files and Twitter's REST API.
 * Its port is a setting (system property stub.port, 0 for a free one); every URL it hands out
 * points back at itself. Started by the README's start command, and in-process by the tests.
 */
package jp.garnedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

	/** Answers one request. */
	public interface Handler {
		Response handle(Request req) throws Exception;
	}

	public static class Request {
		public String method;
		public String path;
		public Map<String, String> params = new LinkedHashMap<String, String>();
		public Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body;

		public String param(String name) {
			return params.get(name);
		}

		/** The api2 request object, sent as the form field obj. */
		public Map<String, Object> obj() {
			return Json.obj(params.get("obj"));
		}
	}

	public static class Response {
		public int status = 200;
		public String type;
		public byte[] body;

		public static Response of(int status, String type, byte[] body) {
			Response r = new Response();
			r.status = status;
			r.type = type;
			r.body = body;
			return r;
		}

		public static Response json(Object value) {
			return of(200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		public static Response text(int status, String type, String text) {
			return of(status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static final File DATA = new File("stubs/data");

	private final HttpServer http;
	private final Map<String, Handler> routes = new TreeMap<String, Handler>();
	/** Paths whose next request a test makes fail: it is answered 500 and the path removed. */
	public final Set<String> failNext = ConcurrentHashMap.newKeySet();
	public final String base;
	public final Api2 api2 = new Api2(this);
	public final TwitterApi twitter = new TwitterApi(this);
	public final CheerApi cheer = new CheerApi(this);
	public final PlayersApi players = new PlayersApi(this);
	public final TwitterOAuth twitterOAuth = new TwitterOAuth(this);
	public final ChallengeApi challenge = new ChallengeApi(this);
	public final ScheduleApi schedule = new ScheduleApi(this);
	public final ComposeApi compose = new ComposeApi(this);
	public final NoteApi note = new NoteApi(this);
	public final MypageApi mypage = new MypageApi(this);

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::serve);
		route("/static/android/data/json/config.v2.json", r -> Response.json(Json.parse(dataText("config.json"))));
		route("/static/", this::staticFile);
		api2.register();
		twitter.register();
		cheer.register();
		players.register();
		twitterOAuth.register();
		challenge.register();
		schedule.register();
		compose.register();
		note.register();
		mypage.register();
	}

	/** Starts a server on the given port (0 for a free one). */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	/** The config URL, for the app's garnedex.configUrl setting. */
	public String configUrl() {
		return base + "/static/android/data/json/config.v2.json";
	}

	/** Points the app's settings (config URL, twitter4j's hosts) at this server. */
	public void pointAppHere() {
		System.setProperty("garnedex.configUrl", configUrl());
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
	}

	public void route(String path, Handler h) {
		routes.put(path, h);
	}

	/** The files of stubs/data/static/; text files with {base} replaced by this server's URL. */
	private Response staticFile(Request r) throws IOException {
		String name = r.path.substring(1);
		if (!new File(DATA, name).isFile()) {
			return Response.text(404, "text/plain", "not found: " + r.path);
		}
		if (name.endsWith(".png")) {
			return Response.of(200, "image/png", Files.readAllBytes(new File(DATA, name).toPath()));
		}
		return Response.text(200, name.endsWith(".json") ? "application/json" : "text/html", dataText(name));
	}

	/** A data file of stubs/data, with {base} replaced by this server's URL. */
	public String dataText(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8).replace("{base}", base);
	}

	private void serve(HttpExchange ex) throws IOException {
		Response res;
		try {
			Request req = read(ex);
			Handler h = failNext.remove(req.path) ? r -> Response.text(500, "text/plain", "failed: " + r.path) : routes.get(req.path);
			if (h == null) {
				for (Map.Entry<String, Handler> e : routes.entrySet()) {
					if (e.getKey().endsWith("/") && req.path.startsWith(e.getKey())) {
						h = e.getValue();
					}
				}
			}
			res = h == null ? Response.text(404, "text/plain", "not found: " + req.path) : h.handle(req);
		} catch (Exception e) {
			e.printStackTrace();
			res = Response.text(500, "text/plain", String.valueOf(e));
		}
		if (res.type != null) {
			ex.getResponseHeaders().set("Content-Type", res.type);
		}
		ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(res.body);
		}
	}

	private static Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath();
		ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k, v.get(0)));
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			r.body = buf.toByteArray();
		}
		String type = r.headers.getOrDefault("Content-Type", "");
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(r.body, StandardCharsets.ISO_8859_1), r.params);
		} else if (type.startsWith("multipart/form-data")) {
			parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
		}
		return r;
	}

	private static void parseForm(String q, Map<String, String> into) {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart body: text parts go to params, parts with a filename to files. */
	private static void parseMultipart(Request r, String boundary) {
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) {
				continue;
			}
			String head = part.substring(0, end);
			String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) {
				r.files.put(name.group(1), bytes);
			} else {
				r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}
}
