/*
 * Groups controls under one tool and activates or deactivates them together, but only while the
 * tool is enabled. addControl also registers the tool with the control. asignToMap keeps the first
 * map it is given and calls the onControlActivate hook, which is empty here, when any control is
 * active.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class Tool {
	protected ArrayList<Control> controls = new ArrayList<Control>();
	protected boolean enabled = true;
	protected boolean wasActivated = false;
	protected Map map = null;
	
	/**
	 * index must lie within the control list, or get throws.
	 */
	public void activateControl(int index){
		if (this.enabled)
			this.controls.get(index).activate();
	}
	public void activateControls(){
		if (this.enabled){
			int size = this.controls.size();
			for (int i = 0; i < size; i++){
				this.controls.get(i).activate();;
			}			
		}
	}
	public void addControl(Control control){
		this.controls.add(control);
		control.addTool(this);
	}
	public void asignToMap(Map map){
		if (this.map == null)
			this.map = map;
		if (this.isControlActivated())
			this.onControlActivate();
	}
	public void deactivateControl(int index){
		if (this.enabled)
			this.controls.get(index).deactivate();
	}
	public void deactivateControls(){
		if (this.enabled){
			int size = this.controls.size();
			for (int i = 0; i < size; i++){
				this.controls.get(i).deactivate();;
			}			
		}
	}
	/**
	 * Stops at the first active control, and returns false when there are no controls.
	 */
	public boolean isControlActivated(){
		boolean res = false;
		int size = this.controls.size();
		for (int i = 0; i < size && ! res; i++){
			res = this.controls.get(i).isActivated();
		}
		return res;
	}
	public void onControlActivate(){
		
	}
	public void onControlDeactivate(){
		
	}
}
