package com.android.gsl_map_lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import app.cache.asset.AssetTileCacheItem;
import app.wms.request.GetMapRequest;
import app.wms.request.MapRendererHolder;
import app.wmts.TileException;
import app.wmts.TileIndex;
import cache.TileHandler;

import com.android.gsl_map_lib.requesterthread.TileProviderRequesterThread;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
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

	/**
	 * Started fresh before each test and stopped after it, so request counts never carry over from
	 * one test to the next.
	 */
	StandInServer server;
	/**
	 * Set by newMap so the teardown can destroy whichever map the test made last.
	 */
	Map map;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back through getPort.
		server = new StandInServer(0);
		server.start();
	}

	@After
	public void stop() {
		// The map is destroyed before the server stops, so its loader threads stop asking a server
		// that has gone away.
		if (map != null)
			map.destroy();
		server.stop();
	}

	private Map newMap(String url, int requesterType) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return map = MapTest.newMap(activity, url, requesterType);
	}

	private static List<Path> tiles() throws Exception {
		// Lists every stored tile file under the tiles folder of external storage. It gives an
		// empty list when the folder does not exist yet, so the polling checks can run before the
		// first tile is written.
		File root = new File(Environment.getExternalStorageDirectory(), "tiles");
		if (!root.exists())
			return java.util.Collections.emptyList();
		try (Stream<Path> files = Files.walk(root.toPath())) {
			return files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	private static int centrePixel(Map map) {
		View panel = map.getMainPanel();
		// Before layout the panel has no width, and the 0 returned here keeps the colour polls
		// waiting instead of failing on a zero-sized bitmap.
		if (panel.getWidth() == 0)
			return 0;
		Bitmap bitmap = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		panel.draw(new Canvas(bitmap));
		Pixel centre = map.getPixelFromCoord(new Coordinates(-0.88, 41.65, MapTest.CRS));
		return bitmap.getPixel(centre.getX(), centre.getY());
	}

	private static void writeTile(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A 256 by 256 tile filled with one colour, so any pixel the map draws from it must carry
		// exactly that colour.
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void storageCacheFallsBackToWmsAndKeepsTiles() throws Exception {
		// Requester type 4 is the mode in which, as this test asserts, tiles missing from storage
		// are fetched from the WMS and then kept in storage.
		newMap("http://127.0.0.1:" + server.getPort() + "/wms", 4);
		MapTest.await(() -> tiles().size() >= 6);
		// The pause lets requests still in flight finish, so the count comparison that follows is
		// made on settled numbers.
		Thread.sleep(500);
		// every tile asked of the WMS is written to storage
		MapTest.await(() -> tiles().size() == server.requests.size());
		int asked = server.requests.size();
		String request = server.requests.get(0);
		assertTrue(request, request.contains("WIDTH=256") && request.contains("LAYERS=base"));
		// Pulls the BBOX values out of the first request; the first value is its minimum x.
		String[] bbox = request.replaceAll(".*BBOX=([^&]*).*", "$1").split(",");
		// A tile spans 256 * RES0 / 8 degrees at zoom 3. Here cols counts tiles from x = -1.2, so
		// a whole number means the request is aligned to the grid; for example, minX = -1.2 + 4 *
		// span gives cols = 4.
		double span = 256 * MapTest.RES0 / 8, cols = (Double.parseDouble(bbox[0]) + 1.2) / span;
		assertEquals(Math.rint(cols), cols, 1e-6);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tiles/" + CENTRE_TILE).exists());

		map.destroy();
		// A second map on the same server must load its base layer from the stored tiles, so the
		// number of requests stays the same.
		newMap("http://127.0.0.1:" + server.getPort() + "/wms", 4);
		MapTest.await(() -> map.getBaseLayer().isLoaded());
		assertEquals(asked, server.requests.size());
	}

	@Test
	public void storageTileIsReadAndDrawn() throws Exception {
		writeTile(new File(Environment.getExternalStorageDirectory(), "tiles/" + CENTRE_TILE), 0xFFAA0000);
		// Nothing listens on port 1, so a red centre can only come from the tile written to
		// storage just before.
		newMap("http://127.0.0.1:1/wms", 2);
		MapTest.await(() -> centrePixel(map) == 0xFFAA0000);
	}

	@Test
	public void assetTileIsReadAndDrawn() throws Exception {
		// Requester type 1 draws from the app's assets, and the blue expected at the centre comes
		// from the bundled tile.
		newMap("http://127.0.0.1:1/wms", 1);
		MapTest.await(() -> centrePixel(map) == 0xFF0000AA);
		// the cache that keeps column and row in groups of three digits
		AssetTileCacheItem groups = new AssetTileCacheItem("groups", null, false, -1, "tiles", "png", map.getContext().getAssets());
		// The same tile is asked for through a TileIndex counted from the bottom-left corner; it
		// must still be found in the grouped asset folders.
		assertNotNull(groups.getTile(new TileIndex(TileIndex.BOTTOM_LEFT_CORNER, 4, 4, 3)));
	}

	/** The tile's request as a URL-encoded query, the way a tile provider request is read. */
	private static List<String> askTile(String format, int mode) {
		// The bounding box is column 4 from x = -1.2 and row 4 down from y = 42.0, which is the
		// grid cell of CENTRE_TILE.
		double span = 256 * MapTest.RES0 / 8, minX = -1.2 + 4 * span, maxY = 42.0 - 4 * span;
		// The SRS colon, the commas of the box and the slash of the format are percent-encoded, so
		// the thread has to decode the query before it can match the tile.
		String url = "http://127.0.0.1/tileprovider?LAYERS=base&FORMAT=" + format + "&WIDTH=256&HEIGHT=256&SRS=EPSG%3A4326&BBOX="
				+ minX + "%2C" + (maxY - span) + "%2C" + (minX + span) + "%2C" + maxY;
		List<String> answers = new ArrayList<String>();
		TileProviderRequesterThread thread = new TileProviderRequesterThread(url, mode, false);
		for (String type : new String[] { "loadingsuccess", "loadingerror" })
			thread.registerEvent(e -> answers.add(e.getType() + (thread.getImg() != null ? " " + Integer.toHexString(thread.getImg().getPixel(8, 8)) : "")), type);
		// run is called on the test thread, not through start, so every event has fired by the
		// time the list is returned.
		thread.run();
		return answers;
	}

	@Test
	public void encodedTileRequestsAreReadAndOtherFormatsAnswerAnError() throws Exception {
		writeTile(new File(Environment.getExternalStorageDirectory(), "tiles/" + CENTRE_TILE), 0xFFAA0000);
		newMap("http://127.0.0.1:1/wms", 2);
		MapTest.await(() -> centrePixel(map) == 0xFFAA0000);
		// A PNG request for the centre tile is answered with the red tile held in storage.
		assertEquals("[loadingsuccess ffaa0000]", askTile("image%2Fpng", 2).toString());
		// A format other than PNG gets an error event and no image.
		assertEquals("[loadingerror]", askTile("image%2Fgif", 1).toString());
	}

	@Test
	public void interruptedWaitersStillWaitTheirTurn() throws Exception {
		// The first pass has a reader holding the handler while a writer waits; the second pass
		// swaps the two roles.
		for (boolean writerWaits : new boolean[] { true, false }) {
			CountDownLatch inside = new CountDownLatch(1), leave = new CountDownLatch(1);
			AtomicBoolean busy = new AtomicBoolean(), overlapped = new AtomicBoolean();
			TileHandler handler = new TileHandler("t", new TileIndex(TileIndex.TOP_LEFT_CORNER, 0, 0, 0)) {
				private byte[] hold() {
					// If busy was already set on entry, another thread is inside hold at the same
					// moment, and overlapped records that.
					overlapped.compareAndSet(false, busy.getAndSet(true));
					inside.countDown();
					try {
						// The first thread stays inside until the test lets it leave, or for at
						// most 2 seconds.
						leave.await(2, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					busy.set(false);
					return new byte[0];
				}

				protected int storeData(byte[] data) {
					return hold().length;
				}

				protected byte[] loadData() {
					return hold();
				}
			};
			handler.setStoring(true);
			Runnable read = handler::getData, write = () -> handler.addData(new byte[1]);
			Thread first = new Thread(writerWaits ? read : write), waiter = new Thread(writerWaits ? write : read);
			first.start();
			inside.await();
			waiter.start();
			// The test polls until the waiter is blocked, so the interrupt lands while it is
			// waiting for its turn.
			while (waiter.getState() != Thread.State.WAITING)
				Thread.sleep(5);
			waiter.interrupt();
			// Gives an interrupted waiter time to enter hold early, which would happen while the
			// first thread is still inside.
			Thread.sleep(100);
			leave.countDown();
			first.join();
			waiter.join();
			assertFalse("writer waits: " + writerWaits, overlapped.get());
			// A new reader that is still alive after 2 seconds would mean the interrupted wait
			// left the handler locked.
			Thread later = new Thread(read);
			later.start();
			later.join(2000);
			assertFalse(later.isAlive());
		}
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
			// After 1.5 seconds no tile file may exist, because an answer that is not an image
			// must not be stored.
			assertTrue(tiles().isEmpty());
		} finally {
			xml.stop(0);
		}
		double[] bbox = { -0.9, 41.6, -0.8, 41.7 };
		// Each request is off in exactly one respect: a width of 100, JPEG format or EPSG:25830.
		// getMap must throw TileException for all three.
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
