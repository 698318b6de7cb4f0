/*
 * Checks that a GeoJSON feature collection written with toJson and parsed back through
 * GeoJsonParser keeps its feature id, properties, point coordinates and CRS name. The round trip
 * passes through the JSON text, not the object in memory. It also checks that a NaN property value
 * is refused and that a bare geometry is not parsed into anything.
 */
package app.geojson;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoJsonParserTest {

	/** A collection built the way MapLayerController.addDrugstoresGeoJsonToLayer builds one. */
	private static GeoJsonFeatureCollection drugstores() throws Exception {
		// One Point feature with a boolean and a string property and a named CRS, so a single
		// round trip covers ids, both property kinds, coordinates and the crs member.
		GeoJsonFeatureCollection collection = new GeoJsonFeatureCollection();
		JSONArray coordinates = new JSONArray();
		coordinates.put(-0.8891);
		coordinates.put(41.6488);
		JSONObject geometry = new JSONObject();
		geometry.put("type", "Point");
		geometry.put("coordinates", coordinates);
		GeoJsonFeature feature = new GeoJsonFeature();
		feature.setGeometry(geometry);
		feature.setFeatureId("976123456");
		feature.setProperty("selectable", true);
		feature.setProperty("type", "DrugstoreDutyGuard");
		collection.addFeature(feature);
		collection.setCrsName("EPSG:4326");
		return collection;
	}

	@Test
	public void writtenCollectionReadsBack() throws Exception {
		JSONObject json = drugstores().toJson();
		// The object is turned into text and parsed again, so the parser reads what a file or
		// server would hold and not the instance that was written.
		GeoJsonFeatureCollection read = (GeoJsonFeatureCollection) GeoJsonParser.parse(new JSONObject(json.toString()));

		assertEquals(1, read.getFeatureCount());
		GeoJsonFeature feature = read.getFeature(0);
		assertEquals("976123456", feature.toJson().getString("id"));
		assertEquals(Boolean.TRUE, feature.getProperty("selectable"));
		assertEquals("DrugstoreDutyGuard", feature.getPropertyString("type"));
		JSONArray coordinates = feature.toJson().getJSONObject("geometry").getJSONArray("coordinates");
		// GeoJSON puts longitude first, so index 1 holds the latitude, and the zero tolerance asks
		// for the exact double back.
		assertEquals(41.6488, coordinates.getDouble(1), 0);
		// The CRS name is written under crs.properties.name, and this path reads it back from
		// there.
		assertEquals("EPSG:4326", read.toJson().getJSONObject("crs").getJSONObject("properties").getString("name"));
	}

	@Test
	public void nonFiniteNumbersAndOtherTypesAreRefused() throws Exception {
		GeoJsonFeature feature = new GeoJsonFeature();
		try {
			// A non-finite number must throw GeoJsonException when set, so it can never reach the
			// JSON output.
			feature.setProperty("distance", Double.NaN);
			fail("NaN accepted");
		} catch (GeoJsonException expected) {
		}
		// A Point geometry that is not wrapped in a Feature or FeatureCollection parses to null
		// instead of throwing.
		assertNull(GeoJsonParser.parse(new JSONObject("{\"type\":\"Point\",\"coordinates\":[0,0]}")));
	}
}
