/*
 * Asset tile cache laid out by source metadata: the constructor extends the base path with layer,
 * style, each dimension's value, format and identifier, and buildPath appends matrix identifier,
 * row and column.
 */
package app.cache.asset;

import android.content.res.AssetManager;

import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;

public class AssetSourceCacheItem extends AssetCacheItem {

	public AssetSourceCacheItem(String cacheName, TileMatrixSet tileMatrixSet, boolean systemCache, long maxSize, String path, String extension, AssetManager assets) {
		super(cacheName, tileMatrixSet, systemCache, maxSize, path, extension, assets);		
		
		this.path += "/" + source.getLayer() + "/" + source.getStyle();
		
		for (int i = 0; i < tileMatrixSet.getDimensions().length; i++)
			this.path += "/" + tileMatrixSet.getDimensions()[i][1];	

		// Slashes in the format become underscores, so a MIME type such as image/png stays one
		// path segment, image_png.
		this.path += "/" + source.getFormat().replace("/", "_") + "/" + source.getIdentifier();
	}

	@Override
	protected String buildPath(TileIndex index) {
		int level  = index.getZoom();
		long col = index.getCol();
		long row = index.getRow();
		
		return path +
				"/" + source.getMatrices()[level].getIdentifier() +
				"/" + row +
		 		"/" + col +
				"." + extension;
	}

}
