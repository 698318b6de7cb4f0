/*
 * Downloads one image over HTTP and turns it into a bitmap for this requester thread. load opens
 * an HttpURLConnection to the given URL and hands its input stream to decodeImage. decodeImage
 * reads every byte through readStream, decodes them with BitmapFactory, and triggers
 * "loadingsuccess" carrying this thread or "loadingerror" carrying the URL. Every call to load
 * ends with clearThread, whatever the outcome. The fields img, connection, events, cancelled and
 * responseIgnored come from RequesterThread.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPRequesterThread extends RequesterThread {
	
	/**
	 * Constructor for HTTPRequesterThread instances.
	 * 
	 * @param UrlAsyncLoadDirectory Repositorio en servidor remoto que contiene todos los recursos en línea.
	 * @param debugModeOn Flag indicando si este thread trabaja con el 'Modo depuracion' o no.
	 */
	public HTTPRequesterThread(String UrlAsyncLoadDirectory, boolean debugModeOn) {
		super(UrlAsyncLoadDirectory, debugModeOn);
	}
	
	protected void decodeImage(InputStream iStream, String UrlAsyncLoadDirectory) {
		// A cancelled request returns here without triggering any event.
		if ( cancelled ) return;
		
		Bitmap processImage = null;
		
		try {
			byte[] arrayImage = readStream(iStream);
			
			// An empty byte array is treated like an unavailable stream, and nothing is decoded
			// while responseIgnored is set.
			if ( !responseIgnored && arrayImage.length > 0 ){
				processImage = BitmapFactory.decodeByteArray(arrayImage, 0, arrayImage.length);	
				
				if ( processImage != null ) {
					responseCode = connection.getContentLength();
					
					// responseIgnored is checked again after decoding, so when it is set the
					// decoded bitmap is not stored and no success event fires.
					if (!responseIgnored){
						img = processImage;
						events.trigger(new Event("loadingsuccess", this));
					}
					
					// Show the message for debugging
					if ( isDebugModeOn() ) Log.i("WMSTile", "downloadImage: SUCCESS");
					
				} else {
					events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
					Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");							
				}
			} else {
				if (!responseIgnored){
					Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");		
					events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
				}
			}
		} catch(Exception e) {
			// Any exception while reading or decoding becomes a loadingerror, and a bitmap already
			// decoded is recycled.
			events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
			Log.e("WMSTile", "downloadImage: " + UrlAsyncLoadDirectory + "\nFAILURE ---> could not decode image");
			
			// Cleaning...
			if ( processImage != null ) processImage.recycle();
		}
		
	}
	
	@Override
	protected void load(String UrlAsyncLoadDirectory) {
		// When responseIgnored is set, nothing is downloaded, but clearThread below still runs.
		if (!responseIgnored) {
			// Clean previous image container for recovering memory
			if (img != null) img.recycle();
			
			// Show the message for debugging
			if ( isDebugModeOn() ) Log.i("WMSTile", "downloadImage: " + UrlAsyncLoadDirectory);
			
			try {	
				URL syncImageLoadURL = new URL(UrlAsyncLoadDirectory);
				
				try {
					connection = (HttpURLConnection) syncImageLoadURL.openConnection();
					connection.setDoInput(true);
					connection.connect();
					decodeImage(connection.getInputStream(), UrlAsyncLoadDirectory);
				} catch (IOException e) {
					// Error events are only triggered while the request is not cancelled.
					if ( !cancelled ) {
						events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
						Log.e("WMSTile", "downloadImage: " + UrlAsyncLoadDirectory + "\nFAILURE ---> connection error");
					}
				}
			} catch (MalformedURLException e) {
				if ( !cancelled ){
					events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
					Log.e("WMSTile", "downloadImage: " + UrlAsyncLoadDirectory + "\nFAILURE ---> Malformed URL");
				}
			}
		}
		
		this.clearThread();
		
		
	}
	
	
	protected byte[] readStream(InputStream iStream) {
		BufferedInputStream bis;
		ByteArrayOutputStream baos = null;
		
		try {
			// Both the stream buffer and the copy buffer are 8 KB, so the stream is copied in
			// chunks of at most that size until read returns -1.
			bis = new BufferedInputStream(iStream, 8 * 1024);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int size = 0;
			
			while ( (size = bis.read(buffer)) != -1 ){
	            baos.write(buffer, 0, size);
			}
			baos.close();
			bis.close();
			
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return baos.toByteArray();
	}

}
