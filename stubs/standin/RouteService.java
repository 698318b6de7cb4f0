package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the route service: answers a route from "from" to "to" (lat,lon) that goes along
 * the parallel of the origin and then along the meridian of the destination, with a shape point
 * every 20 m, one maneuver for each stretch named by its heading, the turn between them, times
 * at the speed of the route type (pedestrian 5 km/h, car 30 km/h) and distances in km.
 */
class RouteService {
	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double STEP_KM = 0.02;
	private final StandInServer server;

	RouteService(StandInServer server) {
		this.server = server;
	}

	void register(HttpServer http) {
		http.createContext("/route", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.log(exchange);
				try {
					Map<String, String> form = form(exchange);
					String[] from = form.get("from").split(","), to = form.get("to").split(",");
					JSONObject route = route(Double.parseDouble(from[0]), Double.parseDouble(from[1]), Double.parseDouble(to[0]),
							Double.parseDouble(to[1]), "pedestrian".equals(form.get("routeType")) ? 5 : 30);
					StandInServer.send(exchange, 200, "application/json", new JSONObject().put("route", route).toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					StandInServer.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		InputStream in = exchange.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	static JSONObject route(double fromLat, double fromLon, double toLat, double toLon, double speedKmh) throws JSONException {
		JSONArray shape = new JSONArray();
		JSONArray maneuvers = new JSONArray();
		shape.put(new JSONArray().put(fromLon).put(fromLat));
		double eastKm = Math.toRadians(toLon - fromLon) * Math.cos(Math.toRadians(fromLat)) * EARTH_RADIUS_KM;
		double northKm = Math.toRadians(toLat - fromLat) * EARTH_RADIUS_KM;
		double totalKm = 0, totalSeconds = 0;
		if (eastKm != 0) {
			int steps = Math.max(1, (int) Math.ceil(Math.abs(eastKm) / STEP_KM));
			for (int i = 1; i <= steps; i++)
				shape.put(new JSONArray().put(fromLon + (toLon - fromLon) * i / steps).put(fromLat));
			maneuvers.put(maneuver(eastKm > 0 ? "Hacia el este" : "Hacia el oeste", 0, Math.abs(eastKm), speedKmh));
		}
		if (northKm != 0) {
			int steps = Math.max(1, (int) Math.ceil(Math.abs(northKm) / STEP_KM));
			for (int i = 1; i <= steps; i++)
				shape.put(new JSONArray().put(toLon).put(fromLat + (toLat - fromLat) * i / steps));
			// Heading east then north turns left (counter-clockwise), east then south right
			int turn = eastKm == 0 ? 0 : (eastKm * northKm > 0 ? 6 : 2);
			maneuvers.put(maneuver(northKm > 0 ? "Hacia el norte" : "Hacia el sur", turn, Math.abs(northKm), speedKmh));
		}
		if (maneuvers.length() == 0)
			maneuvers.put(maneuver("Destino", 0, 0, speedKmh));
		for (int i = 0; i < maneuvers.length(); i++) {
			totalKm += maneuvers.getJSONObject(i).getDouble("distance");
			totalSeconds += maneuvers.getJSONObject(i).getDouble("time");
		}
		return new JSONObject().put("shape", shape).put("legs", new JSONArray().put(new JSONObject().put("maneuvers", maneuvers)))
				.put("distance", totalKm).put("time", totalSeconds);
	}

	private static JSONObject maneuver(String street, int turnType, double km, double speedKmh) throws JSONException {
		return new JSONObject().put("street", street).put("turnType", turnType).put("distance", km).put("time", km / speedKmh * 3600);
	}
}
