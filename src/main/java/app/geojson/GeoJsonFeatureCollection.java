/*
 * GeoJSON feature collection that holds features in insertion order plus an optional coordinate
 * reference system, and serializes them into a FeatureCollection object.
 */
package app.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonFeatureCollection extends GeoJsonObject {

	private ArrayList<GeoJsonFeature> 	features = new ArrayList<GeoJsonFeature>();
	private JSONObject 					crs; 

	public GeoJsonFeature getFeature(int index) {
		return features.get(index);
	}

	@Override
	public ObjectType getType() {
		return ObjectType.FEATURECOLLECTION;
	}

	public void addFeature(GeoJsonFeature feature) {
		this.features.add(feature);
	}

	/**
	 * Builds a named CRS object of the form {type: name, properties: {name: crsName}}, replacing
	 * any earlier one.
	 */
	public void setCrsName(String crsName) throws JSONException {
		this.crs = new JSONObject();
		this.crs.put("type", "name");
		JSONObject properties = new JSONObject();
		properties.put("name", crsName);
		this.crs.put("properties", properties);
	}

	public void setCrs(JSONObject crsObject) {
		this.crs = crsObject;
	}

	public int getFeatureCount() {
		return this.features.size();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", "FeatureCollection");

		JSONArray featuresJSON = new JSONArray();
		for (GeoJsonFeature feature : this.features) {
			featuresJSON.put(feature.toJson());
		}

		json.put("features", featuresJSON);
		
		// For a collection, geometry and properties are written only when set or non-empty.
		writeJson(json);

		// The CRS member is emitted only when one was set by name or as an object.
		if (this.crs != null)
			json.put("crs", this.crs);

		return json;
	}

}
