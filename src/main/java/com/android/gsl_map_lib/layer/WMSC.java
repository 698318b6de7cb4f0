package com.android.gsl_map_lib.layer;

import android.os.Environment;

import app.wmts.TileMatrix;
import app.wmts.TileMatrixSet;
import app.wmts.TileProvider;
import app.cache.asset.AssetSourceCacheItem;
import app.cache.file.SourceCacheItem;
import app.wms.WmsService;
import cache.CacheTileSource;
import wms.WmsTileSource;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Defines a WMSC layer whose tiles are described by a tile matrix set built
 * from the selected {@link TileSet}. The requester type given to the constructor
 * decides where the tiles are read from. The tiles path defaults to "tiles" and
 * can be changed with the {@link #setPath(String)} method.
 */
public class WMSC extends WMS {
	
	private ArrayList<TileSet> tileSets = new ArrayList<TileSet>();
	private int selectedTileSetIndex = -1;
	protected int requesterType = 0;
	
	private String tileMatrixSetInfoIdentifier = null;
	private String tileMatrixSetInfoTitle = null;
	private String tileMatrixSetInfoStyle = "default";
	/**
	 * Tile matrix set layer whose tile source is chosen by the requester type; tiles are read
	 * under the path "tiles" by default.
	 */
	private String tileMatrixSetInfoCRS = "EPSG:4326";
	
	public String _path = "tiles";
	
	/**
	 * The parent constructor already calls init(), but this class's field initializers run
	 * afterwards and reset the identifier to null, so init() must run again here.
	 */
	public WMSC(String name, String url, boolean isBaseLayer, int requesterType) {
		super(name, url, isBaseLayer);		
		this.requesterType = requesterType;
		init();
	}
	
	/**
	 * Applies the requester type. The types 1, 2 and 4 submit the tile requests;
	 * any other type than 0 is reset to 0.
	 */
	protected void applyRequesterType(int type) {
		// Type 3 falls into the default branch and is stored as 0, so it never submits a request
		// from here.
		switch (type) {
		case 0:
			this.requesterType = type;
			break;
		case 1:
		case 2:
		case 4:
			this.requesterType = type;
			submitRequest();
			setActiveLoadingIconControl(false);
			break;
		default:
			this.requesterType = 0;
		}
	}
	
	/**
	 * Adds a new TileSet to the group of tile sets defined for the WMSC 
	 * @param pTileSet - The TileSet that is going to be added.
	 */
	public void addTileSet(TileSet pTileSet) {
		tileSets.add(pTileSet);
		// The first tile set added is selected and applied straight away.
		if (tileSets.size()==1) setSelectedTileSet(0);
	}
	
	/**
	 * Applies the defined TileSet to the WMSC.
	 */
	public void applySelectedTileSet() {
		Map map = getMap();
		TileSet tileSet = getSelectedTileSet();
		// With no tile set yet there is nothing to apply; addTileSet applies the first one.
		if (tileSet == null)
			return;
		setMaxExtent(tileSet.getMaxExtent());
		changeProjection(tileSet.getProjection());
		setRequestParam("FORMAT", tileSet.getFormat());
		tileWidth = tileSet.getTileWidth();
		tileHeight = tileSet.getTileHeight();
		// New resolutions are set first, the tile requests are built on them, then the current
		// extent is set again so it is recomputed against them.
		if (map!=null && tileSet!=null) {
			map.setResolutions(tileSet.getResolutionList());
			applyRequesterType(requesterType);
			if (map.getExtent()!=null) {
				map.setExtent(map.getExtent());
			}
		}
	}
	
	/**
	 * Submits the tile requests: 1 reads from the assets, 2 from the external storage,
	 * 3 from the WMS service and 4 from the external storage falling back to the WMS service.
	 */
	protected void submitRequest() {
		if (requesterType == 1) submitAssetsRequest();
		else if (requesterType == 2) submitExternalStorageRequest();
		else if(requesterType == 3) submitWmsRequest();
		else if (requesterType == 4) submitCombinedRequest();
	}
	
	protected TileMatrixSet buildTileMatrixSet() {
		// Builds one tile matrix per zoom level; the tile set must list at least as many
		// resolutions as the map has zoom levels.
		int numOverviews = map.getNumZoomLevels();
		TileMatrix[] tileMatrices = new TileMatrix[numOverviews];
		double matrixWidth = maxExtent.getMaxX() - maxExtent.getMinX();
		double matrixHeight = maxExtent.getMaxY() - maxExtent.getMinY();
		double currentScale;
		double currentResolution;
		
		String mimeType;
	    long tilesX, tilesY;
		
		for (int z=0; z<numOverviews; z++) {
	      currentResolution = getSelectedTileSet().getResolutionList().get(z);
	      // Tile counts are truncated. Example: width 360, tileWidth 256, resolution 0.703125
	      // gives 360/180 = 2 tiles.
	      tilesX = (long)(matrixWidth/(tileWidth * currentResolution));
	      tilesY = (long)(matrixHeight/(tileHeight * currentResolution));
	      currentScale = map.getActualScaleFromResolution(map.getResolutions().get(z));
		  tileMatrices[z] = new TileMatrix(""+z, z, currentScale, currentResolution, 
				  new double[] {maxExtent.getMinX(), maxExtent.getMaxY()}, tileWidth, tileHeight, tilesX, tilesY, null);
		}
		
		String format = getSelectedTileSet().getFormat();
	    // JPEG is checked before PNG; any other format is used as the mime type as it is.
	    if (format.toLowerCase().contains("jpeg") || format.toLowerCase().contains("jpg")) mimeType = "image/jpeg";
	    else if (format.toLowerCase().contains("png")) mimeType = "image/png";
	    else mimeType = format;
		
	    // For the assets the mime type is written with '_' instead of '/'.
	    if (requesterType == 1) {
	    	String[] mimeTypes = mimeType.split("/");
			if (mimeTypes.length==2) mimeType = mimeTypes[0]+"_"+mimeTypes[1];
	    }
	    
		TileMatrixSet tmSet = new TileMatrixSet(getTileMatrixSetInfoIdentifier(),
				  getTileMatrixSetInfoTitle(), getLayersNames(), getTileMatrixSetInfoStyle(), 
				  mimeType, null, getTileMatrixSetInfoCRS(), 
				  new double[] {maxExtent.getMinX(), maxExtent.getMinY(), maxExtent.getMaxX(), maxExtent.getMaxY()},
				  null, tileMatrices);
		return tmSet;
	}
	
	protected void submitAssetsRequest() {
		TileMatrixSet tMSet = buildTileMatrixSet();
		AssetSourceCacheItem cacheItem = new AssetSourceCacheItem("0", tMSet, false, -1, _path, getSelectedTileSet().getFormat(), map.getContext().getAssets());
		TileProvider wmsc = new CacheTileSource("0", tMSet, cacheItem);
		TileProvider[] list = {wmsc};
		WmsService.initialize(list);
	}
	
	protected void submitExternalStorageRequest() {
		TileMatrixSet tMSet = buildTileMatrixSet();
		SourceCacheItem cacheItem = new SourceCacheItem("0", tMSet, false, -1, 
				Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+_path, getSelectedTileSet().getFormat());
		TileProvider wmsc = new CacheTileSource("0", tMSet, cacheItem);
		TileProvider[] list = {wmsc};
		WmsService.initialize(list);
	}

	protected void submitWmsRequest() {
		TileMatrixSet tMSet = buildTileMatrixSet();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("LAYERS", getLayersNames());
		WmsTileSource wmsc = new WmsTileSource("0", tMSet, baseUrl, params);
		TileProvider[] list = {wmsc};
		WmsService.initialize(list);
	}
	
	public int getRequesterType() {
		return requesterType;
	}
	
	/**
	 * Returns the TileSet that is currently selected.
	 * @return The selected TileSet or null if there aren't.
	 */
	public TileSet getSelectedTileSet() {
		return (selectedTileSetIndex>=0 && selectedTileSetIndex<tileSets.size() ? tileSets.get(selectedTileSetIndex) : null);
	}

	/**
	 * Gets the CRS of the TileMatrixSetInfo(TMSI) to be generated.
	 * @return The CRS of the TMSI.
	 */
	public String getTileMatrixSetInfoCRS() {
		return tileMatrixSetInfoCRS;
	}

	/**
	 * Gets the identifier of the TMSI to be generated.
	 * @return The identifier of the TMSI.
	 */
	public String getTileMatrixSetInfoIdentifier() {
		return tileMatrixSetInfoIdentifier;
	}

	/**
	 * Gets the style of the TMSI to be generated.
	 * @return The style of the TMSI.
	 */
	public String getTileMatrixSetInfoStyle() {
		return tileMatrixSetInfoStyle;
	}

	/**
	 * Gets the title of the TMSI to be generated.
	 * @return The title of the TMSI.
	 */
	public String getTileMatrixSetInfoTitle() {
		return tileMatrixSetInfoTitle;
	}
	
	protected void submitCombinedRequest() {
		TileMatrixSet tMSet = buildTileMatrixSet();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("LAYERS", getLayersNames());
		WmsTileSource wmsSource = new WmsTileSource("0", tMSet, baseUrl, params);
		SourceCacheItem cacheItem = new SourceCacheItem("1", tMSet, false, -1, 
				Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+_path, getSelectedTileSet().getFormat());
		CacheTileSource cacheSource = new CacheTileSource("1", tMSet, cacheItem);
		// Tiles are read from external storage first, and the WMS source is only used when the
		// cache has none.
		cacheSource.setFallback(wmsSource);
		TileProvider[] list = {cacheSource};
		WmsService.initialize(list);
	}	

	public void init() {
		this.setType("WMSC");
		this.setIsBaseLayer(true);
		// Example: type "WMSC" and name "base" give "WMSC_base_tileSetInfoID".
		tileMatrixSetInfoIdentifier = this.getType()+"_"+this.getName()+"_tileSetInfoID";
	}
	
	public void setMap(Map map) {
		// The map is set first so applySelectedTileSet and the request builders can read it, and
		// the providers are registered there, once a tile set is selected, before super.setMap
		// requests the first tiles.
		this.map = map;
		applySelectedTileSet();
		super.setMap(map);
	}
	
	public void setPath(String path) {
		this._path = path;
	}
	
	/**
	 * Sets a TileSet as the selected tile set to load the content.
	 * @param index - A {@link int} indicating the index of the TileSet to select. 
	 */
	public void setSelectedTileSet(int index) {
		// Out-of-range indexes are ignored, leaving the current selection unchanged.
		if (index>=0 && index<tileSets.size()) {
			selectedTileSetIndex = index;
			applySelectedTileSet();
		}
	}

}
