package app.cache.file;

import app.wmts.TileIndex;

public class TileCacheItem extends CacheItem {
	
	protected TileCacheItem() {
		super(null, null, false, 0, null, null);
	}
	
	// Left-pads the number with zeros up to the given length
	private static String padNumber(int number, int longitud){
		String cad = String.valueOf(number);
		
		if (cad.length() < longitud){
			// The bound is recomputed from the unpadded number, so the loop adds exactly the
			// missing zeros.
			for (int i = 0; i < longitud - String.valueOf(number).length(); i++) 
				cad = 0 + cad;
		}
		
		return cad;
	}
	
	@Override
	protected String buildPath(TileIndex index) {
		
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
