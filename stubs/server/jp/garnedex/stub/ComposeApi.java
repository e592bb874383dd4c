/*
 * Part of the stand-in server (stubs/): the API2 call the tweet form uses, getKaomojiList.
 * The kaomoji come from stubs/data/kaomoji.json: entries for eventid -1 go with every event.
 */
package jp.garnedex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.garnedex.stub.StubServer.Response;

public class ComposeApi {

	private final StubServer server;

	ComposeApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api2/getKaomojiList", r -> Response.json(kaomoji(((Number) r.obj().get("eventid")).intValue())));
	}

	/** The event's kaomoji and those for every event; all of them for eventid -1. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> kaomoji(int eventId) throws Exception {
		List<Object> out = new ArrayList<Object>();
		for (Object o : (List<Object>) Json.parse(server.dataText("kaomoji.json"))) {
			Map<String, Object> entry = (Map<String, Object>) o;
			int id = ((Number) entry.get("eventid")).intValue();
			if (eventId == -1 || id == -1 || id == eventId) {
				out.addAll((List<Object>) entry.get("kaomoji"));
			}
		}
		return Json.map("ret", 0, "kaomoji", out);
	}
}
