package com.android.gsl_map_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMSC;
import com.sylerio.farmaciasahorazgz.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	static final String CRS = "EPSG:4326";
	static final Extent MAX = new Extent(-1.2, 41.4, -0.6, 42.0, CRS);
	static final double RES0 = 0.6 / 256;

	StandInServer server;
	Activity activity;
	Map map;
	final List<String> events = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0);
		server.start();
	}

	@After
	public void stopServer() {
		map.destroy();
		server.stop();
	}

	/** A map over Zaragoza with a tiled WMSC base layer, the way the app's map viewer builds one. */
	static Map newMap(Activity activity, String url, int requesterType) {
		Map map = new Map(activity, 480, 640);
		map.addProjection(CRS);
		map.setProjectionFromList(CRS);
		map.setMaxExtent(MAX);
		ArrayList<Double> resolutions = new ArrayList<Double>();
		for (int z = 0; z < 8; z++)
			resolutions.add(RES0 / (1 << z));
		map.setResolutions(resolutions);
		WMSC base = new WMSC("base", url, false, requesterType);
		base.addTileSet(new TileSet(CRS, MAX, resolutions, "png", 256, 256));
		base.setLayers("base", null);
		map.addLayer(base);
		activity.setContentView(map.getMainView());
		map.moveTo(new Coordinates(-0.88, 41.65, CRS), 3);
		return map;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	private void build() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = newMap(activity, "http://127.0.0.1:" + server.getPort() + "/wms", 0);
	}

	private ActionListener recorder() {
		return new ActionListener() {
			public boolean actionPerformed(Event e) {
				events.add(e.getType());
				return false;
			}
		};
	}

	@Test
	public void tiledBaseLayerAsksTileAlignedMaps() throws Exception {
		build();
		await(() -> server.requests.size() >= 6);
		Thread.sleep(500);
		double span = 256 * RES0 / 8;
		Extent view = map.getExtent();
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (String request : new ArrayList<String>(server.requests)) {
			assertTrue(request, request.contains("REQUEST=GetMap") && request.contains("LAYERS=base") && request.contains("SRS=EPSG:4326"));
			assertTrue(request, request.contains("WIDTH=256&HEIGHT=256"));
			String[] bbox = request.replaceAll(".*BBOX=([^&]*).*", "$1").split(",");
			double x0 = Double.parseDouble(bbox[0]), y0 = Double.parseDouble(bbox[1]);
			double cols = (x0 - MAX.getMinX()) / span, rows = (y0 - MAX.getMinY()) / span;
			assertEquals(request, Math.rint(cols), cols, 1e-6);
			assertEquals(request, Math.rint(rows), rows, 1e-6);
			assertEquals(span, Double.parseDouble(bbox[2]) - x0, 1e-9);
			minX = Math.min(minX, x0);
			minY = Math.min(minY, y0);
			maxX = Math.max(maxX, Double.parseDouble(bbox[2]));
			maxY = Math.max(maxY, Double.parseDouble(bbox[3]));
		}
		assertTrue(minX <= view.getMinX() && minY <= view.getMinY() && maxX >= view.getMaxX() && maxY >= view.getMaxY());
	}

	@Test
	public void eachWmsLayerKeepsItsOwnStyle() {
		build();
		com.android.gsl_map_lib.layer.WMS wms = new com.android.gsl_map_lib.layer.WMS("w", "http://127.0.0.1/wms", false);
		wms.setLayers("streets,parks", "s1,s2");
		assertTrue(wms.getRequest(256, 256, MAX).contains("STYLES=s1,s2&"));
	}

	@Test
	public void geoJsonMarkerIsDrawnAndTapOpensMapTip() throws Exception {
		build();
		Facade facade = new Facade(map);
		facade.setFeatureTypePropertyName("type");
		facade.setFeatureSelectablePropertyName("selectable");
		FeatureTypeGraphicConf conf = new FeatureTypeGraphicConf("drugstore", R.drawable.ic_drugstore, R.drawable.ic_drugstore_selected, "TOP", "TOP");
		TextView tip = new TextView(activity);
		tip.setText("Farmacia");
		conf.setMapTipContent(tip, true);
		facade.addFeatureType(conf);
		Vector layer = new Vector("drugstores");
		map.addLayer(layer, false);
		layer.addStrategy(new com.android.gsl_map_lib.strategy.SelectExcludingFeatures(true, false, true));
		layer.getEvents().register(recorder(), "dataloaded");
		map.getEvents().register(recorder(), "onbeforeshowmaptip");

		facade.addGeoJSON(new JSONObject("{\"type\":\"FeatureCollection\",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"EPSG:4326\"}},"
				+ "\"features\":[{\"type\":\"Feature\",\"id\":\"7\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-0.87,41.66]},"
				+ "\"properties\":{\"type\":\"drugstore\",\"selectable\":true}}]}"), "drugstores", false);
		await(() -> events.contains("dataloaded"));
		Feature feature = layer.getFeature(0);
		assertEquals("7", feature.getId());

		Pixel pixel = map.getPixelFromCoord(new Coordinates(-0.87, 41.66, CRS));
		View panel = map.getMainPanel();
		Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(bitmap));
		assertEquals(0xFF2E7D32, bitmap.getPixel(pixel.getX(), pixel.getY() - 16));

		long now = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.getX(), pixel.getY() - 16, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.getX(), pixel.getY() - 16, 0));
		await(() -> events.contains("onbeforeshowmaptip"));
		assertTrue(feature.isSelected());
		assertNotNull(tip.getParent());
	}

	@Test
	public void zoomingFiresZoomEventsAndScaleMatchesGround() throws Exception {
		build();
		map.getEvents().register(recorder(), "zoomchangedin");
		map.getEvents().register(recorder(), "zoomchangedout");
		map.zoomTo(5);
		assertEquals("[zoomchangedin]", events.toString());
		map.moveTo(new Coordinates(-0.9, 41.6, CRS), 2);
		assertEquals("[zoomchangedin, zoomchangedout]", events.toString());

		Extent extent = map.getExtent();
		double lat = Math.toRadians(extent.getMaxY()), a = 6378137, e2 = 0.00669437999014;
		double ground = a * Math.cos(lat) / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat))
				* Math.toRadians(extent.getMaxX() - extent.getMinX());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		double expected = (ground / map.getWidth() * 100) / (dm.widthPixels / dm.xdpi / 0.0254 * 100);
		assertEquals(expected, map.getActualScale(), expected * 1e-3);
	}
}
