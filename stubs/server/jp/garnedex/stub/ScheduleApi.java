/*
 * Part of the stand-in server (stubs/): the games server's schedule for API2. The TV programs
 * (stubs/data/tvprograms.json, with the listings' version) and the matches of every event
 * (stubs/data/eventschedules.json) are loaded once and kept in memory; the app downloads them
 * again when the version is newer than the one it stored. The event pages (config eventLink,
 * /static/event/N.html) list the event's matches.
 */
package jp.garnedex.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.garnedex.stub.StubServer.Response;

public class ScheduleApi {

	private final StubServer server;

	/** The TV listings: version, prefecture and stations. */
	private Map<String, Object> listings;
	/** The programs, each with the matchids it shows. */
	public final List<Map<String, Object>> programs = new CopyOnWriteArrayList<Map<String, Object>>();
	/** The matches of all events. */
	public final List<Map<String, Object>> matches = new CopyOnWriteArrayList<Map<String, Object>>();

	ScheduleApi(StubServer server) {
		this.server = server;
	}

	@SuppressWarnings("unchecked")
	void register() throws IOException {
		listings = Json.obj(server.dataText("tvprograms.json"));
		for (Object p : (List<Object>) listings.remove("programs")) {
			programs.add((Map<String, Object>) p);
		}
		for (Object m : (List<Object>) Json.parse(server.dataText("eventschedules.json"))) {
			matches.add((Map<String, Object>) m);
		}
		server.route("/api2/getTVProgramsVersion", r -> Response.json(Json.map("ret", 0, "version", listings.get("version"))));
		server.route("/api2/tvprograms", r -> {
			Map<String, Object> res = Json.map("ret", 0);
			res.putAll(listings);
			res.put("entcount", programs.size());
			res.put("programs", programs);
			return Response.json(res);
		});
		server.route("/api2/eventschedules", r -> Response.json(Json.map("ret", 0, "schedule", schedule())));
		server.route("/static/event/", r -> Response.text(200, "text/html", eventPage(r.path)));
	}

	/** The page of the event /static/event/N.html names: its matches, in the order of the data. */
	private String eventPage(String path) {
		long eventId = Long.parseLong(path.replaceAll("\\D", ""));
		StringBuilder b = new StringBuilder("<html><body><ul>");
		for (Map<String, Object> m : matches) {
			if (((Number) m.get("eventid")).longValue() == eventId) {
				b.append("<li>").append(m.get("start_at")).append(" ").append(m.get("title")).append("</li>");
			}
		}
		return b.append("</ul></body></html>").toString();
	}

	/** The matches, each with the ids of the programs that show it. */
	private List<Object> schedule() {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> m : matches) {
			List<Object> programIds = new ArrayList<Object>();
			for (Map<String, Object> p : programs) {
				if (((List<?>) p.get("matchids")).contains(m.get("matchid"))) {
					programIds.add(p.get("programid"));
				}
			}
			Map<String, Object> match = Json.map("programids", programIds);
			match.putAll(m);
			out.add(match);
		}
		return out;
	}
}
