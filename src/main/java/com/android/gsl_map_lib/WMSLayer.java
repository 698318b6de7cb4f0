package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMS;

import java.util.ArrayList;

public class WMSLayer {

	private String name;
	private String title;
	private boolean visibility = true;
	private ArrayList<Style> styles = new ArrayList<Style>();
	private int selectedStyleIndex = -1;
	private ArrayList<WMSLayer> subLayers = new ArrayList<WMSLayer>();
	private WMS service;
	private WMSLayer parent = null;

	public WMSLayer(String name){
		this.name = name;
		this.title = name;
		this.resetStyles();
	}
	public WMSLayer(String name, String title, ArrayList<Style> styles){
		this.name = name;
		this.title = title;
		this.setStyleList(styles);
	}
	
	private void resetStyles(){
		this.styles.clear();
		this.styles.add(new Style());
		this.selectedStyleIndex = 0;
	}
	
	public String getName(){
		return this.name;
	}
	
	/**
	 * Builds and returns a list of string containing the names of the subLayers that are visible
	 * @return	List of comma separated string containing the layer names in the order the layers should appear
	 */
	public String getNamesString(){
		String namesStr = "";
		// If visible get the name of this layer
		if (this.getName() != null){
			if (this.getName().compareTo("") != 0 && this.getVisibility()){
				namesStr += this.getName();				
			}
		}

		// Get the list of layers from current sub layers
		for (int i = 0; i < this.subLayers.size(); i++){
			String subLayerName = this.subLayers.get(i).getNamesString();
			if (subLayerName != null){
				if (namesStr.compareTo("") != 0){
					namesStr += ",";		
				}
				namesStr += subLayerName;                  
			}
		}
		if (namesStr.compareTo("") == 0){
			namesStr = null;
		}		
		return namesStr;
	}
	
	public Style getStyleSelected(){
		Style res = null;
		if (this.selectedStyleIndex >= 0 && this.selectedStyleIndex < this.styles.size()){
			res = this.styles.get(this.selectedStyleIndex);
		}
		return res;
	}
	
	public String getStylesString(){
		boolean separate = false;
		String stylesStr = "";
		
		if (this.getName() != null){
			if (this.getName().compareTo("") != 0 && this.getVisibility()){
				Style style = this.getStyleSelected();
				// A visible layer with no selected style records an empty slot, so the list of
				// styles stays aligned with the list of names. For example, ",s2" is produced for
				// two layers.
				separate = true;
				if (style != null){
					stylesStr += style.getName();
				}
			}
		}

		for (int i = 0; i < this.subLayers.size(); i++){
			String subStyle = subLayers.get(i).getStylesString();
			if (subStyle != null){
				// Any slot already recorded, empty ones included, is followed by a comma.
				if (stylesStr.compareTo("") != 0 || separate){
					stylesStr += ",";
				}
				stylesStr += subStyle;
				separate = true;
			}
		}
		if (stylesStr.compareTo("") == 0 && !separate){
			stylesStr = null;
		}
		return stylesStr;
	}
	
	public boolean getVisibility(){
		return this.visibility;
	}
	
	public void setService(WMS service){
		this.service = service;
	}
	
	public void setStyleList(ArrayList<Style> styles){
		this.styles = styles;
		this.setStyleSelectedIndex(0);
	}
	
	public boolean setStyleSelectedIndex(int index){
		boolean res = false;
		// Only the upper bound is checked. A negative index is stored, and getStyleSelected then
		// returns null.
		if (index < this.styles.size()){
			this.selectedStyleIndex = index;
			// The service is refreshed only when visible, because hidden layers do not appear in
			// the request.
			if (this.service != null && this.visibility){
				this.service.refresh();
			}
			res = true;
		}
		return res;
	}
	
}
