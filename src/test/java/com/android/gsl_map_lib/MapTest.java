package com.android.gsl_map_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMSC;
import com.sylerio.farmaciasahorazgz.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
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
	/**
	 * Zoom 0 fits the 0.6-degree width of MAX in one 256-pixel tile: 0.6 / 256 = 0.00234375
	 * degrees a pixel.
	 */
	static final double RES0 = 0.6 / 256;

	StandInServer server;
	Activity activity;
	Map map;
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws Exception {
		// Port 0 asks for any free port; URLs are built from getPort.
		server = new StandInServer(0);
		server.start();
	}

	@After
	public void stopServer() {
		// map is null when a test never built one.
		if (map != null)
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
		// Each level halves the resolution; zoom 3 is 0.00234375 / 8 = 0.00029296875 degrees a
		// pixel.
		for (int z = 0; z < 8; z++)
			resolutions.add(RES0 / (1 << z));
		map.setResolutions(resolutions);
		WMSC base = new WMSC("base", url, false, requesterType);
		base.addTileSet(new TileSet(CRS, MAX, resolutions, "png", 256, 256));
		base.setLayers("base", null);
		map.addLayer(base);
		activity.setContentView(map.getMainView());
		// At zoom 3 a 256-pixel tile spans 0.6 / 8 = 0.075 degrees, the span the tests check.
		map.moveTo(new Coordinates(-0.88, 41.65, CRS), 3);
		return map;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls for up to ten seconds, advancing the main looper 50 ms each round so posted work
		// runs, and sleeping so background threads get time.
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
		map.getEvents().register(recorder(), "tileloaded");
		await(() -> server.requests.size() >= 6);
		// Gives late tile callbacks time to fire before the events are counted.
		Thread.sleep(500);
		// one event a loaded tile
		long loaded = events.stream().filter("tileloaded"::equals).count();
		// Some requests may still be in flight, so fewer tiles than requests may have loaded, but
		// never more.
		assertTrue(loaded + " of " + server.requests.size(), loaded > 0 && loaded <= server.requests.size());
		double span = 256 * RES0 / 8;
		Extent view = map.getExtent();
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		// Iterated over a copy, since requests can still arrive meanwhile.
		for (String request : new ArrayList<String>(server.requests)) {
			assertTrue(request, request.contains("REQUEST=GetMap") && request.contains("LAYERS=base") && request.contains("SRS=EPSG:4326"));
			assertTrue(request, request.contains("WIDTH=256&HEIGHT=256"));
			String[] bbox = request.replaceAll(".*BBOX=([^&]*).*", "$1").split(",");
			double x0 = Double.parseDouble(bbox[0]), y0 = Double.parseDouble(bbox[1]);
			// Aligned means the lower-left corner is a whole number of spans from the MAX origin:
			// x0 = -0.9 gives (-0.9 + 1.2) / 0.075 = 4 columns.
			double cols = (x0 - MAX.getMinX()) / span, rows = (y0 - MAX.getMinY()) / span;
			assertEquals(request, Math.rint(cols), cols, 1e-6);
			assertEquals(request, Math.rint(rows), rows, 1e-6);
			assertEquals(span, Double.parseDouble(bbox[2]) - x0, 1e-9);
			minX = Math.min(minX, x0);
			minY = Math.min(minY, y0);
			maxX = Math.max(maxX, Double.parseDouble(bbox[2]));
			maxY = Math.max(maxY, Double.parseDouble(bbox[3]));
		}
		// Together the tiles must cover the whole visible extent.
		assertTrue(minX <= view.getMinX() && minY <= view.getMinY() && maxX >= view.getMaxX() && maxY >= view.getMaxY());
	}

	@Test
	public void layerCopiesAndLateSettingsLeaveTheMapWhole() throws Exception {
		build();
		Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		com.android.gsl_map_lib.layer.Image image = new com.android.gsl_map_lib.layer.Image("photo", photo, new Extent(-0.9, 41.6, -0.8, 41.7, CRS), 16, 16);
		map.addLayer(image, false);
		com.android.gsl_map_lib.layer.Image copy = image.clone();
		map.addLayer(copy, false);
		map.removeLayer(image, false);
		// Removing the original recycles its bitmap, so the clone must hold a bitmap of its own.
		assertTrue(photo.isRecycled());
		assertFalse(copy.getImage().isRecycled());

		// a tiled layer added before its tile set, one read from the assets in another image
		// format, a projection chosen before any centre
		map.addLayer(new WMSC("late", "http://127.0.0.1/wms", false, 4), false);
		WMSC gif = new WMSC("gif", "http://127.0.0.1/wms", false, 1);
		gif.addTileSet(new TileSet(CRS, MAX, map.getResolutions(), "gif", 256, 256));
		map.addLayer(gif, false);
		Map fresh = new Map(activity, 480, 640);
		fresh.addProjection(CRS);
		fresh.addProjection("EPSG:900913");
		fresh.setProjectionFromList(CRS);
		assertTrue(fresh.changeProjection("EPSG:900913"));

		// the view is kept inside the maximum extent in the map's own projection
		map.addProjection("EPSG:900913");
		map.changeProjection("EPSG:900913");
		// The centre is given in EPSG:4326 while the map is in EPSG:900913; converted back it must
		// land on the same point within 1e-6 degrees.
		Coordinates centre = new Coordinates(-0.88, 41.65, CRS);
		map.moveTo(centre);
		// Cloned so converting it leaves the map's own centre untouched.
		Coordinates moved = map.getCenter().clone();
		moved.changeProjection(CRS);
		assertEquals(-0.88, moved.getX(), 1e-6);
		assertEquals(41.65, moved.getY(), 1e-6);
	}

	private static long animations() {
		// Live threads whose class name ends with RunThread, counted as the running animations.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("RunThread")).count();
	}

	@Test
	public void graphicsAreCopiedAndAnimationsEndWhenCleared() throws Exception {
		Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		dot.eraseColor(0xFF123456);
		assertEquals(0xFF123456, new GraphicObject(dot, 0, 0).copyBitmap().getPixel(2, 2));
		// objects that another thread is clearing are not drawn
		final int[] drawn = {0};
		Canvas counting = new Canvas() {
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn[0]++;
			}
		};
		GraphicObject cleared = new GraphicObject(dot, 0, 0);
		Marker marker = new Marker(dot);
		marker.setPixel(new Pixel(0, 0));
		// Set directly, as a thread clearing these objects would set it.
		cleared.clearing = marker.clearing = true;
		cleared.draw(counting);
		marker.draw(counting);
		assertEquals(0, drawn[0]);

		ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		frames.add(dot);
		AnimatedGraphicObject animated = new AnimatedGraphicObject(frames), empty = new AnimatedGraphicObject(new ArrayList<Bitmap>());
		// Both animations start a thread, even the one with no frames.
		Thread.sleep(300);
		assertEquals(2, animations());
		animated.clear(false);
		Thread.sleep(300);
		assertEquals(1, animations());
		// Ends the remaining animation so its thread does not outlive the test.
		empty.clear(false);
	}

	@Test
	public void centringOnNewDataKeepsEachFeatureBounds() throws Exception {
		build();
		Facade facade = new Facade(map);
		facade.addGeoJSON(new JSONObject("{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-0.87,41.66]},\"properties\":{}},"
				+ "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-0.95,41.62]},\"properties\":{}}]}"), "points", true);
		// The feature's own bounds stay at its point after the map is centred on all the data.
		Extent first = ((Vector) map.getLayerByName("points")).getFeature(0).getGeometry().getBounds();
		assertEquals(-0.87, first.getMinX(), 1e-9);
		assertEquals(-0.87, first.getMaxX(), 1e-9);
		assertEquals(41.66, first.getMinY(), 1e-9);
	}

	@Test
	public void controlsFollowKeysAndImages() {
		build();
		com.android.gsl_map_lib.control.ZoomIn zoomIn = new com.android.gsl_map_lib.control.ZoomIn();
		map.addControl(zoomIn);
		com.android.gsl_map_lib.tool.KeyListener keys = new com.android.gsl_map_lib.tool.KeyListener(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		keys.addControl(zoomIn);
		map.addTool(keys);
		int level = map.getZoomLvl();
		// the panel's key listener, as the view hands it a released key
		map.getPanel().onKey(map.getPanel(), android.view.KeyEvent.KEYCODE_DPAD_CENTER, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_CENTER));
		// Releasing the centre key runs ZoomIn once, one level up.
		assertEquals(level + 1, map.getZoomLvl());

		com.android.gsl_map_lib.tool.Button button = new com.android.gsl_map_lib.tool.Button(R.drawable.btn_zoom_in, R.drawable.btn_zoom_in_pressed,
				new com.android.gsl_map_lib.control.ZoomOut(), new android.widget.RelativeLayout.LayoutParams(40, 40));
		map.addTool(button);
		button.setStableImageResource(R.drawable.btn_zoom_out);
		// The shadow tells which resource the drawable was made from, showing the new stable image
		// replaced the first.
		assertEquals(R.drawable.btn_zoom_out, shadowOf(button.getImageView().getDrawable()).getCreatedFromResId());
	}

	private static ArrayList<Geometry> points(double... xy) {
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		for (int i = 0; i < xy.length; i += 2)
			points.add(new Point(xy[i], xy[i + 1], CRS));
		return points;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void geometriesMeasureAndHoldWhatTheyShould() throws Exception {
		LineString ref = new LineString(points(5, 1, 5, 5), CRS);
		// Nearest approach is from (5, 0) on the x-axis to the end (5, 1) of the other line: 1.0.
		assertEquals(1.0, new LineString(points(0, 0, 10, 0), CRS).distanceTo(ref), 1e-9);
		// A single point has no segment to measure from, so distanceTo gives null.
		assertNull(new LineString(points(0, 0), CRS).distanceTo(ref));

		// beside the long slanted edge, within the tolerance
		assertTrue(new LinearRing(points(0, 0, 20, 0, 0, 2, 0, 0), CRS).containsPoint(new Point(10.8, 0.9, CRS), 0.5));
		ArrayList<Geometry> rings = new ArrayList<Geometry>();
		rings.add(new LinearRing(points(0, 0, 10, 0, 10, 10, 0, 10, 0, 0), CRS));
		rings.add(new LinearRing(points(4, 4, 6, 4, 6, 6, 4, 6, 4, 4), CRS));
		Polygon frame = new Polygon(rings, CRS);
		assertTrue(frame.containsPoint(new Point(2, 2, CRS)));
		// The inner ring is a hole: (5, 5) falls in it and so is outside the polygon.
		assertFalse(frame.containsPoint(new Point(5, 5, CRS)));
		assertTrue(new Rectangle(0, 0, 10, 10, CRS).intersects(new Point(7, 7, CRS), 0.1));
		assertTrue(new Point(1, 2).equals(new Point(1, 2)));
		assertTrue(new MultiPoint(points(1, 1, 2, 2), CRS).visible);

		ArrayList<Feature> bare = (ArrayList<Feature>) new com.android.gsl_map_lib.format.GeoJSON()
				.read(new JSONObject("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}"));
		assertEquals(1, bare.size());
	}

	@Test
	public void aSmallerTileGridKeepsTheTilesJustPlaced() throws Exception {
		build();
		com.android.gsl_map_lib.layer.Grid base = (com.android.gsl_map_lib.layer.Grid) map.getBaseLayer();
		// The grid grows with a buffer of 3 at zoom 4, then shrinks to a buffer of 1 back at zoom
		// 3; every tile left must have the zoom-3 width.
		base.setBuffer(3);
		map.zoomTo(4);
		base.setBuffer(1);
		map.zoomTo(3);
		// 256 pixels at the current resolution: 0.075 degrees at zoom 3.
		double span = 256 * map.getResolution();
		for (int c = 0; c < base.getNumTileMatrixColumns(); c++)
			for (int r = 0; r < base.getNumTileMatrixRows(); r++)
				assertEquals(span, base.getTile(c, r).getExtent().getWidth(), 1e-9);
	}

	@Test
	public void eachWmsLayerKeepsItsOwnStyle() {
		build();
		com.android.gsl_map_lib.layer.WMS wms = new com.android.gsl_map_lib.layer.WMS("w", "http://127.0.0.1/wms", false);
		wms.setLayers("streets,parks", "s1,s2");
		// The trailing & shows the style list ends at s1,s2 with nothing appended.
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
		// the strategy serves the map's layer although it first came to one outside the map
		com.android.gsl_map_lib.strategy.SelectExcludingFeatures strategy = new com.android.gsl_map_lib.strategy.SelectExcludingFeatures(true, false, true);
		new Vector("elsewhere").addStrategy(strategy);
		layer.addStrategy(strategy);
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
		// Samples 16 pixels above the feature's point, inside the drawn icon, where its colour is
		// expected.
		assertEquals(0xFF2E7D32, bitmap.getPixel(pixel.getX(), pixel.getY() - 16));

		long now = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.getX(), pixel.getY() - 16, 0));
		// Down and up 50 ms apart at the same spot make a tap on the icon.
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
		// WGS 84 semi-major axis and first eccentricity squared; ground is the view's east-west
		// width along its top latitude: a cos(lat) / sqrt(1 - e2 sin²(lat)) times the longitude
		// span in radians.
		double lat = Math.toRadians(extent.getMaxY()), a = 6378137, e2 = 0.00669437999014;
		double ground = a * Math.cos(lat) / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat))
				* Math.toRadians(extent.getMaxX() - extent.getMinX());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// ground metres of a map pixel to screen metres of a pixel
		double expected = (ground / map.getWidth()) / (0.0254 / dm.xdpi);
		assertEquals(expected, map.getActualScale(), expected * 1e-3);
	}
}
