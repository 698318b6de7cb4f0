/*
 * Checked exception for GeoJSON property and lookup errors, built from a message.
 */
package app.geojson;

public class GeoJsonException extends Exception{
	
	private Throwable cause;
	
	public GeoJsonException(String message){
		super(message);
	}
	
	@Override
	public Throwable getCause() {
		return this.cause;
	}

}
