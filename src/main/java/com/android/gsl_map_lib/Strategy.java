/*
 * Tracks the layers a strategy applies to along with its active flag. Adding a layer activates the
 * strategy when autoActivate is set, and removing the last layer deactivates it.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public abstract class Strategy implements ActionListener {
	protected boolean active = false;
	protected boolean autoActivate = true;
	protected ArrayList<Layer> layers = new ArrayList<Layer>();
	
	public void activate(){
		this.active = true;
	}
	public void deactivate(){
		this.active = false;
	}
	public void removeLayer(Layer l){
		this.layers.remove(l);
		if (this.layers.size() == 0){
			this.deactivate();
		}
	}
	public void setLayer(Layer l){
		this.layers.add(l);		
		if (! this.active && this.autoActivate){
			this.activate();
		}
	}
	
	
}
