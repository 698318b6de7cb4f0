/*
 * Opens resources by path. A path of the form archive.zip!/entry names an entry inside a zip
 * archive; any other path names a plain file. openStream splits the path, takes the source from a
 * static cache (loading a ZipFile or File on first use) and opens a stream. readBytes drains that
 * stream into a byte array. Entries are never removed from the cache.
 */
package com.sylerio.android.resource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ResourceLoader {
	private static String ZIP_SUFFIX = ".zip";
	private static String ENTRY_SEPARATOR = "!/";
	
	private static HashMap<String, Object> sourceCache = new HashMap<String, Object>();
	
	public static InputStream openStream(String path) throws IOException{
		InputStream stream = null;
		String[] paths = splitEntryPath(path);
		
		Object source = getSource(paths[0]);
		
		if(source instanceof ZipFile){
			ZipFile zipFile = (ZipFile)source;
			ZipEntry entry = zipFile.getEntry(paths[1]);
			// Returns null, not an exception, when the archive holds no entry with that name.
			stream = (entry != null) ? zipFile.getInputStream(entry) : null;
			
		}else if(source instanceof File){
			// A missing file also yields null rather than an exception.
			if(((File) source).exists()){
				stream = new FileInputStream(((File)source));
			}
		}
		
		return stream;
	}
	
	public static byte[] readBytes(String path) throws IOException{
		InputStream stream = openStream(path);
		if(stream != null){
            // try-with-resources closes the buffered stream, and with it the underlying stream,
            // when reading ends or fails.
            try (BufferedInputStream in = new BufferedInputStream(stream)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            
            byte[] readBuffer = new byte[1024];
            int len = -1;
            // Reads in chunks of up to 1024 bytes until read returns -1. len is the count actually
            // read, so only that many bytes are copied.
            while((len = in.read(readBuffer, 0, readBuffer.length)) != -1){
                    byteBuffer.write(readBuffer, 0, len);
            }
            byteBuffer.flush();
            
            return  byteBuffer.toByteArray();
            }
		}else{
			return null;
		}
	}
	

	private static void load(String path) throws IOException{
		Object source = null;
		
		// The choice rests only on the suffix. A .zip path is opened as a ZipFile at once, which
		// throws if it cannot be read. Anything else becomes a File, checked for existence only in
		// openStream.
		if(path.endsWith(ZIP_SUFFIX)){
			source = new ZipFile (path);
		}else{
			source = new File (path);
		}
		
		if(source != null){ sourceCache.put(path, source);}
	}
	
	/**
	 * Synchronized so two threads cannot both miss the cache and load the same path.
	 */
	private static synchronized Object getSource(String path) throws IOException{
		if(!ResourceLoader.sourceCache.containsKey(path)){
			ResourceLoader.load(path);
		}
		
		return sourceCache.get(path);
	}
	
	/**
	 * Splits at the first "!/": "maps/data.zip!/tiles/a.png" gives {"maps/data.zip",
	 * "tiles/a.png"}. A path without the separator gives {path, ""}, so index 1 always exists.
	 */
	private static String[] splitEntryPath(String path){
		int index = path.indexOf(ENTRY_SEPARATOR);
		
		if (index < 0){
			return new String[]{path,""};
		}else{
			String[] parts = new String[2];
			parts[0] = path.substring(0, index);
			parts[1] = path.substring(index + ENTRY_SEPARATOR.length());
			return parts;
		}
	}
	
}
