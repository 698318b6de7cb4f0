/*
 * Single GeoJSON feature with an optional identifier, serialized as a Feature object.
 */
package app.geojson;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonFeature extends GeoJsonObject{

	private String featureId;
	
	@Override
	public ObjectType getType() {
		return ObjectType.FEATURE;
	}

	public void setFeatureId(String featureId){
		this.featureId = featureId;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject featureJSON = new JSONObject();
		
		featureJSON.put("type", "Feature");
		
		// Null or blank identifiers are left out; writeJson then always adds geometry and
		// properties members for a feature.
		if(featureId != null && featureId.trim().length() > 0)
			featureJSON.put("id", featureId);
		
		writeJson(featureJSON);
		
		return featureJSON;
	}

}
