/*
 * Holds an on/off state for a map control and passes each change to its tools. A toggle control
 * stays active and, when it is also an excluder, first turns off every other active toggle
 * excluder on the same map. A control that is not a toggle notifies its tools of activation and
 * then at once of deactivation. A control built as activated runs activate only when setMap is
 * called.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class Control {
	protected boolean activated = false;
	protected boolean toggle = false;
	protected boolean excluder = false;
	
	protected Map map = null;
	
	public ArrayList<Tool> _tools = new ArrayList<Tool>();
	
	protected EventsManager events = new EventsManager();
	
	protected boolean listening = false;
	protected boolean dirty = false;
	
	public Control() {}
	
	
	public Control(boolean act) {
		activated = act;
	}
	
	public void activate() {
		// For toggles, other excluders are turned off before this one is marked active, so at most
		// one toggle excluder ends up active per map.
		if(toggle) {
			this.exclude();
			this.activated = true;
		} 
		
		for(int i = 0; i < _tools.size(); i++) {
			_tools.get(i).onControlActivate();
		}
		
		// A control that is not a toggle acts once: its tools get onControlActivate and then
		// straight away onControlDeactivate, and activated ends false.
		if(!toggle) {
			this.deactivate();
		}
	}
	
	public void addTool(Tool tool) {
		_tools.add(tool);
	}
	
	public void deactivate() {
		this.activated = false;
		
		for(int i = 0; i < _tools.size(); i++) {
			_tools.get(i).onControlDeactivate();
		}
	}
	
	public void exclude() {
		if(toggle && excluder && map != null){
			// Its own index is skipped by comparing positions; if this control is not in the map's
			// list, the index will not match any position and no control is skipped by index.
			int index = map.getControlIndex(this);
			for (int i = 0; i < map.getNumControls(); i++)
			{
				Control cntrl = map.getControl(i);
				if (index != i && cntrl.isToggle() && cntrl.isExcluder() && cntrl.isActivated()) {
					cntrl.deactivate();
				}
			}
		}
	}
	
	public Map getMap() {
		return map;
	}
	
	public boolean isActivated() {
		return activated;
	}
	
	public boolean isExcluder() {
		return excluder;
	}
	
	public boolean isToggle() {
		return toggle;
	}
	
	public void onBeforeActivate() {	
	}
	
	public void setMap(Map map) {
		this.map = map;
		// Defers the activation asked for by Control(true) until a map exists, since exclude needs
		// it.
		if (this.activated) activate();
	}
}
