package app.wms.request;

/**
 * Clase base de todos los Request de WMS
 */
public abstract class BaseRequest {
	/**
	 * Every request subclass reports service "WMS" unless it reassigns the field.
	 */
	protected static String[] serviceNames = { "WMS" };

	protected String request;

	protected String service = serviceNames[0];
}
