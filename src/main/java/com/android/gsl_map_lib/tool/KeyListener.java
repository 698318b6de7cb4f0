/*
 * Tool that fires its controls from a key press. Once assigned to a map, it registers itself as a
 * key listener on the map's panel and, when present, on the Google view's overlay panel.
 */
package com.android.gsl_map_lib.tool;

import android.view.KeyEvent;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

public class KeyListener extends Tool {

	private int keyCode;
	
	/**
	 * @param keyCode Code of the key whose release activates the controls
	 */
	public KeyListener(int keyCode) {
		this.keyCode = keyCode;
	}
	
	@Override
	public void asignToMap(Map map) {
		// The overlay panel is only checked when the main panel exists. Without a panel, the tool
		// registers nowhere and never receives keys.
		if (map.getPanel() != null){
			map.getPanel().addKeyListener(this);
			if (map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null){
				map.getGoogleView().getOverlayPanel().addKeyListener(this);
			}
		}
	}
	
	public boolean onKey(int keyCode, KeyEvent event) {
		// Only ACTION_UP is matched, so controls activate when the key is released, not when it is
		// pressed. The method returns false in every case.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (this.keyCode == keyCode) {
				activateControls();
			}
		}		
		return false;
	}

}
