/*
 * Turns org.json objects into GeoJSON model objects: parse dispatches on the type member, both
 * kinds share geometry and property copying, and a collection also copies its CRS and parses each
 * features element as a feature.
 */
package app.geojson;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonParser {
	
	public static GeoJsonObject parse(JSONObject jo) throws GeoJsonException, JSONException {  
		String joType = jo.getString("type");
		// A missing type throws JSONException; any type other than FeatureCollection or Feature
		// returns null.
		return joType.equals("FeatureCollection") ? parseFeatureCollection(jo) : (joType.equals("Feature") ? parseFeature(jo) : null);
	}

	private static void parseCommon(GeoJsonObject feature, JSONObject jo) throws GeoJsonException, JSONException {
		JSONObject geometry = jo.optJSONObject("geometry");
		if(geometry != null) {
			feature.setGeometry(geometry);
		}

		JSONObject properties = jo.optJSONObject("properties");
		if(properties != null) {
			Iterator keys = properties.keys();

			while(keys.hasNext()) {
				String key = keys.next().toString();
				// Properties go through setProperty, so a non-finite number raises
				// GeoJsonException.
				feature.setProperty(key, properties.get(key));
			}
		}
	}

	private static GeoJsonFeatureCollection parseFeatureCollection(JSONObject jo) throws GeoJsonException, JSONException {
		GeoJsonFeatureCollection featureCollection = new GeoJsonFeatureCollection();
		parseCommon(featureCollection, jo);

		JSONObject crs = jo.optJSONObject("crs");
		if(crs != null) {
			featureCollection.setCrs(crs);
		}

		JSONArray features = jo.optJSONArray("features");
		if(features != null) {
			for(int i = 0; i < features.length(); ++i) {
				// Every element must be a JSON object, else getJSONObject throws; it is parsed as
				// a feature regardless of its own type.
				featureCollection.addFeature(parseFeature(features.getJSONObject(i)));
			}
		}

		return featureCollection;
	}

	private static GeoJsonFeature parseFeature(JSONObject jo) throws GeoJsonException, JSONException {
		GeoJsonFeature feature = new GeoJsonFeature();
		parseCommon(feature, jo);

		String id = jo.optString("id", (String)null);
		feature.setFeatureId(id);

		return feature;
	}
}
