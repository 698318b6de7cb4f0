package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Style;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.WMSLayer;
import com.android.gsl_map_lib.tile.ResizeTransitionWMSTile;
import com.android.gsl_map_lib.tile.WMSTile;

import java.util.ArrayList;

/**
 * WMS layer that builds GetMap URLs from an ordered list of request parameters and lays out a grid
 * of tiles covering the map extent plus a buffer.
 */
public class WMS extends Grid implements ActionListener {
	
	protected String serviceType = "OGC:WMS";
	private String version = "1.1.0";
	private ArrayList<String> requestParamNames = new ArrayList<String>();
	private ArrayList<String> requestParamValues = new ArrayList<String>();
	private ArrayList<WMSLayer> layers = new ArrayList<WMSLayer>();	
	private boolean updateParamsOnRefresh = true;
	protected String baseUrl;
	protected Bitmap defaultTileImage = null;
	private boolean loadingTiles = false;
	
	private boolean removePendingOnLoad = true; 
	
	/**
	 * Constructs a WMS layer from an URL and a name. 
	 * @param name - A {@link String} specifying the name of the layer.
	 * @param url - A {@link String} with the URL of the layer.
	 */
	public WMS(String name, String url) {
		super(name);
		this.baseUrl = url;		
		// Runs before init() so the default parameters come first in every request URL, in the
		// order set below.
		initRequestParams();
		this.init();
	}
	
	/**
	 * Constructs a WMS layer from an URL and a name with an option 
	 * to indicate if it can act as a base layer.
	 * @param name - A {@link String} specifying the name of the layer.
	 * @param url - A {@link String} with the URL of the layer.
	 * @param isBaseLayer - A {@link boolean} indicating if the layer can act as a base layer or not.
	 */
	public WMS(String name, String url, boolean isBaseLayer) {
		super(name, isBaseLayer);
		this.baseUrl = url;		
		initRequestParams();	
		this.init();
	}
	
	private void initRequestParams() {
		setRequestParam("TRANSPARENT", "true");
		setRequestParam("VERSION", version);
		setRequestParam("BGCOLOR", "0xFFFFFF");
		setRequestParam("SERVICE", "WMS");
		setRequestParam("REQUEST", "GetMap");
		// This value is already percent-encoded because getRequest appends parameter values to the
		// URL as they are.
		setRequestParam("EXCEPTIONS", "application%2Fvnd.ogc.se_inimage");
		setRequestParam("FORMAT", "image%2Fpng");
	}
	
	public boolean actionPerformed(Event e) {
		
		// Only "tileloaded" events from the tiles registered in createTile are handled; every
		// other event is ignored.
		if (!e.getType().equals("tileloaded")) return false;
		
		events.trigger(new Event("layerloaded", this));
		// When true, pending layer requests are dropped after every single tile load; when false,
		// only once all tiles have loaded.
		if (removePendingOnLoad) {
			getMap().removePendingLayerRequests();
		}
		if (isLoaded()) {
			if (!removePendingOnLoad) {
				getMap().removePendingLayerRequests();
			}			
			events.trigger(new Event("alltilesloaded", this)); 
			if (getMap()!=null) {
				getMap().getEvents().trigger(new Event("alltilesloaded"));
			}						
			setLoadingTiles(false);
		} 
		return false;
	}
	
	/**
	 * Adds a WMSLayer to the service.
	 * @param layer - A {@link WMSLayer} to be added to the service.
	 * @return An integer with the index of the layer that has been added.
	 */
	public int addLayer(WMSLayer layer) {
		return addLayer(layer, true);
	}
	
	/**
	 * Adds a WMSLayer to the service.
	 * @param layer - A {@link WMSLayer} to be added to the service.
	 * @param refreshMap - Indicates if a refresh on the associate map should be made.
	 * @return An integer with the index of the layer that has been added.
	 */
	public int addLayer(WMSLayer layer, boolean refreshMap) {
		layers.add(layer);
		layer.setService(this);
		// Rebuilds the LAYERS and STYLES parameters so the new layer shows up in the next request.
		refresh();
		if (refreshMap && this.map!=null) {
			this.map.refreshMap();
		}
		return layers.size()-1;
	}
	
	/**
	 * Changes the projection that the map is using.
	 * @param projnName - A {@link String} with the name of the proposed projection.
	 */
	public void changeProjection(String projnName) {
		super.changeProjection(projnName);
	}
	
	/**
	 * Compares the versions of the WMS service. 
	 * @param v2 - A {@link String} with the version of the WMS service to be compared.
	 * @return An integer with 1 when this version is lower than the given one, 0 if they are equal and -1 if this version is higher.
	 */
	public int compareVersion(String v2) {
		// Both versions must have three numeric dot-separated parts, or parsing throws. Example:
		// this "1.1.0" against "1.3.0" gives 1, and against "1.1.0" gives 0.
		int toRet = -1;
		
		String[] cVersion = getRequestParamValue("VERSION").split("\\.");
		int vM1 = Integer.parseInt(cVersion[0]),
				vm1 = Integer.parseInt(cVersion[1]),
				vr1 = Integer.parseInt(cVersion[2]);
		String[] tVersion = v2.split("\\.");
		int vM2 = Integer.parseInt(tVersion[0]),
				vm2 = Integer.parseInt(tVersion[1]),
				vr2 = Integer.parseInt(tVersion[2]);
		
		if (vM1<vM2) toRet = 1;
		else if(vM1==vM2) {
			if (vm1<vm2) toRet = 1;
			else if (vm1==vm2) {
				if (vr1<vr2) toRet = 1;
				else if(vr1==vr2) toRet = 0;
			}
		}
		
		return toRet;
	}
	
	/**
	 * Creates a WMSTile. This method is called from {@link #initTileMatrix()}.
	 * @param colIndex - The index of the column in the matrix which the new tile belongs to.
	 * @param rowIndex - The index of the row in the matrix which the new tile belongs to.
	 * @param position - A {@link Pixel} indicating the position of the new tile (upper left corner) in the canvas. 
	 * @return The new {@link WMSTile}.
	 */
	public WMSTile createTile(int colIndex, int rowIndex, Pixel position) {
		WMSTile newTile = null;
		
		// With the "resize" transition, tiles keep and scale their old image instead of being
		// cleared.
		if (transitionEffect!=null && transitionEffect.equals("resize")) {
			newTile = new ResizeTransitionWMSTile(colIndex, rowIndex, position,this);
		} else newTile = new WMSTile(colIndex, rowIndex, position,this);
		
		// Registering here is what routes each tile load into actionPerformed.
		newTile.getEvents().register(this, "tileloaded");
		return newTile;
	}
	
	/**
	 * Gets the default image for tiles.
	 * @return A {@link Bitmap} with the default image for the tiles.
	 */
	public Bitmap getDefaultTileImage() {
		return defaultTileImage;
	}
	
	/**
	 * Gets a WMSLayer of the service, given the index.
	 * @param i - The index of the WMSLayer to be retrieved. 
	 * @return A {@link WMSLayer} with the layer.
	 */
	public WMSLayer getLayer(int i) {
		return layers.get(i);
	}
	
	/**
	 * Gets a {@link String} with names of the layers separated by commas.
	 * @return  A {@link String} with names of the layers separated by commas
	 */
	public String getLayersNames() {
		// Layers with a null names string are skipped, so no empty entries appear between commas.
		// Example: "roads", null, "rivers" gives "roads,rivers".
		String n = "";
		for(int i=0; i<layers.size(); i++) {
			String tN = layers.get(i).getNamesString();
			if (tN!=null) {
				if (n.compareTo("")!=0) {					
					n += ",";
				}
				n += tN;
			}
		}
		return n;
	}
	
	/**
	 * Gets a {@link String} with the styles of the layers separated by commas. 
	 * @return A {@link String} with the styles of the layers separated by commas
	 */
	public String getLayersStyles() {
		String n = "";
		for(int i=0; i<layers.size(); i++) {
			String tS = layers.get(i).getStylesString();
			if (tS!=null) {
				if (n.compareTo("")!=0) {					
					n += ",";
				}
				n += tS;
			}
		}
		return n;
	}
	
	/**
	 * Gets the number of layers defined for the service.
	 * @return An integer with the number of layers defined for the service.
	 */
	public int getNumLayers() {
		return layers.size();
	}
	
	/**
	 * Gets a request for a given {@link Extent} and size. 
	 * @param width - The width of the request.
	 * @param height - The height of the request.
	 * @param bbox - The extent for the request.
	 * @return A {@link String} defining a request.
	 */
	public String getRequest(int width, int height, Extent bbox) {		
		// Appends to an existing query string when the base URL already has one.
		String url = baseUrl + (baseUrl.contains("?") ? "&" : "?");
		
		for(int rp=0; rp<requestParamNames.size(); rp++) {
			String name = getRequestParamName(rp);
			String value = getRequestParamValue(name);
			// Parameters with a null or empty name are left out of the URL.
			if (name==null || name.compareTo("")==0) continue;
			url += name+"="+value+"&";
		}
		
		// The result of this comparison is not used.
		getProjection().compareTo(bbox.getProjection());
		
		// Geographic projections from 1.3.0 on put latitude first, so the axes are swapped:
		// BBOX=minY,minX,maxY,maxX.
		if (isLatLon()) {
			url +="BBOX="+bbox.getMinY()+","+bbox.getMinX()+","+bbox.getMaxY()+","+bbox.getMaxX()+"&";
		}
		else {
			url +="BBOX="+bbox.getMinX()+","+bbox.getMinY()+","+bbox.getMaxX()+","+bbox.getMaxY()+"&";
			
		}
		
		// 1.3.0 and later name the projection CRS; older versions name it SRS.
		if (compareVersion("1.3.0")<=0) {
			url +="CRS="+getProjection()+"&";
		} else url +="SRS="+getProjection()+"&";
		
		url +="WIDTH="+width+"&";
		
		url +="HEIGHT="+height;
		
		return url;		
	}
	
	public String getRequestParamName(int i) {
		return requestParamNames.get(i);
	}
	
	public String getRequestParamValue(String name) {		
		String toRet = null;
		int index = requestParamNames.indexOf(name);
		if (index>=0) toRet = requestParamValues.get(index);
		return toRet;
	}
	
	public void init() {
		this.setType("WMS");
	}
	
	public void initTileMatrix() {
		setExtent(this.getMap().getExtent());
		events.trigger(new Event("beforetilematrixload"));
		
		// Each side gets buffer + 1 extra tiles, so rows = ceil(height/tileHeight) + 2*(buffer+1).
		int tilesOffset = buffer + 1;
		
		int tileRows = (int) Math.ceil(getMap().getHeight()/tileHeight) + (tilesOffset*2);
		int tileColumns = (int) Math.ceil(getMap().getWidth()/tileWidth) + (tilesOffset*2);
		
		Extent maxExtent = this.maxExtent;
		Extent extent = getExtent();
		double resolution = getMap().getResolution();
		double tileMapWidth = resolution*tileWidth;
		double tileMapHeight = resolution*tileHeight;
		double originDiffX = (extent.getMinX() - maxExtent.getMinX());
		
		// Example: tiles 256 px wide, origin 2.5 tile widths in, buffer 0: startCol = 2 and startX
		// = -0.5*256 = -128, so the first column starts half off screen.
		double startCol = Math.floor(originDiffX/tileMapWidth) - buffer;
		double startX = -(((originDiffX/tileMapWidth) - startCol)*tileWidth);
		double startTileMapX = maxExtent.getMinX() + (startCol*tileMapWidth);
		
		// Rows are counted from the top of the max extent, so the first row sits at or above the
		// visible top edge.
		double originDiffY = extent.getMaxY() - (maxExtent.getMinY()+tileMapHeight);
		double startRow = Math.ceil(originDiffY/tileMapHeight) + buffer;
		double startY = -((startRow - (originDiffY/tileMapHeight))*tileHeight);
		double startTileMapY = maxExtent.getMinY() + (startRow*tileMapHeight);
			
		ArrayList<Tile> oldTiles;		
		int currColumn = 0;
		int currRow;
		do {
			ArrayList<Tile> newColumn;
			
			oldTiles = null;
			// Columns that already exist are reused in place, keeping their tiles instead of
			// recreating them.
			if (currColumn<tileMatrix.size()) {
				oldTiles = tileMatrix.remove(currColumn);
				if (oldTiles==null) oldTiles = new ArrayList<Tile>();
			} else {
				oldTiles = new ArrayList<Tile>();
			} 
			
			newColumn = oldTiles;
			tileMatrix.add(currColumn, newColumn);
			
			currRow = 0;
			double currTileMapY = startTileMapY;
			double currY = (int) startY;
			do {
				
				Extent tExtent = new Extent(
						new Double(startTileMapX).doubleValue(),
						new Double(currTileMapY).doubleValue(),
						new Double(startTileMapX+tileMapWidth).doubleValue(),
						new Double(currTileMapY+tileMapHeight).doubleValue(),
						this.getProjection());
					
				Pixel tPosition = new Pixel((int)startX, (int)currY);
				Tile newTile;
				
				
				// A tile is only created where the reused column has none, so existing tiles are
				// moved, not rebuilt.
				boolean tileExist = (currRow<newColumn.size() && newColumn.get(currRow)!=null);
				if (!tileExist){					
					addTile(currColumn, currRow);					
				}
				
				newTile = (Tile) getTile(currColumn, currRow);				
				newTile.setColIndex(currColumn);
				newTile.setRowIndex(currRow);				
				// Tiles are cleared only without the resize transition, which needs the old image.
				if (transitionEffect==null || !transitionEffect.equals("resize")) {
					if (getClearOnRefresh()) {
						newTile.clear();
					}
				}
				newTile.moveTo(tExtent, tPosition);

				// Moving one row down in map units while the screen position moves down by one
				// tile height.
				currTileMapY = currTileMapY - tileMapHeight;
				currY = currY + tileHeight;
				
				currRow++;
			} while ((currTileMapY>=(extent.getMinY()-(double)(buffer*tileMapHeight)))|| currRow<tileRows);
			
			// The loops keep going until the extent plus buffer is covered and at least the
			// computed row and column counts are reached.
			startTileMapX = startTileMapX + tileMapWidth;
			startX = startX + tileWidth;
						
			currColumn++;
		}
		while ((startTileMapX<=(extent.getMaxX()+(double)(buffer*tileMapWidth)) || (currColumn<tileColumns)) );
		
		//If some tiles do not fit in the new extent, they are removed.
		removeExcessTiles(currColumn, currRow);
		
		spiralTileLoad();
	}
	
	/**
	 * Indicates if the projection of the layer is one of the geographical
	 * projections EPSG:4258, EPSG:4326 or EPSG:4230.
	 * @return A {@link boolean} with true if the projection is geographical.
	 */
	public boolean isGeographicalProjection() {
		return (getProjection().compareTo("EPSG:4258")==0 ||
				getProjection().compareTo("EPSG:4326")==0 ||
				getProjection().compareTo("EPSG:4230")==0);		
	}
	
	/**
	 * Returns true if the BBOX is given in latitude/longitude order, which is the case
	 * for geographical projections from WMS version 1.3.0 on.
	 * @return A {@link boolean} with true if the lat/lon order is used.
	 */
	public boolean isLatLon() {
		// Versions lower than 1.3.0 always keep x/y order.
		return (compareVersion("1.3.0")>0? false : isGeographicalProjection());
	}
	
	/**
	 * Indicates if the layer is still loading tiles. 
	 * @return A {@link boolean} with true if the layer is still loading tiles.
	 */
	public boolean isLoadingTiles() {
		return loadingTiles;
	}
	
	/**
	 * Refreshes the layer by recreating the tile matrix if is necessary an reloading the map connected
	 * to the layer.
	 */
	public void refresh() {
		// When disabled, refresh does nothing at all, not even the parent refresh.
		if (updateParamsOnRefresh) {		
			setRequestParam("LAYERS", getLayersNames());
			setRequestParam("STYLES", getLayersStyles());
			
			super.refresh();
		}
	}
	
	/**
	 * Removes the specified WMSLayer from the service.
	 * @param layer - The {@link WMSLayer} to be removed from the service.
	 * @return A {@link boolean} indicating if the layer was removed.
	 */
	public boolean removeLayer(WMSLayer layer) {
		boolean result = false;
		int index = layers.indexOf(layer);		
		if (index>=0) {
			layers.remove(index);
			if (map!=null) map.refreshMap();
			result = true;			
		}		
		return result;
	}
	
	/**
	 * Sets the default image that is going to be used for the tiles.
	 * @param defaultTileImage - A {@link Bitmap} with the default image to be used for the tiles.
	 */
	public void setDefaultTileImage(Bitmap defaultTileImage) {
		this.defaultTileImage = defaultTileImage;
	}
	
	/**
	 * Replaces the layers of the service. Layers without a matching style are added without style.
	 * @param layerNames - A {@link String} containing the names of the layers separated by commas.
	 * @param styles - A {@link String} containing the styles of the layers separated by commas, or null.
	 */
	public void setLayers(String layerNames, String styles) {
		// Existing layers are removed one by one, each refreshing the map when one is attached.
		while (getNumLayers()>0) {
			WMSLayer tLayer = getLayer(0);
			removeLayer(tLayer);
		}
		String[] lyN = layerNames.split(",");
		String[] lyS = null;		
		ArrayList<Style> regStyles = new ArrayList<Style>(); 
		if (styles!=null) lyS = styles.split(",");
		for(int lC=0; lC<lyN.length; lC++) {			
			// Layers beyond the end of the styles list, or all layers when styles is null, are
			// added without a style.
			if (lyS!=null && lC<lyS.length) {
				regStyles = new ArrayList<Style>();
				regStyles.add(new Style(lyS[lC]));
				addLayer(new WMSLayer(lyN[lC], lyN[lC],regStyles));
			} 			
			else {
				addLayer(new WMSLayer(lyN[lC]));
			}
		}
		
	}
	
	/**
	 * Sets if the layer is in a loading process.
	 * @param loading - A {@link boolean} indicating if the layer is loading.
	 */
	public void setLoadingTiles(boolean loading) {
	    this.loadingTiles = loading;	    
    }
	
	/**
	 * Sets a request param in the form of name/value.
	 * @param name - A {@link String} indicating the name of the request parameter.
	 * @param value - A {@link String} indicating the value of the request parameter.
	 */
	public void setRequestParam(String name, String value) {
		// An existing name keeps its position and gets its value replaced; a new name is appended,
		// which keeps the URL order stable.
		int index = requestParamNames.indexOf(name);
		if (index>=0) requestParamValues.set(index, value);
		else {
			requestParamNames.add(name);
			requestParamValues.add(value);
		}
	}
	
	/**
	 * Sets the service version.
	 * @param version - A {@link String} indicating the version of the service.
	 */
	public void setVersion(String version) {
		this.version = version;
		// compareVersion reads the VERSION parameter rather than the field, so both must be
		// updated.
		setRequestParam("VERSION", this.version);
	}
	
	/**
	 * Stops the requests of all the tiles of the layer.
	 */
	public void stopRequests() {
		// Every tile in the matrix is cast to WMSTile.
		for(int col=0, nCols=tileMatrix.size(); col<nCols; col++) {
			ArrayList<Tile> cTiles = (ArrayList<Tile>) tileMatrix.get(col);
			for(int row=0,nRows=cTiles.size(); row<nRows; row++) {
				((WMSTile)cTiles.get(row)).stopRequest();
			}
		}
	}	
}
