/*
 * Part of the stand-in server (stubs/): the games server's players and results. The player list
 * (stubs/data/players.json, with its version), the players' messages (static
 * stubs/data/static/players_message.json), results articles (stubs/data/results.json) and medal
 * winners (stubs/data/medal_winners.json). A player's medals and a known winner's name, age,
 * event and face come from joining the two files. Face, message and movie files are served from
 * stubs/data/static/players/.
 */
package jp.garnedex.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.garnedex.stub.StubServer.Request;
import jp.garnedex.stub.StubServer.Response;

public class PlayersApi {

	private final StubServer server;

	PlayersApi(StubServer server) {
		this.server = server;
	}

	void register() {
		server.route("/api2/getPlayerListVersion", r -> Response.json(Json.map("ret", 0, "version", playersFile().get("version"))));
		server.route("/api2/players", r -> Response.json(players()));
		server.route("/api2/getResults", this::results);
		server.route("/api2/getMedalWinners", r -> Response.json(medalWinners()));
		server.route("/static/results/", this::article);
	}

	private Map<String, Object> playersFile() throws Exception {
		return Json.obj(server.dataText("players.json"));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Object v) {
		return (List<Map<String, Object>>) v;
	}

	private static int id(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? 0 : ((Number) v).intValue();
	}

	/** The players by id, each with the medals the winners file gives them. */
	@SuppressWarnings("unchecked")
	private Map<Integer, Map<String, Object>> playersById() throws Exception {
		Map<Integer, Map<String, Object>> byId = new LinkedHashMap<Integer, Map<String, Object>>();
		for (Map<String, Object> p : list(playersFile().get("players"))) {
			p.put("medals", new ArrayList<Object>());
			byId.put(id(p, "playerid"), p);
		}
		for (Map<String, Object> w : list(Json.obj(server.dataText("medal_winners.json")).get("winners"))) {
			Map<String, Object> p = byId.get(id(w, "playerid"));
			if (p != null) {
				((List<Object>) p.get("medals")).add(w.get("medal"));
			}
		}
		return byId;
	}

	private Map<String, Object> players() throws Exception {
		List<Map<String, Object>> players = new ArrayList<Map<String, Object>>(playersById().values());
		return Json.map("ret", 0, "version", playersFile().get("version"), "entcount", players.size(), "players", players);
	}

	/** Medal counts with their winners; a listed player's own data is used for a known playerid. */
	private Map<String, Object> medalWinners() throws Exception {
		Map<String, Object> file = Json.obj(server.dataText("medal_winners.json"));
		Map<Integer, Map<String, Object>> players = playersById();
		Map<String, Object> res = Json.map("ret", 0);
		for (String medal : new String[] {"gold", "silver", "bronze"}) {
			List<Object> winners = new ArrayList<Object>();
			for (Map<String, Object> w : list(file.get("winners"))) {
				if (medal.equals(w.get("medal"))) {
					Map<String, Object> p = players.get(id(w, "playerid"));
					Map<String, Object> from = p != null ? p : w;
					winners.add(Json.map("name", from.get("name"), "age", from.get("age"), "playerid", w.get("playerid"),
							"imgurl", from.get("imgurl"), "event", from.get("event")));
				}
			}
			res.put(medal, Json.map("num", winners.size(), "winners", winners));
		}
		res.put("updated", file.get("updated"));
		return res;
	}

	/** Results articles of the requested event (all for an eventid of 0 or less), each linked to its page. */
	private Response results(Request r) throws Exception {
		int eventId = id(r.obj(), "eventid");
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> a : list(Json.parse(server.dataText("results.json")))) {
			if (eventId <= 0 || id(a, "eventid") == eventId) {
				out.add(Json.map("eventid", a.get("eventid"), "title", a.get("title"),
						"link", server.base + "/static/results/" + a.get("id") + ".html", "created_at", a.get("created_at")));
			}
		}
		return Response.json(Json.map("ret", 0, "results", out));
	}

	/** A results article's page, /static/results/{id}.html, built from its entry. */
	private Response article(Request r) throws Exception {
		String name = r.path.substring("/static/results/".length());
		for (Map<String, Object> a : list(Json.parse(server.dataText("results.json")))) {
			if (name.equals(a.get("id") + ".html")) {
				return Response.text(200, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + a.get("title")
						+ "</title></head><body><h1>" + a.get("title") + "</h1><p>" + a.get("created_at") + "</p></body></html>");
			}
		}
		return Response.text(404, "text/plain", "not found: " + r.path);
	}
}
