/*
 * Tile handler that reads one tile's bytes from a packaged asset and never writes.
 */
package app.cache.asset;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;

import app.wmts.TileIndex;
import cache.TileHandler;

public class AssetEntry extends TileHandler {

	private String 											assetPath;
	private AssetManager 									assets;
	
	public AssetEntry(String cacheName, TileIndex index, String path, String assetPath, AssetManager assets) {
		super(cacheName, index);
		
		this.assetPath = assetPath;
		this.assets = assets;
	}

	/**
	 * Always reports -1, so no data sent to this handler is stored.
	 */
	@Override
	protected int storeData(byte[] data) {
		return -1;
	}

	@Override
	protected byte[] loadData() {
		byte[] result = null;
		
		try{
			BufferedInputStream in = new BufferedInputStream(assets.open(assetPath));        
				
			// The buffer size comes from the asset descriptor's length; if that lookup fails it is
			// 0 and an empty array comes back.
			int len = acquireRead();
			result = new byte[len];
			in.read(result, 0, len);
			in.close();
		}catch(Exception ex){
			result = null;
		}
		return result;
	}
	
	protected int acquireRead(){
		int tamaFichero = 0;
		
		try{
			tamaFichero = (int)assets.openFd(assetPath).getLength();
		}catch(Exception ex){
			tamaFichero = 0;
		}
		
		return tamaFichero;
	}
}
