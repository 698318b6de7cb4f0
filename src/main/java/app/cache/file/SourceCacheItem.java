/*
 * File tile cache laid out by source metadata: the base path gains layer, style, each dimension's
 * value, format and source identifier, and tile files sit under matrix identifier, row and column.
 */
package app.cache.file;

import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;

public class SourceCacheItem extends CacheItem {

	public SourceCacheItem(String cacheName, TileMatrixSet tileMatrixSet, boolean systemCache, long maxSize, String path, String extension) {
		super(cacheName, tileMatrixSet, systemCache, maxSize, path, extension);
		
		this.path += "/" + source.getLayer() + "/" + source.getStyle();
		
		for (int i = 0; i < tileMatrixSet.getDimensions().length; i++)
			this.path += "/" + tileMatrixSet.getDimensions()[i][1];	

		this.path += "/" + source.getFormat().replace("/", "_") + "/" + source.getIdentifier();
	}

	@Override
	protected String buildPath(TileIndex index) {
		int level  = index.getZoom();
		long col = index.getCol();
		long row = index.getRow();
		
		// Zoom 3, row 5, column 7 and extension png give the base path, the identifier of
		// matrices[3], then /5/7.png.
		return path +
				"/" + source.getMatrices()[level].getIdentifier() +
				"/" + row +
		 		"/" + col +
				"." + extension;
	}

}
