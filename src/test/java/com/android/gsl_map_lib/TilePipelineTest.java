package com.android.gsl_map_lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import app.wms.request.GetMapRequest;
import app.wms.request.MapRendererHolder;
import app.wmts.TileException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TilePipelineTest {
	/** The tile that holds the map centre at zoom 3, row counted from the top. */
	static final String CENTRE_TILE = "base/default/image_png/WMSC_base_tileSetInfoID/3/4/4.png";

	StandInServer server;
	Map map;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(0);
		server.start();
	}

	@After
	public void stop() {
		if (map != null)
			map.destroy();
		server.stop();
	}

	private Map newMap(String url, int requesterType) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return map = MapTest.newMap(activity, url, requesterType);
	}

	private static List<Path> tiles() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "tiles");
		if (!root.exists())
			return java.util.Collections.emptyList();
		try (Stream<Path> files = Files.walk(root.toPath())) {
			return files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	private static int centrePixel(Map map) {
		View panel = map.getMainPanel();
		if (panel.getWidth() == 0)
			return 0;
		Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(bitmap));
		Pixel centre = map.getPixelFromCoord(new Coordinates(-0.88, 41.65, MapTest.CRS));
		return bitmap.getPixel(centre.getX(), centre.getY());
	}

	private static void writeTile(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void storageCacheFallsBackToWmsAndKeepsTiles() throws Exception {
		newMap("http://127.0.0.1:" + server.getPort() + "/wms", 4);
		MapTest.await(() -> tiles().size() >= 6);
		Thread.sleep(500);
		// every tile asked of the WMS is written to storage
		MapTest.await(() -> tiles().size() == server.requests.size());
		int asked = server.requests.size();
		String request = server.requests.get(0);
		assertTrue(request, request.contains("WIDTH=256") && request.contains("LAYERS=base"));
		String[] bbox = request.replaceAll(".*BBOX=([^&]*).*", "$1").split(",");
		double span = 256 * MapTest.RES0 / 8, cols = (Double.parseDouble(bbox[0]) + 1.2) / span;
		assertEquals(Math.rint(cols), cols, 1e-6);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tiles/" + CENTRE_TILE).exists());

		map.destroy();
		newMap("http://127.0.0.1:" + server.getPort() + "/wms", 4);
		MapTest.await(() -> map.getBaseLayer().isLoaded());
		assertEquals(asked, server.requests.size());
	}

	@Test
	public void storageTileIsReadAndDrawn() throws Exception {
		writeTile(new File(Environment.getExternalStorageDirectory(), "tiles/" + CENTRE_TILE), 0xFFAA0000);
		newMap("http://127.0.0.1:1/wms", 2);
		MapTest.await(() -> centrePixel(map) == 0xFFAA0000);
	}

	@Test
	public void assetTileIsReadAndDrawn() throws Exception {
		newMap("http://127.0.0.1:1/wms", 1);
		MapTest.await(() -> centrePixel(map) == 0xFF0000AA);
	}

	@Test
	public void requestsNoMatrixOffersAndNonImageAnswersAreRefused() throws Exception {
		HttpServer xml = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		xml.createContext("/", exchange -> {
			byte[] body = "<ServiceExceptionReport/>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		xml.start();
		try {
			newMap("http://127.0.0.1:" + xml.getAddress().getPort() + "/wms", 4);
			Thread.sleep(1500);
			assertTrue(tiles().isEmpty());
		} finally {
			xml.stop(0);
		}
		double[] bbox = { -0.9, 41.6, -0.8, 41.7 };
		for (GetMapRequest wrong : new GetMapRequest[] {
				new GetMapRequest("1.1.1", new String[] { "base" }, new String[] { "default" }, "EPSG:4326", bbox, "image/png", false, 100, 256, "XML"),
				new GetMapRequest("1.1.1", new String[] { "base" }, new String[] { "default" }, "EPSG:4326", bbox, "image/jpeg", false, 256, 256, "XML"),
				new GetMapRequest("1.1.1", new String[] { "base" }, new String[] { "default" }, "EPSG:25830", bbox, "image/png", false, 256, 256, "XML") }) {
			try {
				MapRendererHolder.getInstance().getMap(wrong);
				fail("served " + wrong.getWidth() + " " + wrong.getFormat() + " " + wrong.getSrs());
			} catch (TileException expected) {
			}
		}
	}
}
