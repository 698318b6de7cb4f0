/*
 * Tile handler backed by one file: writes replace the file's contents and reads load them whole.
 */
package app.cache.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.wmts.TileIndex;
import cache.TileHandler;
import com.sylerio.android.resource.ResourceLoader;

public class FileEntry extends TileHandler {

	private String sourceUrl;
	private String filePath;
	
	public FileEntry(String cacheName, TileIndex index, String sourceUrl, String filePath) {
		super(cacheName, index);
		
		this.sourceUrl = sourceUrl;
		this.filePath = filePath;
	}

	@Override
	protected int storeData(byte[] data) {
		int result = -1;
		
		try{
			File f = new File(filePath);
			
			// File.length is 0 for a missing file, so a new tile reports 0 as its previous size.
			int tamAnterior = (int)f.length();
			
			if (!f.exists()) {
				
				// A path with no slash makes lastIndexOf return -1, so substring throws and the
				// catch returns -1.
				File dir = new File(filePath.substring(0, filePath.lastIndexOf("/")));
				
				if (!dir.exists()) {
					if (!dir.mkdirs())
						return result;
				}						
			}			
			
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
			out.write(data, 0, data.length);
			out.close();
			
			// Success returns the size the file had before this write; any failure returns -1.
			result = tamAnterior;
		}catch(Exception ex){
			result = -1;
		}
		
		return result;
	}

	@Override
	protected byte[] loadData() {
		byte[] result = null;
		
		try{
			result = ResourceLoader.readBytes(filePath);			
		}catch(Exception ex){
			result = null;
		}
		
		return result;
	}

}
