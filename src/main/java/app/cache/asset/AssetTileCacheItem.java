/*
 * Asset tile cache whose paths split the zoom, column and row into zero-padded numeric
 * directories.
 */
package app.cache.asset;

import android.content.res.AssetManager;

import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;

public class AssetTileCacheItem extends AssetCacheItem {

	public AssetTileCacheItem(String cacheName, TileMatrixSet tileMatrixSet, boolean systemCache, long maxSize, String path, String extension, AssetManager assets) {
		super(cacheName, tileMatrixSet, systemCache, maxSize, path, extension, assets);
	}
	
	// Left-pads the number with zeros up to the given length
	private static String padNumber(int number, int longitud){
		String cad = String.valueOf(number);
		
		// Numbers already at least as long as the target length are returned unchanged; 7 with
		// length 3 becomes 007.
		if (cad.length() < longitud){
			for (int i = 0; i < longitud - String.valueOf(number).length(); i++) 
				cad = 0 + cad;
		}
		
		return cad;
	}
	
	@Override
	protected String buildPath(TileIndex index) {
		
		// For zoom 5, column 1234567, row 42 and extension jpg this yields
		// path/05/001/234/567/000/000/042.jpg.
		int level  = index.getZoom();
		long col = index.getCol();
		long row = index.getRow();
		
		// Column and row are split into groups of three digits
		return path +
				"/" + padNumber(level, 2) +
				"/" + padNumber((int) (col / 1000000), 3) +
				"/" + padNumber((int) (col / 1000) % 1000, 3) +
				"/" + padNumber((int) col % 1000, 3)+
				"/" + padNumber((int) (row / 1000000), 3) +
				"/" + padNumber((int) (row / 1000) % 1000, 3) +
				"/" + padNumber((int) row % 1000, 3) +
				"." + extension;
	}
	
	
}
