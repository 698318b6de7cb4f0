package app.wms;

import app.tiles.providers.TileProviderRegistry;
import app.wms.request.MapRendererHolder;
import app.wmts.TileProvider;

/**
 * Inicializa los componentes del servicio WMS con las capas disponibles.
 */
public class WmsService {
	/**
	 * Both holders must be initialized before any request is served, because
	 * MapRendererHolder.getInstance returns null until then.
	 */
	public static void initialize(TileProvider[] layers) {
		TileProviderRegistry.initialize(layers);
		MapRendererHolder.initialize(layers);
	}
}
