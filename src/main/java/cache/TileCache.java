/*
 * Keeps one TileHandler per tile key in a shared map, counting how many callers hold each one, and
 * tracks stored bytes against a size limit. putTile and getTile time and log storeTile and
 * readTile. Both of those borrow a handler through acquireHandler and must hand it back through
 * releaseHandler, so the count drops and the subclass's canRemove can evict it. Subclasses decide
 * how handlers are built and when they may be dropped.
 */
package cache;

import android.util.Log;

import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;

import java.util.HashMap;

public abstract class TileCache {
	protected String cacheName;
	
	/**
	 * A value of -1 turns off the size limit in storeTile; any other value bounds currentSize
	 * through reserve.
	 */
	protected long maxSize;
	protected long currentSize;
	
	protected boolean persistent;
	
	/**
	 * Keyed by TileHandler.tileKey and guarded by its own monitor, while the size fields use the
	 * cache's monitor.
	 */
	protected HashMap<String, TileHandler> handlers;
	
	protected TileMatrixSet source;
	
	/**
	 * Copied into each handler only when the handler is created, so handlers that already exist
	 * keep the value they received.
	 */
	protected boolean storing;
	
	public TileCache(String cacheName, TileMatrixSet source, boolean persistent, long maxSize) {
		this.cacheName = cacheName;
		
		this.source = source;
		
		this.persistent = persistent;
		this.maxSize = maxSize;
		
		this.currentSize = 0;
		
		this.storing = true;
		
		this.handlers = new HashMap<String, TileHandler>();
	}
	
	public synchronized long getCurrentSize() {
		return currentSize;
	}
	
	protected abstract TileHandler createHandler(final TileIndex idx);
	
	/**
	 * The check and the increment run under one lock, so two threads cannot both claim the last
	 * free bytes. Example: with maxSize 1000 and currentSize 900, a reqBytes of 200 finds only 100
	 * free, so nothing is reserved and false is returned.
	 */
	protected synchronized boolean reserve(long reqBytes) {
		boolean res = false;

		if (maxSize - currentSize >= reqBytes) {
			currentSize += reqBytes;
			res = true;
		}

		return res;
	}
	
	protected abstract boolean canRemove(TileHandler thm);
	
	public boolean putTile(final TileIndex idx, final byte[] data) {
		long t1 = System.nanoTime();
		
		boolean done = storeTile(idx, data);
		
		long t2 = System.nanoTime();
		
		String s = Thread.currentThread().getName() + " / " + this.cacheName + " / ";
		s += "ADD_TILE" + "(" + idx.getZoom() + ", " + idx.getCol() + ", " + idx.getRow() + ")" + " / ";
		s += (t2 - t1) / 1e6f + " ms" + " / ";
		s += "Tama\ufffdo del almacen: " + getCurrentSize();

		Log.d(getClass().getName(), s);
		
		return done;
	}
	
	protected synchronized void free(long freedBytes) {
		currentSize -= freedBytes;
	}
	
	/**
	 * Space is reserved before writing so that a concurrent store already sees it as taken, and a
	 * failed write (-1) hands the reservation back. When the cache cannot take data.length more
	 * bytes, no handler is touched and false is returned.
	 */
	protected boolean storeTile(final TileIndex idx, final byte[] data) {
		boolean done = false;
		
		// With no size limit there is no byte bookkeeping, and success just means the handler
		// accepted the data.
		if (maxSize == -1) {
			TileHandler thm = acquireHandler(idx);
			
			int bytes = thm.addData(data);
			
			releaseHandler(idx);
	
			done = (bytes != -1) ? true : false;
		} else {
			boolean enoughSpace = reserve(data.length);

			if (enoughSpace) {
				TileHandler thm = acquireHandler(idx);
				
				int bytes = thm.addData(data);
				
				if (bytes == -1) {
					// Intento fallido, liberar espacio
					free(data.length);
				} else if (bytes == 0) {
					// Se agregó a partir de elemento existente
					done = true;
				} else if (bytes > 0) {
					// Se agregó nuevo elemento
					free(bytes);
					done = true;
				} else {
					// No se agregó nada
					done = enoughSpace;
				}
				
				releaseHandler(idx);
			} else {
				done = enoughSpace;
			}
		}
		
		return done;
	}
	
	public byte[] getTile(final TileIndex idx) {
		byte[] data = null;
		
		long t1 = System.nanoTime();
		
		data = readTile(idx);
		
		long t2 = System.nanoTime();
		
		String s = Thread.currentThread().getName() + " / " + this.cacheName + " / ";
		s += "GET_TILE" + "(" + idx.getZoom() + ", " + idx.getCol() + ", " + idx.getRow() + ")" + " / ";
		s += (t2 - t1) / 1e6f + " ms" + " / ";
		s += "Tama\ufffdo del almacen: " + getCurrentSize();
		
		Log.d(getClass().getName(), s);
		
		return data;
	}
	
	public byte[] readTile(final TileIndex idx) {
		TileHandler thm = acquireHandler(idx);
		byte[] data = thm.getData();
		releaseHandler(idx);
		
		return data;
	}
	
	protected TileHandler acquireHandler(final TileIndex idx) {
		// Obtener referencia al handler
		long t1 = System.nanoTime();
		
		TileHandler thm = getOrCreateHandler(idx);
		
		long t2 = System.nanoTime();
		
		String s = Thread.currentThread().getName() + " / " + this.cacheName + " / ";
		s += "ACQUIRE_TILE_HANDLER" + "(" + idx.getZoom() + ", " + idx.getCol() + ", " + idx.getRow() + ")" + " / ";
		s += (t2 - t1) / 1e6f + " ms" + " / ";
		
		Log.d(getClass().getName(), s);

		return thm;
	}
	
	/**
	 * The handler is created and acquired inside the map lock, so evictHandler cannot remove it
	 * between the lookup and the acquire. The cache monitor is taken inside the map lock, so the
	 * lock order is map first, then cache.
	 */
	protected TileHandler getOrCreateHandler(final TileIndex idx) {
		String key = TileHandler.tileKey(idx);
		
		TileHandler thm = null;

		// El acceso al mapa de handlers se sincroniza
		synchronized (this.handlers) {
			// Buscamos si el handler existe
			thm = this.handlers.get(key);

			if (thm == null) {
				// Si no existe, lo creamos
				thm = createHandler(idx);

				synchronized (this) {
					thm.setStoring(this.storing);
				}

				// Agregamos nueva referencia
				this.handlers.put(key, thm);
			}

			// Un cliente nuevo lo está usando
			thm.acquire();
		}

		return thm;
	}
	
	protected void releaseHandler(final TileIndex idx) {
		long t1 = System.nanoTime();
		
		evictHandler(idx);
		
		long t2 = System.nanoTime();
		
		String s = Thread.currentThread().getName() + " / " + this.cacheName + " / ";
		s += "RELEASE_TILE_HANDLER" + "(" + idx.getZoom() + ", " + idx.getCol() + ", " + idx.getRow() + ")" + " / ";
		s += (t2 - t1) / 1e6f + " ms" + " / ";
		
		Log.d(getClass().getName(), s);
	}
	
	/**
	 * Releasing the reference and asking canRemove under the same map lock keeps a concurrent
	 * getOrCreateHandler from acquiring a handler while it is being removed.
	 */
	protected void evictHandler(final TileIndex idx) {
		String key = TileHandler.tileKey(idx);
		// El acceso al mapa de handlers se sincroniza
		synchronized (this.handlers) {
			TileHandler thm = this.handlers.get(key);

			if (thm != null) {
				thm.release();

				if (canRemove(thm)) {
					this.handlers.remove(key);
				}
			}
		}
	}

	// Escribe el contenido del almacen como cadena
	@Override
	public abstract String toString();
}
