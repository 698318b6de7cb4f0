package com.android.gsl_map_lib;

/**
 * Name used in requests, together with a display name. The defaults are "default" and "Default".
 */
public class Style {
	// Name of the style
	private String name = "default";
	// Human-readable name of the style
	private String displayName = "Default";
	
	public Style(){
	}
	public Style(String name){
		this.name = name;
		this.displayName = name;
	}
	
	public String getName(){
		return this.name;
	}	
}
