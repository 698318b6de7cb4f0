package com.solviren.android.maps;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the routing SDK's route request (the SDK can't be had here): asks the route
 * service for a route and reads its answer.
 */
public class RouteManager {
	public static final String PEDESTRIAN = "pedestrian";
	public static final String FASTEST = "fastest";
	public static final String KILOMETERS = "k";

	private final String serviceUrl;

	public RouteManager(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * The route between two points, or null when the service can't be reached or answers no route.
	 */
	public ae route(double fromLat, double fromLon, double toLat, double toLon, String routeType, String unit) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", fromLat + "," + fromLon);
		params.put("to", toLat + "," + toLon);
		params.put("routeType", routeType);
		params.put("unit", unit);
		String answer = HttpUtil.postForString(serviceUrl, params);
		if (answer == null) {
			return null;
		}
		JsonHelper json = new JsonHelper();
		ae result = new ae();
		try {
			JSONObject route = json.getJSONObject("route", new JSONObject(answer));
			if (route == null) {
				return result;
			}
			result.a = new ae.c_2();
			JSONArray shape = json.getJSONArray("shape", route);
			for (int i = 0; i < shape.length(); i++) {
				JSONArray point = json.getJSONArrayAt(i, shape);
				result.a.a.b.add(new k(json.getDoubleAt(0, point), json.getDoubleAt(1, point)));
			}
			JSONArray legs = json.getJSONArray("legs", route);
			for (int i = 0; i < legs.length(); i++) {
				ae.c_2.a_2 leg = new ae.c_2.a_2();
				JSONArray maneuvers = json.getJSONArray("maneuvers", json.getJSONObjectAt(i, legs));
				for (int j = 0; j < maneuvers.length(); j++) {
					JSONObject maneuver = json.getJSONObjectAt(j, maneuvers);
					ae.c_2.a_2.a_3 step = new ae.c_2.a_2.a_3();
					step.d = json.getString("street", maneuver);
					step.l = json.getInt("turnType", maneuver);
					step.o = json.getDouble("time", maneuver);
					step.p = json.getDouble("distance", maneuver);
					leg.b.add(step);
				}
				result.a.f.add(leg);
			}
			result.a.o = json.getDouble("time", route);
			result.a.p = json.getDouble("distance", route);
		} catch (Exception e) {
			return null;
		}
		return result;
	}
}
