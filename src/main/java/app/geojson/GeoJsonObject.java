/*
 * Shared state of GeoJSON features and collections: a property map and an optional geometry
 * object. Subclasses report their type, which decides how writeJson fills a JSON object: features
 * always get geometry and properties members, collections only when present. Property values are
 * checked for non-finite numbers as they are set.
 */
package app.geojson;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoJsonObject {

	public static enum ObjectType {	FEATURE, FEATURECOLLECTION }
	
	private HashMap<String, Object> 	properties = new HashMap<String, Object>();
	private JSONObject 					geometry; 
	
	public abstract ObjectType getType();

	public void setProperty(String key, Object value) throws GeoJsonException {
		// A null key is rejected, a null value removes the key, and any other value is stored
		// after the finite-number check.
		if (key == null) {
			throw new GeoJsonException("Null key");
		} else if (value != null) {
			GeoJsonObject.checkFiniteNumber(value);
			this.properties.put(key, value);
		} else {
			this.removeProperty(key);
		}
	}

	public Object removeProperty(String key) {
		return this.properties.remove(key);
	}

	public void setGeometry(JSONObject geometry) {
		this.geometry = geometry;
	}

	public Object getProperty(String key) {
		return key == null ? null : this.properties.get(key);
	}

	protected void writeJson(JSONObject json) throws JSONException {
		if (this.geometry != null || this.isFeature()) {
			json.put("geometry", this.geometry != null ? this.geometry : JSONObject.NULL);
		}

		if (!this.properties.isEmpty() || this.isFeature()) {
			JSONObject propertiesJSON = new JSONObject();
			for (String key : this.properties.keySet()) {
				propertiesJSON.put(key, this.properties.get(key));
			}
			json.put("properties", propertiesJSON);
		}
	}

	public Object requireProperty(String key) throws GeoJsonException {
		Object value = this.getProperty(key);
		// Because null values are never stored, a null here means the key is absent.
		if (value == null) {
			throw new GeoJsonException("GeoJSONObject[" + JSONObject.quote(key) + "] not found.");
		} else {
			return value;
		}
	}

	public boolean isFeatureCollection(){
		return getType().equals(ObjectType.FEATURECOLLECTION);
	}
	
	public boolean isFeature(){
		return getType().equals(ObjectType.FEATURE);
	}
	
	public String getPropertyString(String key) throws GeoJsonException {
		return this.requireProperty(key).toString();
	}

	/**
	 * Only Double and Float values are inspected; NaN or either infinity throws, while every other
	 * type passes.
	 */
	public static void checkFiniteNumber(Object value) throws GeoJsonException {
		if (value != null) {
			if (value instanceof Double) {
				if (((Double) value).isInfinite() || ((Double) value).isNaN()) {
					throw new GeoJsonException("JSON does not allow non-finite numbers.");
				}
			} else if (value instanceof Float) {
				if (((Float) value).isInfinite() || ((Float) value).isNaN()) {
					throw new GeoJsonException("JSON does not allow non-finite numbers.");
				}
			}
		}
	}

}
