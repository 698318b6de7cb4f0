package com.android.gsl_map_lib.requesterthread;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.wms.request.GetMapRequest;
import app.wms.request.MapRendererHolder;

import app.wmts.TileException;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

/**
 * Requester thread that parses WMS-style query parameters from the URL and renders the tile
 * in-process through MapRendererHolder instead of over HTTP.
 */
public class TileProviderRequesterThread extends RequesterThread {
	int mode = 1;
	
	/**
	 * Constructor for TileProviderRequesterThread instances.
	 * 
	 * @param UrlAsyncLoadDirectory Repositorio en servidor remoto que contiene todos los recursos en línea.
	 * @param debugModeOn Flag indicando si este thread trabaja con el 'Modo depuracion' o no.
	 */
	public TileProviderRequesterThread(String UrlAsyncLoadDirectory, int mode, boolean debugModeOn) {
		super(UrlAsyncLoadDirectory, debugModeOn);
		
		//inicializamos los datos
		this.mode = mode;
	}
		
	@Override
	protected void load(String UrlAsyncLoadDirectory) {
		if (!responseIgnored) {
			// Loading stuff
			byte[] image = null;
			
			// Local variables for getMap initialization
			GetMapRequest buildedGetMap;
			
			//operando cadena
			//ejemplo cadena: http://localhost:8081/tileprovider?LAYERS=default&SERVICE=ttp&REQUEST=getMap&VERSION=2.0.0&STYLES=&FORMAT=image/png&WIDTH=256&HEIGHT=256&CRS=EPSG%253A23031&BBOX=614200%2C4.36154e+006%2C620600%2C4.36794e+006
			//purge all the keys and their attributes...
			
			String layer = null;
			String format = null;
			String srs = null;
			
			// Width and height default to 256 and bbox to all zeros when the URL lacks those
			// parameters.
			int width = 256;
			int height = 256;
			double [] bbox = {0,0,0,0};
			
			
			//procesamos la cadena (sin el '?' inicial)
			String[] parameters = UrlAsyncLoadDirectory.substring(UrlAsyncLoadDirectory.indexOf("?") + 1).split("&");
			
			// Parameters whose value is empty or contains '=' split into other than two parts and
			// are ignored; keys are matched case-insensitively, and SRS and CRS are treated as the
			// same key.
			for(String parameter : parameters) {
				String[] keyValue = parameter.split("=");
				
				if(keyValue.length == 2) {					
					// Values come URL-encoded, as in the example above; '+' stays as it is.
					keyValue[1] = Uri.decode(keyValue[1]);
					if(keyValue[0].toLowerCase().compareTo("layers") == 0) {
						layer = keyValue[1];
					} else if(keyValue[0].toLowerCase().compareTo("srs") == 0 || keyValue[0].toLowerCase().compareTo("crs") == 0) {
						srs = keyValue[1];
					} else if(keyValue[0].toLowerCase().compareTo("format") == 0) {
						//imagen
						//comprobamos si es una imagen para los mapa temáticos
						if(keyValue[1].toLowerCase().contains("jpeg") || keyValue[1].toLowerCase().contains("jpg"))
							format = "image/jpeg";
						else if(keyValue[1].toLowerCase().contains("png"))
							format = "image/png";
						else format = keyValue[1];
						
						//comprobamos el modo de implementacion
						if(mode == 1 || mode == 3)
							if(format.split("/").length == 2) format = format.split("/")[0] + "_" + format.split("/")[1];
					}else if(keyValue[0].toLowerCase().compareTo("width") == 0) {
						// A non-numeric width or height throws NumberFormatException, which the
						// TileException handler does not catch.
						width = new Integer(keyValue[1]);
					}else if(keyValue[0].toLowerCase().compareTo("height") == 0) {
						height = new Integer(keyValue[1]);
					}else if(keyValue[0].toLowerCase().compareTo("bbox") == 0) {
						String[] bboxString = keyValue[1].split(",");
						
						// A bbox with other than four comma-separated numbers leaves the defaults
						// in place; values are minx,miny,maxx,maxy, e.g.
						// 614200,4361540,620600,4367940.
						if(bboxString.length == 4) {
							bbox[0] = new Double(bboxString[0]).doubleValue();
							bbox[1] = new Double(bboxString[1]).doubleValue();
							bbox[2] = new Double(bboxString[2]).doubleValue();
							bbox[3] = new Double(bboxString[3]).doubleValue();
						}
					}
				}
			}
			
			
			// The layer is passed with the style "default" and the first supported request
			// version; layer, srs or format may still be null here.
			try {
				
				// Method call blocks until the getMap has been processed
				buildedGetMap = new GetMapRequest(GetMapRequest.supportedVersions[0], new String[] {layer}, new String[] {"default"}, srs, bbox, format, false, width, height, "XML");
				
				image = MapRendererHolder.getInstance().getMap(buildedGetMap);
				
				if(image != null) {					
					if ( !responseIgnored ) {
						img = BitmapFactory.decodeByteArray(image, 0, image.length);
						events.trigger(new Event("loadingsuccess", this));
					}
				} else {												
					if (!responseIgnored) {
						events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
					}
				}
			} catch(TileException e) {
				if (!responseIgnored){
					events.trigger(new Event("loadingerror", UrlAsyncLoadDirectory));
				}				
				Log.e("TileProviderRequesterThread", "downloadImage: " + e.getMessage() + "\n" + e);
				
				// On a TileException the previous bitmap is recycled but img keeps pointing to it.
				if (img != null) {
					img.recycle();
				}
			}
		}
		
		//reset the thread
		this.clearThread();
	}

}
