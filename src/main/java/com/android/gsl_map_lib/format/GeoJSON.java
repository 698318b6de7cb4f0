/*
 * Turns GeoJSON held in org.json objects into the library's Geometry and Feature objects. read()
 * defaults the requested type to FeatureCollection and calls convert(), which checks the input
 * with isValidType() and then dispatches to parseFeature() or parseGeometry(). Features hand their
 * geometry to parseGeometry(), which passes coordinate arrays to parseCoords(); that method
 * recurses from points up through lines, rings, polygons and their multi forms. Each parse method
 * has an overload taking a CRS name, which is set on the built geometries in place of the
 * inherited externalProjection field. Many failures are logged and become null results instead of
 * exceptions.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSON extends JSON {
	/**
	 * Returns a Geometry, a single Feature or an ArrayList<Feature> for the three requested types.
	 * It returns null when the object is null, fails isValidType, or its parsing throws; those
	 * parse exceptions are logged here rather than rethrown. A missing "type" member still reaches
	 * the caller as a JSONException.
	 */
	protected Object convert(JSONObject GeoJSON, String type) throws JSONException{
		
		Object obj = null;
		
		// A null input is only logged, and the method returns null.
		if(GeoJSON == null) {
			Log.e("[GeoJSON]", "Bad JSON: "+GeoJSON);
		}else if(isValidType(GeoJSON, type)){
			
			// Requested type names are matched case-sensitively through compareTo.
			if(type.compareTo("Geometry") == 0) {
				try{obj = parseGeometry(GeoJSON);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
			}else if(type.compareTo("Feature") == 0) {
				try{obj = parseFeature(GeoJSON);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
			}else if(type.compareTo("FeatureCollection") == 0) {
				// A FeatureCollection request accepts three input shapes: a single Feature, a real
				// FeatureCollection, or any other object treated as a bare geometry. Each of them
				// yields a list.
				ArrayList<Feature> results = new ArrayList<Feature>();
				String crs = null;
				// A lone Feature given for a collection request becomes a one-element list.
				if(GeoJSON.getString("type") != null && GeoJSON.getString("type").compareTo("Feature") == 0){
					try{ results.add( parseFeature(GeoJSON) ); obj = results;}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
				}else if(GeoJSON.getString("type") != null && GeoJSON.getString("type").compareTo("FeatureCollection") == 0){
					// The CRS name under crs.properties.name is optional. If any step of that path
					// is missing, the exception is only logged and crs stays null, which selects
					// the parse methods that use externalProjection instead.
					try{crs = GeoJSON.getJSONObject("crs").getJSONObject("properties").getString("name");}catch(Exception e){Log.e("[GeoJSON]", "Using default crs");}
					// Features are parsed in array order, each one with the collection's CRS when
					// one was found.
					for(int i=0; i<GeoJSON.getJSONArray("features").length(); ++i){
						try{
							if(crs == null){
								results.add(parseFeature(GeoJSON.getJSONArray("features").getJSONObject(i)));
							}else{
								results.add(parseFeature(GeoJSON.getJSONArray("features").getJSONObject(i), crs));
							}
						}catch(Exception e){Log.e("[GeoJSON]", e.toString());results = null;}
					}
					obj = results;
				}else{
					// Anything else, e.g. {"type":"Point","coordinates":[1,2]}, is parsed as a
					// geometry and wrapped in a single touchable feature.
					try {
						Geometry geom = parseGeometry(GeoJSON);
						Feature feature = new Feature(geom);
						feature.setTouchable(true);
						results.add(feature);
						obj = results;
					}catch(Exception e) {
						Log.e("[GeoJSON]", e.toString());
					}
				}
			}
		}
		return obj;
	}
	
	
	/**
	 * Returns false only when the object's type differs from the requested type and, for a
	 * "Geometry" request, is not one of the eight supported names. Requesting "Geometry" for a
	 * Polygon passes through the supported list. Requesting "Feature" for a Point fails, because
	 * validGeometry is set only for "Geometry" requests. "FeatureCollection" always passes without
	 * reading the type.
	 */
	public boolean isValidType(JSONObject GeoJSON, String type) throws JSONException {
		boolean valid = true;
		boolean validGeometry = false;
		//Determine if the output geometry types are supported in geospatial-lib
		if(type.compareTo("Geometry") == 0) {
			// Box is accepted here alongside the standard geometry names; parseCoords builds it as
			// a rectangular polygon.
			if(GeoJSON.getString("type").compareTo("Point") == 0 ||
			   GeoJSON.getString("type").compareTo("MultiPoint") == 0 ||
			   GeoJSON.getString("type").compareTo("LineString") == 0 ||
			   GeoJSON.getString("type").compareTo("MultiLineString") == 0 ||
			   GeoJSON.getString("type").compareTo("Polygon") == 0 ||
			   GeoJSON.getString("type").compareTo("MultiPolygon") == 0 ||
			   GeoJSON.getString("type").compareTo("Box") == 0 ||
			   GeoJSON.getString("type").compareTo("GeometryCollection") == 0) {
				validGeometry = true;
			}else {
				Log.e("[GeoJSON]", "Unsupported geometry type: "+GeoJSON.getString("type"));
			}
		}
		
		//For collection types, the output geometry type doesn't matter.
		//Otherwise it needs to match the requested type, unless it is a supported geometry
		if(type.compareTo("FeatureCollection") == 0) {
			//Do nothing
		}else if(GeoJSON.getString("type").compareTo(type) == 0) {
			//Do nothing
		}else {
			Log.e("[GeoJSON]", "Cannot convert types from "+GeoJSON.getString("type")+" to "+type);
			valid = validGeometry;
		}
		return valid;
	}
	
	/**
	 * Builds a geometry from a GeoJSON coordinates array, where type is the lower-cased GeoJSON
	 * name; an unrecognised name returns null. Compound types recurse into this method for their
	 * parts. Except for the box's corner points, each constructed geometry gets externalProjection
	 * when that field is set.
	 */
	public Geometry parseCoords(String type, JSONArray coordinates) {
		if(type.compareTo("point") == 0) {
			// A coordinate count other than two is only logged. Extra values such as an altitude
			// are ignored, while fewer than two make the reads below throw, so the method returns
			// null.
			if(coordinates.length() != 2) {
				Log.e("[GeoJSON]", "Only 2D points are supported: "+coordinates.toString());
			}
			Geometry geometry = null;
			try {
				if(externalProjection != null) {
					// Each value goes through toString and Double, so numbers and numeric strings
					// both parse, e.g. 3 and "3.5". Anything else throws and leaves geometry null.
					geometry = new Point(new Double(coordinates.get(0).toString()),
										 new Double(coordinates.get(1).toString()),
										 externalProjection);
				}else {
					geometry = new Point(new Double(coordinates.get(0).toString()),
										 new Double(coordinates.get(1).toString()));
				}
			}catch(Exception e) {
				Log.e("[GeoJSON]", "Exception: "+e.getMessage());
			}
			return geometry;
		}else if(type.compareTo("multipoint") == 0) {
			// Each element of coordinates is one position array, parsed through the point case.
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			int numpoints = coordinates.length();
			Point p = null;
			for(int i=0; i<numpoints; ++i) {
				try{p = (Point)parseCoords("point", coordinates.getJSONArray(i));}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
				points.add(p);
			}
			Geometry geometry = null;
			if(externalProjection != null) {
				geometry = new MultiPoint(points, externalProjection);
			}else {
				geometry = new MultiPoint(points);
			}
			return geometry;
		}else if(type.compareTo("linestring") == 0) {
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			int numpoints = coordinates.length();
			Point p = null;
			for(int i=0; i<numpoints; ++i){
	            try{p = (Point)parseCoords("point", coordinates.getJSONArray(i));}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            points.add(p);
	        }
			Geometry geometry = null;
	        if(externalProjection != null) {
	        	geometry = new LineString(points, externalProjection);
	        }else {
	        	geometry = new LineString(points);
	        }
	        return geometry;
	    } else if(type.compareTo("linearring") == 0) {
	    	ArrayList<Geometry> points = new ArrayList<Geometry>();
			int numpoints = coordinates.length();
			Point p = null;
			for(int i=0; i<numpoints; ++i){
	            try{p = (Point)parseCoords("point", coordinates.getJSONArray(i));}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            points.add(p);
	        }
	        Geometry geometry = null;
	        if(externalProjection != null) {
	        	geometry = new LinearRing(points, externalProjection);
	        }else {
	        	geometry = new LinearRing(points);
	        }
	        return geometry;
		}else if(type.compareTo("multilinestring") == 0) {
			// Each element is itself a list of positions, parsed through the linestring case.
			ArrayList<Geometry> linestrings = new ArrayList<Geometry>();
			int numlines = coordinates.length();
			LineString l = null;
			for(int i=0; i<numlines; ++i){
	            try{l = (LineString)parseCoords("linestring", coordinates.getJSONArray(i));}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            linestrings.add(l);
	        }
	        Geometry geometry = null;
	        if(externalProjection != null) {
	        	geometry = new MultiLineString(linestrings, externalProjection);
	        }else {
	        	geometry = new MultiLineString(linestrings);
	        }
	        return geometry;
		}else if(type.compareTo("polygon") == 0) {
			// Each ring is parsed as a linestring and then rebuilt as a LinearRing from its
			// components. A null result is skipped rather than added, so the polygon can hold
			// fewer rings than the input lists.
			ArrayList<Geometry> linestrings = new ArrayList<Geometry>();
			int numlines = coordinates.length();
			LineString l = null;
			for(int i=0; i<numlines; ++i){
	            try{l = (LineString)parseCoords("linestring", coordinates.getJSONArray(i));}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            if(l != null) {
		            if(externalProjection != null) {
		            	linestrings.add(new LinearRing(l.getComponents(), externalProjection));
		            }else {
		            	linestrings.add(new LinearRing(l.getComponents()));
		            }
	            }
	        }
			Geometry geometry = null;
	        if(externalProjection != null) {
	            geometry = new Polygon(linestrings, externalProjection);
	        }else {
	        	geometry = new Polygon(linestrings);
	        }
	        return geometry;
		}else if(type.compareTo("multipolygon") == 0) {
			// Each element holds one polygon's ring arrays and recurses through the polygon case.
			ArrayList<Geometry> polygons = new ArrayList<Geometry>();
			int numpolys = coordinates.length();
			Polygon p = null;
			for(int i=0; i<numpolys; ++i){
	            try{p = (Polygon)parseCoords("polygon", coordinates.getJSONArray(i));}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            polygons.add(p);
	        }
	        Geometry geometry = null;
	        if(externalProjection != null) {
	        	geometry = new MultiPolygon(polygons, externalProjection);
	        }else {
	        	geometry = new MultiPolygon(polygons);
	        }
	        return geometry;
		}else if(type.compareTo("box") == 0) {
			// A length other than two is only logged. Extra corners are ignored, and a missing one
			// makes the reads throw, leaving the ring with only the points added so far.
			if(coordinates.length() != 2) {
				Log.e("[GeoJSON]", "GeoJSON box coordinates must have 2 elements");
			}
			ArrayList<Geometry> points = new ArrayList<Geometry>();
	        ArrayList<Geometry> rings = new ArrayList<Geometry>();
	        try {
	        	points.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()), new Double(coordinates.getJSONArray(0).get(1).toString())));
	        	points.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()), new Double(coordinates.getJSONArray(0).get(1).toString())));
	        	points.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()), new Double(coordinates.getJSONArray(1).get(1).toString())));
	        	points.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()), new Double(coordinates.getJSONArray(1).get(1).toString())));
	        	points.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()), new Double(coordinates.getJSONArray(0).get(1).toString())));
	        }catch(Exception e) {
	        	Log.e("[GeoJSON]", "Exception: "+e.getMessage());
	        }
	        
	        Geometry geometry = null;
	        if(externalProjection != null) {
	        	rings.add(new LinearRing(points, externalProjection));
	        	geometry = new Polygon(rings, externalProjection);
	        }else {
	        	rings.add(new LinearRing(points));
	        	geometry = new Polygon(rings);
	        }
			return geometry;
		}
		return null;
	}
	
	/**
	 * Handles the same type names as the overload above, but every geometry, box corners included,
	 * is built with curprojection instead of externalProjection. Recursion passes curprojection
	 * down to each part.
	 */
	public Geometry parseCoords(String type, JSONArray coordinates, String curprojection) {
		if(type.compareTo("point") == 0) {
			if(coordinates.length() != 2) {
				Log.e("[GeoJSON]", "Only 2D points are supported: "+coordinates.toString());
			}
			Geometry geometry = null;
			try {
				geometry = new Point(new Double(coordinates.get(0).toString()),
									new Double(coordinates.get(1).toString()),
									curprojection);
			}catch(Exception e) {
				Log.e("[GeoJSON]", "Exception: "+e.getMessage());
			}
			return geometry;
		}else if(type.compareTo("multipoint") == 0) {
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			int numpoints = coordinates.length();
			Point p = null;
			for(int i=0; i<numpoints; ++i) {
				try{p = (Point)parseCoords("point", coordinates.getJSONArray(i), curprojection);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
				points.add(p);
			}
			Geometry geometry = null;
			geometry = new MultiPoint(points, curprojection);
			return geometry;
		}else if(type.compareTo("linestring") == 0) {
			ArrayList<Geometry> points = new ArrayList<Geometry>();
			int numpoints = coordinates.length();
			Point p = null;
			for(int i=0; i<numpoints; ++i){
	            try{p = (Point)parseCoords("point", coordinates.getJSONArray(i), curprojection);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            points.add(p);
	        }
			Geometry geometry = null;
	        geometry = new LineString(points, curprojection);
	        return geometry;
	    } else if(type.compareTo("linearring") == 0) {
	    	ArrayList<Geometry> points = new ArrayList<Geometry>();
			int numpoints = coordinates.length();
			Point p = null;
			for(int i=0; i<numpoints; ++i){
	            try{p = (Point)parseCoords("point", coordinates.getJSONArray(i), curprojection);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            points.add(p);
	        }
	        Geometry geometry = null;
	        geometry = new LinearRing(points, curprojection);
	        return geometry;
		}else if(type.compareTo("multilinestring") == 0) {
			ArrayList<Geometry> linestrings = new ArrayList<Geometry>();
			int numlines = coordinates.length();
			LineString l = null;
			for(int i=0; i<numlines; ++i){
	            try{l = (LineString)parseCoords("linestring", coordinates.getJSONArray(i), curprojection);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            linestrings.add(l);
	        }
	        Geometry geometry = null;
	        geometry = new MultiLineString(linestrings, curprojection);
	        return geometry;
		}else if(type.compareTo("polygon") == 0) {
			ArrayList<Geometry> linestrings = new ArrayList<Geometry>();
			int numlines = coordinates.length();
			LineString l = null;
			for(int i=0; i<numlines; ++i){
	            try{l = (LineString)parseCoords("linestring", coordinates.getJSONArray(i), curprojection);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            if(l != null) {
	            	// Rings are rebuilt with curprojection too, so every part of the polygon
	            	// carries the same CRS name.
	            	linestrings.add(new LinearRing(l.getComponents(), curprojection));
	            }
	        }
			Geometry geometry = null;
			geometry = new Polygon(linestrings, curprojection);
	        return geometry;
		}else if(type.compareTo("multipolygon") == 0) {
			ArrayList<Geometry> polygons = new ArrayList<Geometry>();
			int numpolys = coordinates.length();
			Polygon p = null;
			for(int i=0; i<numpolys; ++i){
	            try{p = (Polygon)parseCoords("polygon", coordinates.getJSONArray(i), curprojection);}catch(Exception e){Log.e("[GeoJSON]", e.toString());}
	            polygons.add(p);
	        }
	        Geometry geometry = null;
	        geometry = new MultiPolygon(polygons, curprojection);
	        return geometry;
		}else if(type.compareTo("box") == 0) {
			if(coordinates.length() != 2) {
				Log.e("[GeoJSON]", "GeoJSON box coordinates must have 2 elements");
			}
			ArrayList<Geometry> points = new ArrayList<Geometry>();
	        ArrayList<Geometry> rings = new ArrayList<Geometry>();
	        try {
	        	points.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()), new Double(coordinates.getJSONArray(0).get(1).toString()), curprojection));
	        	points.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()), new Double(coordinates.getJSONArray(0).get(1).toString()), curprojection));
	        	points.add(new Point(new Double(coordinates.getJSONArray(1).get(0).toString()), new Double(coordinates.getJSONArray(1).get(1).toString()), curprojection));
	        	points.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()), new Double(coordinates.getJSONArray(1).get(1).toString()), curprojection));
	        	points.add(new Point(new Double(coordinates.getJSONArray(0).get(0).toString()), new Double(coordinates.getJSONArray(0).get(1).toString()), curprojection));
	        }catch(Exception e) {
	        	Log.e("[GeoJSON]", "Exception: "+e.getMessage());
	        }
	        
	        Geometry geometry = null;
     	    rings.add(new LinearRing(points, curprojection));
     	    geometry = new Polygon(rings, curprojection);
			return geometry;
		}
		return null;
	}
	
	
	/**
	 * A null or absent properties member gives a feature without attributes.
	 */
	public Feature parseFeature(JSONObject obj) throws JSONException {
		NameValueList attributes = parseProperties(obj.optJSONObject("properties"));
	
		Geometry geom = null;
		// A missing or malformed geometry only logs a warning, so the feature is still created,
		// with a null geometry.
		try{
			geom = parseGeometry(obj.getJSONObject("geometry"));
		}catch(Exception e){
			Log.w("[GeoJSON]", e.toString());
		}
		
		// Every feature parsed here is marked touchable.
		Feature feature = new Feature(geom, attributes);
		feature.setTouchable(true);
		
		Float[] bbox = null;
		// Bounds come from a bbox member, read as four values in the order passed to Extent. Any
		// failure while reading is swallowed, and the feature then keeps no explicit bounds.
		try{
			if(obj.getJSONObject("geometry") != null && obj.getJSONObject("geometry").get("bbox") != null) {
				bbox = (Float[])obj.getJSONObject("geometry").get("bbox");
			}else {
				bbox = (Float[])obj.get("bbox");
			}
		}catch(Exception e){}
		
		if(bbox != null) {
			feature.setBounds(new Extent(bbox[0],bbox[1],bbox[2],bbox[3]));
		}
		
		// An absent id throws inside getString and is only logged as a warning. org.json returns a
		// numeric id in its string form.
		try{
			if(obj.getString("id") != null) {
				feature.setId(obj.getString("id"));
			}
		}catch(Exception e){
			Log.w("[GeoJSON]", e.toString());
		}
		
		return feature;
	}
	
	
	/**
	 * Follows the same steps as the one-argument version, except that the geometry is built
	 * through the CRS-aware parseGeometry, so its coordinates carry crs.
	 */
	public Feature parseFeature(JSONObject obj, String crs) throws JSONException{
		NameValueList attributes = parseProperties(obj.optJSONObject("properties"));
		
		Geometry geom = null;
		try{
			geom = parseGeometry(obj.getJSONObject("geometry"), crs);
		}catch(Exception e){
			Log.w("[GeoJSON]", e.toString());
		}
		
		Feature feature = new Feature(geom, attributes);
		feature.setTouchable(true);
		
		Float[] bbox = null;
		try{
			if(obj.getJSONObject("geometry") != null && obj.getJSONObject("geometry").get("bbox") != null) {
				bbox = (Float[])obj.getJSONObject("geometry").get("bbox");
			}else {
				bbox = (Float[])obj.get("bbox");
			}
		}catch(Exception e){}
		
		if(bbox != null) {
			feature.setBounds(new Extent(bbox[0],bbox[1],bbox[2],bbox[3]));
		}
		
		try{
			if(obj.getString("id") != null) {
				feature.setId(obj.getString("id"));
			}
		}catch(Exception e){
			Log.w("[GeoJSON]", e.toString());
		}
		
		return feature;
	}
	
	
	/**
	 * Recurses into GeometryCollection members; any other type passes its lower-cased name and
	 * coordinates to parseCoords. A null obj returns null. After parsing, a non-collection
	 * geometry is reprojected to encoding when encoding is set and is not the same reference as
	 * the geometry's projection. Collections skip this step because each member was already
	 * handled by its own recursive call.
	 */
	public Geometry parseGeometry(JSONObject obj) throws JSONException{
		boolean isCollectionType = false;
		JSONArray coords = null;
		Geometry geometry = null;
		if(obj != null) {
			if(obj.getString("type").compareTo("GeometryCollection") == 0) {
				JSONArray geoms = obj.getJSONArray("geometries");
				if(geoms != null) {
					ArrayList<Geometry> components = new ArrayList<Geometry>();
					for(int i=0, len=geoms.length(); i<len; ++i) {
						components.add(parseGeometry(geoms.getJSONObject(i)));
					}
					geometry = new Collection(components);
					isCollectionType = true;
				}else {
					Log.e("[GeoJSON]", "GeometryCollection must have geometries array: "+obj.toString());
				}
			}else {
				// A missing coordinates array is logged at info level here and again as an error
				// below. parseCoords then fails on the null array for every known type, so
				// geometry stays null.
				try{
					coords = obj.getJSONArray("coordinates");
				}catch(Exception e){
					Log.i("[GeoJSON]", "Exception: "+e.getMessage());
				}
				if(coords == null) {
					Log.e("[GeoJSON]", "Geometry must have coordinates array: "+obj.toString());
				}
				try{
					// toLowerCase maps GeoJSON names such as "MultiPolygon" onto the keys
					// parseCoords compares, e.g. "multipolygon".
					geometry = parseCoords(obj.getString("type").toLowerCase(), coords);
				}catch(Exception e){
					Log.e("[GeoJSON]", e.toString());
				}
			}
			if( this.encoding != null && (this.encoding != geometry.getProjection()) && !isCollectionType) {
				geometry.changeProjection(this.encoding);
			}
		}
		return geometry;
	}
	
	
	/**
	 * Works like the one-argument version, with crs handed to parseCoords and to each recursive
	 * call for collection members. Every leaf geometry is therefore built in crs before the
	 * optional change to encoding.
	 */
	public Geometry parseGeometry(JSONObject obj, String crs) throws JSONException{
		boolean isCollectionType = false;
		JSONArray coords = null;
		Geometry geometry = null;
		if(obj != null) {
			if(obj.getString("type").compareTo("GeometryCollection") == 0) {
				JSONArray geoms = obj.getJSONArray("geometries");
				if(geoms != null) {
					ArrayList<Geometry> components = new ArrayList<Geometry>();
					for(int i=0, len=geoms.length(); i<len; ++i) {
						components.add(parseGeometry(geoms.getJSONObject(i), crs));
					}
					geometry = new Collection(components);
					isCollectionType = true;
				}else {
					Log.e("[GeoJSON]", "GeometryCollection must have geometries array: "+obj.toString());
				}
			}else {
				try{
					coords = obj.getJSONArray("coordinates");
				}catch(Exception e){
					Log.i("[GeoJSON]", "Exception: "+e.getMessage());
				}
				if(coords == null) {
					Log.e("[GeoJSON]", "Geometry must have coordinates array: "+obj.toString());
				}
				try{
					geometry = parseCoords(obj.getString("type").toLowerCase(), coords, crs);
				}catch(Exception e){
					Log.e("[GeoJSON]", e.toString());
				}
			}
			if( this.encoding != null && (this.encoding != geometry.getProjection()) && !isCollectionType) {
				geometry.changeProjection(this.encoding);
			}
		}
		return geometry;
	}
	
	
	/**
	 * Copies each top-level member of a properties object into a new NameValueList under its own
	 * key, with values as org.json returns them. Nested objects and arrays therefore stay
	 * JSONObject or JSONArray instances. A member that fails to read is skipped after its stack
	 * trace is printed.
	 */
	public NameValueList parseProperties(JSONObject obj) {
		NameValueList attributes = new NameValueList();
		JSONArray names = (obj != null) ? obj.names() : null;
		// names() is null for an object without properties, as for no object
		if(names == null) {
			return attributes;
		}
		int len = names.length();
		for(int i=0; i<len; ++i){
			try{
				String key = names.getString(i);
				attributes.addValue(key, obj.get(key));
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return attributes;
	}
	
	
	/**
	 * Overrides the superclass read. The argument must be a JSONObject; a wrong type or any parse
	 * exception is logged and yields null. Otherwise the result is the FeatureCollection
	 * conversion, a list of features.
	 */
	@Override
	public Object read(Object json) {
		Object object = null;
		try{
			object = read((JSONObject)json, null);
		}catch(Exception e){
			Log.e("[GeoJSON]", "Exception: "+e.getMessage());
		}
		return object;
	}
	
	
	public Object read(JSONObject json, String type) throws JSONException{
		// A null type defaults to "FeatureCollection", so callers get either an ArrayList<Feature>
		// or null.
		if(type == null) {type = "FeatureCollection";}
		return convert(json, type);
	}
}
