package cache;

import app.cache.asset.AssetTileCacheItem;
import app.cache.file.TileCacheItem;
import app.wmts.TileException;
import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;
import app.wmts.TileProvider;

/**
 * Provider that serves tiles from a TileCache and, on a miss, asks a fallback provider and stores
 * what it returns.
 */
public class CacheTileSource extends TileProvider {
	
	// Referencia al fuente de datos
	private TileProvider fallback;

	// Almacén que realiza la caché de datos
	private TileCache cache;
	
	public CacheTileSource(String name, TileMatrixSet source, TileCache cache) {
		super(name, source);
		
		this.cache = cache;
	}
	
	public void setFallback(final TileProvider fallback) {
		this.fallback = fallback;
	}

	@Override
	protected byte[] fetchTile(TileIndex tile) throws TileException {
		byte[] data = null;

		TileIndex auxTile;

		// These two cache types address tiles from the bottom-left corner, every other cache from
		// the top-left, so the index is converted before lookup.
		if (this.cache instanceof AssetTileCacheItem || this.cache instanceof TileCacheItem)
			auxTile = matrixSet.convertTile(tile, TileIndex.BOTTOM_LEFT_CORNER);
		else
			auxTile = matrixSet.convertTile(tile, TileIndex.TOP_LEFT_CORNER);

		// Consultamos el almacén interno
		data = this.cache.getTile(auxTile);

		// Without a fallback a miss returns null. Only non-null data is stored, so failures are
		// never cached.
		if (data == null && this.fallback != null) {
			// Si no lo encontramos recurrimos el formador
			data = this.fallback.getTile(auxTile);
		
			// En caso de encontrarlo se guarda en el almacén
			if (data != null)
				this.cache.putTile(auxTile, data);
		}

		return data;
	}

	@Override
	public String toString() {
		String s = getClass().getSimpleName() + ":\n";
		s += " - identificador: " + this.name + "\n";
		s += this.cache.toString();
		
		return s;
	}
}
