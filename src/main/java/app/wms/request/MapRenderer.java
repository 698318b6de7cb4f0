/*
 * Chooses one stored tile that answers a GetMap request and returns its bytes. getMap narrows a
 * copy of the providers by layer, then style, then format, then SRS. It throws a code specific to
 * the first filter that leaves no candidates. It then looks for a tile matrix whose tile size
 * equals the requested width and height, and asks that matrix for the tile index of the bbox. Only
 * the first requested layer and the first style take part in matching.
 */
package app.wms.request;

import app.wmts.TileException;
import app.wmts.TileIndex;
import app.wmts.TileMatrix;
import app.wmts.TileMatrixSet;
import app.wmts.TileProvider;

import java.util.Vector;

public class MapRenderer {
	protected TileProvider[] layers;

	public MapRenderer(TileProvider[] layers) {
		this.layers = layers;
	}

	/**
	 * Walks backwards so that removing by index does not shift entries still to be checked. The
	 * filters below work the same way and change the passed vector in place.
	 */
	private Vector<TileProvider> filterLayers(GetMapRequest req,
			Vector<TileProvider> candidates) {
		for (int i = candidates.size() - 1; i >= 0; i--) {
			TileMatrixSet matrixSet = candidates.get(i).getMatrixSet();
			if (req.getLayers()[0].compareTo(matrixSet.getLayer()) != 0)
				candidates.remove(i);
		}
		return candidates;
	}

	/**
	 * Copies the providers into a fresh vector so the filters' removals never touch the layers
	 * array.
	 */
	private Vector<TileProvider> toVector(TileProvider[] layers) {
		Vector<TileProvider> candidates = new Vector<TileProvider>(
				layers.length);
		for (int i = 0; i < layers.length; i++)
			candidates.add(layers[i]);
		return candidates;
	}

	private Vector<TileProvider> filterStyles(GetMapRequest req,
			Vector<TileProvider> candidates) {
		for (int i = candidates.size() - 1; i >= 0; i--) {
			TileMatrixSet matrixSet = candidates.get(i).getMatrixSet();
			if (req.getStyles()[0].compareTo(matrixSet.getStyle()) != 0)
				candidates.remove(i);
		}
		return candidates;
	}

	private Vector<TileProvider> filterFormat(GetMapRequest req,
			Vector<TileProvider> candidates) {
		for (int i = candidates.size() - 1; i >= 0; i--) {
			TileMatrixSet matrixSet = candidates.get(i).getMatrixSet();
			if (req.getFormat().compareTo(matrixSet.getFormat()) != 0)
				candidates.remove(i);
		}
		return candidates;
	}

	private Vector<TileProvider> filterSrs(GetMapRequest req,
			Vector<TileProvider> candidates) {
		for (int i = candidates.size() - 1; i >= 0; i--) {
			TileMatrixSet matrixSet = candidates.get(i).getMatrixSet();
			if (req.getSrs().compareTo(matrixSet.getCrs()) != 0)
				candidates.remove(i);
		}
		return candidates;
	}

	public byte[] getMap(GetMapRequest req) throws TileException {
		// Filtro el conjunto de capas por la capa solicitada
		Vector<TileProvider> candidates = filterLayers(req, toVector(layers));
		if (candidates.size() == 0)
			throw new TileException("LayerNotDefined",
					"El valor del par\ufffdmetro LAYERS es incorrecto");
		// Verifico que el estilo de la capa coincida
		candidates = filterStyles(req, candidates);
		if (candidates.size() == 0)
			throw new TileException("StyleNotDefined",
					"El valor del par\ufffdmetro STYLES es incorrecto");
		// Ahora verifico que esa capa tenga el servicio en el formato solicitado
		candidates = filterFormat(req, candidates);
		if (candidates.size() == 0)
			throw new TileException("InvalidFormat",
					"El valor del par\ufffdmetro FORMAT es incorrecto");
		// Ahora chequeo que el sistema de referencias sea correcto
		candidates = filterSrs(req, candidates);
		if (candidates.size() == 0)
			throw new TileException("InvalidSRS",
					"El valor del par\ufffdmetro SRS es incorrecto");

		// Ahora busco el tile que corresponde a los datos del request
		TileIndex index = null;
		// These flags pick the error reported when no tile is returned. widthIsOk is set when any
		// matrix has the requested tile width. heightIsOk is set only when width and height both
		// match. zoomNotAjusted is set when a matrix reported the bbox outside its bounds.
		boolean zoomNotAjusted = false;
		boolean heightIsOk = false;
		boolean widthIsOk = false;

		for (int i = 0; i < candidates.size(); i++) {
			TileProvider candidate = candidates.get(i);
			TileMatrixSet matrixSet = candidate.getMatrixSet();
			for (int j = 0; j < matrixSet.getMatrices().length; j++) {
				TileMatrix m = matrixSet.getMatrices()[j];
				if (req.getWidth() == m.getTileWidth()) {
					if (req.getHeight() == m.getTileHeight()) {
						try {
							// Other TileExceptions from getTileIndex are swallowed and the search
							// moves on to the next matrix. Only the out-of-bounds message, the
							// same one thrown at the end of this method, sets zoomNotAjusted.
							index = m.getTileIndex(req.getBbox(),
									TileMatrix.TOP_LEFT_CORNER);
						} catch (TileException ex) {
							if (ex.getMessage().compareTo(
									"Tile fuera de los l\ufffdmites del mapa") == 0)
								zoomNotAjusted = true;
						}
						// The first matrix, in candidate then matrix order, that yields an index
						// wins. index stays null until then, so a stale index is never reused.
						if (index != null)
							return candidate.getTile(index);
						// Si todavia no había encontrado un tile con ese ancho y
						// alto
						heightIsOk = true;
						widthIsOk = true;
					} else
						widthIsOk = true;
				}
			}
		}
		// Checks run in this order. For example, a request whose width matches no matrix reports
		// WIDTH even if its height is also wrong, and an out-of-bounds bbox is reported only when
		// some matrix matched both sizes.
		if (widthIsOk == false)
			throw new TileException("InvalidParameterValue",
					"El valor del par\ufffdmetro WIDTH es incorrecto");
		if (heightIsOk == false)
			throw new TileException("InvalidParameterValue",
					"El valor del par\ufffdmetro HEIGHT es incorrecto");
		if (zoomNotAjusted)
			throw new TileException("", "Tile fuera de los l\ufffdmites del mapa");
		throw new TileException("",
				"El tile solicitado no se ajusta a ninguna de las matrices de tiles de la capa");
	}
}
