/*
 * Part of the stand-in server (stubs/): the note's server, API1 (apiHost + api.*). It hands out
 * the page layout (stubs/data/note_page.json), checks texts against a word list
 * (stubs/data/ngwords.txt), lists Facebook albums and photos (stubs/data/note_albums.json, images
 * under stubs/data/static/note/), and keeps the posted pages and their shares in memory.
 * The SNS sign-in behind api.oauth is a sign-in service that is not rebuilt: a plain page that
 * signs in any name it is told and hands the app its result in a JS alert
 * ("success=true&sid=...&sns=..."), the way the note's AuthActivity reads it.
 */
package jp.garnedex.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class NoteApi {

	/** Photos per albumPhotos page. */
	private static final int PAGE = 3;

	private final StubServer server;

	/** Signed-in SNS users by sid: username, sns, profile_image. */
	public final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();
	/** Posted pages, oldest first: share_id, format, position, nickname or sid, message, png. */
	public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<Map<String, Object>>();
	/** Shares, oldest first: share_id, sns, text, scope. */
	public final List<Map<String, Object>> shares = new CopyOnWriteArrayList<Map<String, Object>>();

	NoteApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api/oauth", this::oauth);
		server.route("/api/oauth/", this::oauthCallback);
		server.route("/api/userInfo", this::userInfo);
		server.route("/api/postArea", this::postArea);
		server.route("/api/ngwordCheck", this::ngwordCheck);
		server.route("/api/albums", this::albums);
		server.route("/api/albumPhotos", this::albumPhotos);
		server.route("/api/registerMessage", this::registerMessage);
		server.route("/api/shareMessage", this::shareMessage);
	}

	private static Response fail(String message) {
		return Response.json(Json.map("success", false, "error_message", message));
	}

	private static Response html(String body) {
		return Response.text(200, "text/html", "<html><head><meta charset=\"UTF-8\"></head><body>" + body + "</body></html>");
	}

	/** The SNS sign-in page: a form asking for the name to sign in with. */
	private Response oauth(Request r) {
		String sns = "fb".equals(r.param("sns")) ? "fb" : "tw";
		return html("<h3>" + ("fb".equals(sns) ? "Facebook" : "Twitter") + "にログイン</h3>"
				+ "<form method=\"post\" action=\"" + server.base + "/api/oauth/" + sns + "_callback\">"
				+ "<input name=\"name\"><input type=\"submit\" value=\"ログイン\"></form>");
	}

	/** The result page: signs in the name given and alerts the result string. */
	private Response oauthCallback(Request r) {
		String sns = r.path.contains("fb_callback") ? "fb" : "tw";
		String name = r.param("name");
		String result = "success=false&sns=" + sns;
		if (name != null && !name.trim().isEmpty()) {
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, Json.map("username", name.trim(), "sns", sns,
					"profile_image", server.base + "/static/note/profile.png"));
			result = "success=true&sid=" + sid + "&sns=" + sns;
		}
		return html("<script>alert(\"" + result + "\");</script>");
	}

	private Response userInfo(Request r) {
		Map<String, Object> user = sessions.get(String.valueOf(r.param("sid")));
		if (user == null) {
			return fail("ログインしてください。");
		}
		Map<String, Object> res = Json.map("success", true);
		res.putAll(user);
		return Response.json(res);
	}

	/** The page the next message goes on: the layout of the data file, at the next free position. */
	private Response postArea(Request r) throws Exception {
		Map<String, Object> res = Json.obj(server.dataText("note_page.json"));
		res.put("success", true);
		res.put("position", String.valueOf(messages.size() + 1));
		res.put("server_time", System.currentTimeMillis());
		return Response.json(res);
	}

	/** The first listed word the text contains, or null. */
	private String ngword(String text) throws Exception {
		String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
		for (String word : server.dataText("ngwords.txt").split("\n")) {
			if (!word.trim().isEmpty() && !word.startsWith("#") && lower.contains(word.trim().toLowerCase(Locale.ROOT))) {
				return word.trim();
			}
		}
		return null;
	}

	private Response ngwordCheck(Request r) throws Exception {
		if (ngword(r.param("text")) != null) {
			Map<String, Object> res = Json.map("success", false, "error_message", "使用できない言葉が含まれています。");
			res.put("ngword_fields", List.of("text"));
			return Response.json(res);
		}
		return Response.json(Json.map("success", true));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> albumList() throws Exception {
		return (List<Map<String, Object>>) Json.parse(server.dataText("note_albums.json"));
	}

	private Response albums(Request r) throws Exception {
		Map<String, Object> user = sessions.get(String.valueOf(r.param("sid")));
		if (user == null || !"fb".equals(user.get("sns"))) {
			return fail("Facebookでログインしてください。");
		}
		List<Object> albums = new ArrayList<Object>();
		for (Map<String, Object> a : albumList()) {
			albums.add(Json.map("album_id", a.get("album_id"), "name", a.get("name"), "count", ((List<?>) a.get("photos")).size()));
		}
		return Response.json(Json.map("success", true, "albums", albums));
	}

	/** One page of an album's photos (page counts from 1). */
	private Response albumPhotos(Request r) throws Exception {
		Map<String, Object> user = sessions.get(String.valueOf(r.param("sid")));
		if (user == null || !"fb".equals(user.get("sns"))) {
			return fail("Facebookでログインしてください。");
		}
		for (Map<String, Object> a : albumList()) {
			if (a.get("album_id").equals(r.param("album_id"))) {
				List<?> files = (List<?>) a.get("photos");
				int from = (Integer.parseInt(r.param("page")) - 1) * PAGE;
				List<Object> photos = new ArrayList<Object>();
				for (int i = from; i < Math.min(from + PAGE, files.size()); i++) {
					String url = server.base + "/static/note/" + files.get(i);
					photos.add(Json.map("photo_id", a.get("album_id") + "-" + (i + 1), "thumbnail_url", url, "picture_url", url));
				}
				return Response.json(Json.map("success", true, "photos", photos, "has_next", from + PAGE < files.size()));
			}
		}
		return fail("アルバムが見つかりません。");
	}

	/** Stores the uploaded page (a PNG) and answers its share_id. */
	private Response registerMessage(Request r) throws Exception {
		byte[] png = r.files.get("message_image");
		if (png == null || png.length < 8 || !new String(png, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG")) {
			return fail("画像がありません。");
		}
		Map<String, Object> user = r.param("sid") == null ? null : sessions.get(r.param("sid"));
		String nickname = user != null ? (String) user.get("username") : r.param("nickname");
		if (nickname == null || nickname.isEmpty()) {
			return fail("ログインしてください。");
		}
		if (ngword(r.param("message")) != null) {
			return fail("使用できない言葉が含まれています。");
		}
		String shareId = "m" + (messages.size() + 1);
		messages.add(Json.map("share_id", shareId, "format", r.param("format"), "position", r.param("position"),
				"nickname", nickname, "sid", r.param("sid"), "message", r.param("message"), "png", png));
		return Response.json(Json.map("success", true, "share_id", shareId));
	}

	/** Shares a posted page on the signed-in user's SNS. */
	private Response shareMessage(Request r) {
		Map<String, Object> user = sessions.get(String.valueOf(r.param("sid")));
		if (user == null) {
			return fail("ログインしてください。");
		}
		for (Map<String, Object> m : messages) {
			if (m.get("share_id").equals(r.param("share_id")) && r.param("sid").equals(m.get("sid"))) {
				shares.add(Json.map("share_id", m.get("share_id"), "sns", user.get("sns"), "text", r.param("text"), "scope", r.param("scope")));
				return Response.json(Json.map("success", true));
			}
		}
		return fail("メッセージが見つかりません。");
	}
}
