/*
 * Holds a tile set description given at construction: projection, maximum extent, resolution list,
 * image format, and tile width and height, each exposed by a getter. The layers list starts empty,
 * and no method here adds to it.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class TileSet {
	private String projection;
	private Extent maxExtent;
	private ArrayList<Double> resolutionList;
	private String format;
	private int tileWidth;
	private int tileHeight;	
	private ArrayList<WMSLayer> layers;
	
	public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutionList, String format, int tileW, int tileH){
		this.projection = projection;
		this.maxExtent = maxExtent;
		// The list is stored as passed, so later changes by the caller show through
		// getResolutionList.
		this.resolutionList = resolutionList;
		this.format = format;
		this.tileWidth = tileW;
		this.tileHeight = tileH;
		this.layers = new ArrayList<WMSLayer>();		
	}
	
	public String getFormat(){
		return this.format;
	}
	public Extent getMaxExtent(){
		return this.maxExtent;
	}
	public String getProjection(){
		return this.projection;
	}
	public ArrayList<Double> getResolutionList(){
		return this.resolutionList;
	}
	public int getTileHeight(){
		return this.tileHeight;
	}
	public int getTileWidth(){
		return this.tileWidth;
	}

}
