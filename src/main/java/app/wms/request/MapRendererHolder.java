package app.wms.request;

import app.wmts.TileException;
import app.wmts.TileProvider;

/**
 * Wrapper de la clase MapRenderer para acceder a la misma desde cualquier parte del
 * servidor.
 */
public class MapRendererHolder {
	/**
	 * Stays null until initialize runs, so getInstance returns null before that.
	 */
	private static MapRendererHolder instance = null;

	private MapRenderer renderer;

	private MapRendererHolder(TileProvider[] layers) {
		renderer = new MapRenderer(layers);
	}

	public static MapRendererHolder getInstance() {
		return instance;
	}

	/**
	 * Each call replaces the instance, and callers that kept the old one keep its layers.
	 */
	public static void initialize(TileProvider[] layers) {
		instance = new MapRendererHolder(layers);
	}

	public byte[] getMap(GetMapRequest req) throws TileException {
		return renderer.getMap(req);
	}

}
