package wms;

import android.util.Log;

import app.wms.request.GetMapRequest;
import app.wmts.TileException;
import app.wmts.TileIndex;
import app.wmts.TileMatrixSet;
import app.wmts.TileProvider;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Tile provider that builds one WMS GetMap request per tile from the tile matrix set bounds and
 * size, and returns the raw response bytes.
 */
public class WmsTileSource extends TileProvider {
	
	// Referencia al servicio WMS
	private String url;
	
	// Referencia a la capa, estilo del servicio WMS
	private String[] layers;
	private String[] styles;
	
	// Sistema de referencia del servicio WMS
	private String srs;
	
	// Indica si hacemos uso del atributo transparent en la consulta al WMS
	private boolean transparent;
	
	/**
	 * Each entry in params overrides the matrix set value only when present; a null map or missing
	 * key falls back to the matrix layer, style and CRS, and transparent defaults to false.
	 */
	public WmsTileSource(String name, TileMatrixSet matrix, String url, HashMap<String, String> params) {
		super(name, matrix);

		this.url = url;
		
		// Si no se definen parámetros a través del servicio, tomasmos las capas, estilo y SRS
		// de la matriz de teselas
		if (params != null && params.get("LAYERS") != null)
			layers = new String[] {params.get("LAYERS")};
		else
			layers = new String[] {matrixSet.getLayer()};
		
		if (params != null && params.get("STYLES") != null)
			styles = new String[] {params.get("STYLES")};
		else
			styles = new String[] {matrixSet.getStyle()};
		
		if (params != null && params.get("SRS") != null)
			srs = params.get("SRS");
		else
			srs = matrixSet.getCrs();
		
		if (params != null && params.get("TRANSPARENT") != null)
			transparent = Boolean.parseBoolean(params.get("TRANSPARENT"));
		else
			transparent = false;
	}
		
	/**
	 * Transforma una coordenada a metros a su correspondiente lat/long.
	 */
	private double[] metersToLatLon(double mx, double my){
		// Returns {lon, lat} in degrees. 20037508.34 is half the spherical Mercator extent, so mx
		// = 20037508.34 gives lon 180 and my = 0 gives lat 0.
		double[] ret = new double[2];
		
	    double lon = (mx / 20037508.34) * 180;
	    double lat = (my / 20037508.34) * 180;

	    // Inverse Mercator: the linear value is turned into a true latitude, so lat stays inside
	    // about ±85 degrees even at the map edge.
	    lat = 180/Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
	    
	    ret[0] = lon;
	    ret[1] = lat;
	    return ret;
	}
	
	/**
	 * Genera la URL de consulta de la teselas, a través del servicio WMS.
	 */
	private String buildUrl(final TileIndex tile) {
		double[] bbox = null;

		String srs = this.srs;
		
		bbox = matrixSet.getTileBounds(tile);
		
		// Bounds in EPSG:900913 metres are sent as EPSG:4326 degrees; the local srs replaces the
		// field only for this request. The converted values are written back into the array
		// returned by getTileBounds.
		if (this.srs.compareTo("EPSG:900913") == 0) {
			srs = "EPSG:4326";
			
			double[] minxy = metersToLatLon(bbox[0], bbox[1]);
			double[] maxxy = metersToLatLon(bbox[2], bbox[3]);
			
			bbox[0] = minxy[0];
			bbox[1] = minxy[1];
			bbox[2] = maxxy[0];
			bbox[3] = maxxy[1];
		}
		
		// Pixel size is taken from the matrix at the tile's zoom, so the zoom must be a valid
		// index into getMatrices().
		int tileWidth = matrixSet.getMatrices()[tile.getZoom()].getTileWidth();
		int tileHeight = matrixSet.getMatrices()[tile.getZoom()].getTileHeight();

		String format = matrixSet.getFormat();
		
		// Exception format requested from the server; an XML error body then fails the content
		// type check in fetchTile.
		String exCode = "XML";
		
		return GetMapRequest.buildUrl(this.url, this.layers, this.styles, srs, bbox, format, this.transparent, tileWidth, tileHeight, exCode);
	}
	
	@Override
	protected byte[] fetchTile(final TileIndex tile) throws TileException {
		byte[] data = null;
		
		// Obtenemos la url de la tesela a solicitar
		String url = buildUrl(tile);
	
		Log.i(this.getClass().getName(), Thread.currentThread().getName() + " / " + this.name + " / " + "Petici\ufffdn al WMS: " + url + " / ");
		
		String type;
		
    	try {
	        // Abrimos la conexión y leemos la respuesta del WMS.
    		URL wmsUrl = new URL(url);
	        URLConnection con = wmsUrl.openConnection();
	        con.setDoInput(true);
	        con.setDoOutput(false);
	        
	        InputStream is = con.getInputStream();
	        
	        type = con.getContentType();

        	// The read buffer starts at 100 KB and doubles each time a read fills it exactly, so a
        	// response of any size is read whole.
        	int maxSize = 100 * 1024;

        	byte[] buffer  = new byte[maxSize];
        	byte[] baux = null;
        	
        	int idx = 0;
        	int nread = 0;
        	
        	while (nread != -1) {
        		Thread.yield();
        		
        		nread = is.read(buffer, idx, maxSize - idx);
        		if (nread != -1) {
        			// A full buffer is copied into a buffer twice the size before the next read,
        			// which then has maxSize - idx bytes of room again.
        			if (idx + nread == maxSize) {
		    			baux = new byte[maxSize];			    			
		    			System.arraycopy(buffer, 0, baux, 0, buffer.length);
		    			
		    			buffer = new byte[2 * maxSize];
		    			System.arraycopy(baux, 0, buffer, 0, baux.length);
		    			
		    			maxSize *= 2;
        			}
        			idx += nread;
        		}
        	}
        	
			is.close();
			
			// Cuts the buffer down to exactly the bytes read.
			baux = new byte[idx];
			System.arraycopy(buffer, 0, baux, 0, baux.length);
			
        	data = baux;
    	} catch (Exception e) {
    		// Any I/O or URL failure becomes a TileException; the cause is not kept.
    		throw new TileException("", "Error al solicitar el tile al WMS.");
    	}
    	
    	// The response is accepted only when its content type contains the expected format, so a
    	// server error page is rejected.
    	if (type.indexOf(matrixSet.getFormat()) == -1)
    		throw new TileException("", "Error al solicitar el tile al WMS.");
    	
		return data;
	}

	@Override
	public String toString() {
		String s = getClass().getSimpleName() + ":\n";
		s += " - identificador: " + this.name + "\n";
		s += " - URL: " + this.url;

		return s;
	}
}
