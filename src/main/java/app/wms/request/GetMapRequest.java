/*
 * Validates the parameters of a WMS GetMap request and holds them, and can also rebuild a GetMap
 * query string from such values. The constructor runs each static validate method in turn. Any of
 * them can throw a TileException carrying an OGC-style code. After validation, the constructor
 * pads the style list to one entry per layer. The static validators and buildUrl need no instance,
 * so callers can use them on their own.
 */
package app.wms.request;

import app.wmts.TileException;

public class GetMapRequest extends BaseRequest {
	public static String supportedVersions[] = { "1.1.1" };
	private static String requestName[] = { "GetMap" };
	/**
	 * Accepted EXCEPTIONS values in both short and MIME form; validateExceptions returns the
	 * matching entry from this table, not the caller's spelling.
	 */
	private static String exceptionNames[] = { "INIMAGE",
			"application/vnd.ogc.se_inimage", "XML",
			"application/vnd.ogc.se_xml", "BLANK",
			"application/vnd.ogc.se_blank" };
	/**
	 * Receives the validated VERSION value in the constructor.
	 */
	private String url;

	private String layers[];

	private String styles[];

	private String srs;

	/**
	 * Four values in the order xmin, ymin, xmax, ymax, as checked by validateBbox and written by
	 * buildUrl.
	 */
	private double[] bbox;

	private String format;

	private boolean transparent;

	private int width;

	private int height;

	private String exceptions;

	public GetMapRequest(String version, String[] layers, String[] styles,
			String srs, double[] bbox, String format, boolean transparent,
			int width, int height, String exceptions) throws TileException {
		request = requestName[0];
		this.url = validateVersion(version);
		// Layers are validated before styles because validateStyles reads layers.length, which
		// requires a non-null array.
		this.layers = validateLayers(layers);
		this.styles = validateStyles(styles, layers);
		this.srs = validateSrs(srs);
		this.bbox = validateBbox(bbox);
		this.format = validateFormat(format);
		this.transparent = transparent;
		this.width = validateWidth(width);
		this.height = validateHeight(height);
		this.exceptions = validateExceptions(exceptions);

		// Pads styles to one entry per layer, turning empty or absent entries into "default"; e.g.
		// layers {a,b,c} with styles {x,""} gives {x,default,default}. validateStyles has already
		// ensured styles is not longer than layers.
		String[] stylesComplete = new String[layers.length];
		for (int i = 0; i < stylesComplete.length; i++) {
			if (i < styles.length) {
				if (styles[i].compareTo("") == 0) {
					stylesComplete[i] = "default";
				} else {
					stylesComplete[i] = styles[i];
				}
			} else
				stylesComplete[i] = "default";
		}
		this.styles = stylesComplete;

	}

	/**
	 * Rejects zero and negative sizes; any positive value passes here, and MapRenderer later
	 * requires an exact match with a matrix tile width.
	 */
	public static int validateWidth(int w) throws TileException {
		if (w <= 0)
			throw new TileException("InvalidParameterValue",
					"El valor del par\ufffdmetro WIDTH es incorrecto");
		return w;
	}

	/**
	 * Distinguishes a missing VERSION (null) from an empty one; any non-empty text is accepted,
	 * and supportedVersions is not consulted.
	 */
	public static String validateVersion(String s) throws TileException {
		if (s == null)
			throw new TileException("MissingParameterValue",
					"Par\ufffdmetro VERSION no especificado");
		if (s.compareTo("") == 0)
			throw new TileException("InvalidParameterValue",
					"El valor del par\ufffdmetro VERSION es incorrecto");
		return s;
	}

	/**
	 * Builds a GetMap query from the given values without validating them, and always writes the
	 * version as 1.1.1. A base url without "?" gets "?" appended, otherwise "&", so existing query
	 * parameters are kept. Layer and style lists are joined with commas, and the bbox values use
	 * Java's default double formatting.
	 */
	public static String buildUrl(String url, String[] layers, String[] styles,
			String srs, double[] bbox, String format, boolean transparent,
			int width, int height, String exceptions) {
		String getMapRequest = "";
		if (url.indexOf("?") == -1) {
			getMapRequest = url + "?";
		} else {
			getMapRequest = url + "&";
		}
		getMapRequest += "SERVICE=WMS";
		getMapRequest += "&REQUEST=GetMap";
		getMapRequest += "&VERSION=1.1.1";
		getMapRequest += "&LAYERS=";
		for (int i = 0; i < layers.length; i++) {
			if (i == 0) {
				getMapRequest += layers[i];
			} else {
				getMapRequest += "," + layers[i];
			}
		}
		getMapRequest += "&STYLES=";
		for (int i = 0; i < styles.length; i++) {
			if (i == 0) {
				getMapRequest += styles[i];
			} else {
				getMapRequest += "," + styles[i];
			}
		}

		getMapRequest += "&SRS=" + srs;
		getMapRequest += "&BBOX=";
		getMapRequest += bbox[0];
		getMapRequest += "," + bbox[1];
		getMapRequest += "," + bbox[2];
		getMapRequest += "," + bbox[3];
		getMapRequest += "&FORMAT=" + format;
		getMapRequest += "&WIDTH=" + width;
		getMapRequest += "&HEIGHT=" + height;
		getMapRequest += "&TRANSPARENT=" + transparent;
		getMapRequest += "&EXCEPTIONS=" + exceptions;

		return getMapRequest;
	}

	/**
	 * Requires exactly four numbers with min strictly below max on both axes, so a zero-width or
	 * zero-height box is rejected.
	 */
	public static double[] validateBbox(double[] bbox) throws TileException {
		if (bbox == null)
			throw new TileException("MissingParameterValue",
					"Par\ufffdmetro BBOX no especificado");
		if (bbox.length != 4)
			throw new TileException("InvalidParameterValue",
					"El par\ufffdmetro BBOX no est\ufffd formado por cuatro valores");
		if (bbox[0] >= bbox[2])
			throw new TileException("InvalidParameterValue",
					"El par\ufffdmetro BBOX especifica un valor Xmin mayor o igual al valor Xmax");
		if (bbox[1] >= bbox[3])
			throw new TileException("InvalidParameterValue",
					"El par\ufffdmetro BBOX especifica un valor Ymin mayor o igual al valor Ymax");
		return bbox;
	}

	/**
	 * A null array means LAYERS is missing; any null or empty entry is reported as
	 * LayerNotDefined. An empty array passes.
	 */
	public static String[] validateLayers(String[] layers)
			throws TileException {
		if (layers == null)
			throw new TileException("MissingParameterValue",
					"Par\ufffdmetro LAYERS no especificado");
		for (int i = 0; i < layers.length; i++)
			if (layers[i] == null || layers[i].compareTo("") == 0)
				throw new TileException("LayerNotDefined",
						"El valor del par\ufffdmetro LAYERS es incorrecto");
		return layers;
	}

	/**
	 * Styles may be shorter than layers, since the constructor fills the rest with "default", but
	 * never longer.
	 */
	public static String[] validateStyles(String[] styles, String[] layers)
			throws TileException {
		if (styles == null)
			throw new TileException("MissingParameterValue",
					"Par\ufffdmetro STYLES no especificado");
		if (styles.length > layers.length)
			throw new TileException("InvalidParameterValue",
					"El par\ufffdmetro STYLES consta de m\ufffds valores que el par\ufffdmetro LAYERS");
		return styles;
	}

	public static int validateHeight(int h) throws TileException {
		if (h <= 0)
			throw new TileException("InvalidParameterValue",
					"El valor del par\ufffdmetro HEIGHT es incorrecto");
		return h;
	}

	/**
	 * A null SRS and an empty SRS give different codes; the value is not checked against known
	 * systems here.
	 */
	public static String validateSrs(String srs) throws TileException {
		if (srs == null)
			throw new TileException("MissingParameterValue",
					"Par\ufffdmetro SRS no especificado");
		if (srs.compareTo("") == 0)
			throw new TileException("InvalidSRS",
					"El valor del par\ufffdmetro SRS es incorrecto");
		return srs;
	}

	/**
	 * A null FORMAT and an empty FORMAT give different codes; any non-empty format passes and is
	 * matched later against the tile sets.
	 */
	public static String validateFormat(String format) throws TileException {
		if (format == null)
			throw new TileException("MissingParameterValue",
					"Par\ufffdmetro FORMAT no especificado");
		if (format.compareTo("") == 0)
			throw new TileException("InvalidFormat",
					"El valor del par\ufffdmetro FORMAT es incorrecto");
		return format;
	}

	/**
	 * Matches case-insensitively and returns the canonical entry, e.g. "inimage" yields "INIMAGE".
	 * A null value defaults to "XML", and anything unmatched throws.
	 */
	public static String validateExceptions(String exception)
			throws TileException {
		if (exception != null) {
			for (int i = 0; i < exceptionNames.length; i++) {
				if (exception.compareToIgnoreCase(exceptionNames[i]) == 0)
					return exceptionNames[i];
			}
			throw new TileException("InvalidParameterValue",
					"El valor del par\ufffdmetro EXCEPTIONS es incorrecto");
		} else
			return "XML";
	}

	public String[] getLayers() {
		return layers;
	}

	/**
	 * Returns the padded array built in the constructor, one style per layer.
	 */
	public String[] getStyles() {
		return styles;
	}

	public String getSrs() {
		return srs;
	}

	public double[] getBbox() {
		return bbox;
	}

	public String getFormat() {
		return format;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
