/*
 * Holds one map tile's position and state: its pixel origin, size, geographic extent, grid row and
 * column, and the resolution of its layer's map. draw records the offsets passed in unless the
 * tile is blocked, and getX and getY add those offsets to the pixel origin. Moving the tile or
 * changing its extent clears the loaded flag, and setPixel resets the offsets. destroyTile
 * unregisters and drops the events, pixel, extent and layer.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

public class Tile implements ActionListener{
	protected Extent extent;
	protected int width = 256;
	protected int height = 256;
	protected Pixel pixel = new Pixel(0, 0);
	protected boolean loaded = false;
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected boolean blocked = false;
	protected boolean visible = true;
	protected double resolution = 0;
	protected EventsManager events = new EventsManager();
	protected int rowIndex = -1;
	protected int colIndex = -1;
	protected Layer layer;
	

	public Tile(int width, int height, Pixel pixel, Layer layer){
		this.width = width;
		this.height = height;
		this.pixel = pixel;
		this.layer = layer;
	}
	public boolean actionPerformed(Event event){
		return false;
	}
	public void block(){
		this.blocked = true;
	}
	public void clear(){
		this.loaded = false;
	}
	public void destroyTile(){
		if (this.getEvents() != null)
			this.getEvents().unregisterAll();
		this.events = null;
		this.pixel = null;
		this.extent = null;
		this.layer = null;
	}
	/**
	 * Only stores the offsets; nothing is drawn to the canvas here. While the tile is blocked, the
	 * offsets from the last draw stay.
	 */
	public void draw(Canvas canvas, int offsetX, int offsetY){
		if (! this.blocked){
			this.offsetX = offsetX;
			this.offsetY = offsetY;					
		}
	}
	public void draw(Canvas canvas, int offsetX, int offsetY, Matrix matrix){
		if (! this.blocked){
			this.offsetX = offsetX;
			this.offsetY = offsetY;					
		}
	}
	public EventsManager getEvents(){
		return this.events;
	}
	public Extent getExtent(){
		return this.extent;
	}
	public int getHeight(){
		return this.height;
	}
	public Layer getLayer(){
		return this.layer;
	}
	public Pixel getPixel(){
		return this.pixel;
	}
	public double getResolution() {
		return this.resolution;
	}
	public int getWidth(){
		return this.width;
	}
	/**
	 * Pixel x plus the last draw offset; for example, pixel x 256 with offsetX -10 gives 246.
	 */
	public int getX(){
		return this.getPixel().getX() + this.offsetX;
	}
	public int getY(){
		return this.getPixel().getY() + this.offsetY;
	}
	public void hide(){
		this.visible = false;
	}
	public boolean isLoaded(){
		return this.loaded;
	}
	public void moveTo(Extent extent, Pixel pixel){
		this.extent = extent;
		this.setPixel(pixel);
		this.loaded = false;
	}
	public void setColIndex(int index){
		this.colIndex = index;
	}
	public void setExtent(Extent extent){
		this.extent = extent;
		this.loaded = false;
	}
	public void setHeight(int height){
		this.height = height;
	}
	/**
	 * The offsets go back to zero, so getX and getY return the new pixel until the next draw.
	 * blocked always ends false, even if block was called before.
	 */
	public void setPixel(Pixel pixel){
		this.blocked = true;
		this.pixel = pixel;
		this.offsetX = 0;
		this.offsetY = 0;	
		this.blocked = false;
	}
	public void setPosition(int colIndex, int rowIndex){
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
	}
	public void setResolution(double resolution) {
		this.resolution = resolution;
	}
	public void setRowIndex(int index){
		this.rowIndex = index;
	}
	public void setSize(int width, int height){
		this.width = width;
		this.height = height;
	}
	public void setWidth(int width){
		this.width = width;
	}
	public void show(){
		this.visible = true;
	}
	public void unblock(){
		this.blocked = false;
	}
	/**
	 * Copies the resolution from the layer's map; the value stays unchanged if the tile has no
	 * layer or the layer has no map.
	 */
	public void update(){
		if (this.layer != null)
			if (this.layer.getMap() != null){
				this.resolution = this.layer.getMap().getResolution();								
			}
	}
}
