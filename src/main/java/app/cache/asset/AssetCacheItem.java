/*
 * Tile cache whose tiles come from the application's packaged assets. For each requested tile
 * index, a subclass's buildPath turns the index into an asset path. createHandler wraps that path
 * in an AssetEntry that shares this cache's AssetManager and reads the bytes on demand.
 */
package app.cache.asset;

import android.content.res.AssetManager;

import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;
import cache.TileCache;
import cache.TileHandler;

public abstract class AssetCacheItem extends TileCache {
	
	protected String 										path;
	protected String 										extension;	
	private AssetManager 									assets;

	public AssetCacheItem(String cacheName, TileMatrixSet tileMatrixSet, boolean systemCache, long maxSize,
							String path, String extension, AssetManager assets) {
		super(cacheName, tileMatrixSet, systemCache, maxSize);
		
		this.path = path;
		this.extension = extension;
		this.assets = assets;
	}

	@Override
	protected TileHandler createHandler(TileIndex index) {
		String assetPath = buildPath(index);		
		return new AssetEntry(cacheName, index, path, assetPath, assets);
	}

	/**
	 * A handler may be evicted only when nothing holds a reference to it.
	 */
	@Override
	protected boolean canRemove(TileHandler handler) {
		return handler.getRefCount() == 0;
	}

	protected abstract String buildPath(TileIndex index);
	
	@Override
	public String toString() {
		String result = getClass().getSimpleName() + ":\n";

		result += " - path: " + path + "\n";
		result += " - tama\ufffdo: " + (double) maxSize + " bytes";

		return result;
	}

}
