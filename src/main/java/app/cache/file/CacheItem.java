/*
 * File-system counterpart of the asset tile cache: subclasses map a tile index to a file path,
 * createHandler wraps it in a FileEntry that reads and writes that file, and handlers with a zero
 * reference count may be evicted.
 */
package app.cache.file;

import app.wmts.TileIndex;
import cache.TileCache;
import cache.TileHandler;
import app.wmts.TileMatrixSet;

public abstract class CacheItem extends TileCache {

	protected String path;
	protected String extension;
	
	public CacheItem(String cacheName, TileMatrixSet tileMatrixSet,
			boolean systemCache, long maxSize, String path, String extension) {
		super(cacheName, tileMatrixSet, systemCache, maxSize);

		this.path = path;
		this.extension = extension;
	}

	@Override
	protected TileHandler createHandler(TileIndex index) {
		// The base path is passed as the entry's source URL.
		String filePath = buildPath(index);		
		return new FileEntry(cacheName, index, path, filePath);
	}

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
