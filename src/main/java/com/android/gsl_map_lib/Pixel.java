/*
 * Holds a mutable integer x/y position; clone copies both coordinates into a new Pixel, and
 * toString prints them as (x/y).
 */
package com.android.gsl_map_lib;

public class Pixel {
	
	private int x = 0;
	private int y = 0;
	
	public Pixel(){
		
	}
	
	public Pixel(int x, int y){
		this.x = x;
		this.y = y;		
	}
	
	public Pixel clone(){
		return new Pixel(this.getX(), this.getY());
	}
	
	public int getX(){
		return this.x;
	}
	
	public int getY(){
		return this.y;
	}
	
	public void setX(int x){
		this.x = x;
	}
	
	public void setY(int y){
		this.y = y;
	}
	
	public String toString(){
		return "Pixel: (" + this.x + "/" + this.y + ")";
	}

}
