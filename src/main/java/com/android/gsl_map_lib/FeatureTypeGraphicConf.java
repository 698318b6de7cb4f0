/*
 * Holds the graphic settings for one feature type, keyed by typeName, which Facade matches against
 * each feature's type attribute. Facade.applyStyles reads the icon resources, named or pixel icon
 * positions, normal and selected styles and map tip content, offset and options. The border,
 * label, per-scale, per-zoom, segment and touch fields have only getters here, so they stay null
 * unless set by code in the same package or a subclass. A null field means "not configured" and is
 * skipped by Facade.
 */
package com.android.gsl_map_lib;

import android.graphics.Paint;
import android.view.View;

// gsl:begin FeatureTypeGraphicConf
public class FeatureTypeGraphicConf {
	
	// gsl:begin properties
	protected Integer resource = null;
	/**
	 * When null, Facade asks the selected IconFactory instead of decoding a resource.
	 */
	protected Integer selectedResource = null;
	protected Paint style = null;
	protected Paint selectedStyle = null;
	protected Paint borderStyle = null;
	protected Paint selectedBorderStyle = null;
	protected Paint labelStyle = null;
	protected Paint selectedLabelStyle = null;
	protected Integer labelTextSafeMargin = null;
	protected NameValueList stylePerScaleList = null;
	protected NameValueList selectedStylePerScaleList = null;
	protected NameValueList borderStylePerScaleList = null;
	protected NameValueList selectedBorderStylePerScaleList = null;
	protected NameValueList labelStylePerScaleList = null;
	protected NameValueList selectedLabelStylePerScaleList = null;
	protected NameValueList stylePerZoomLevelList = null;
	protected NameValueList selectedStylePerZoomLevelList = null;
	protected NameValueList borderStylePerZoomLevelList = null;
	protected NameValueList selectedBorderStylePerZoomLevelList = null;
	protected NameValueList labelStylePerZoomLevelList = null;
	protected NameValueList selectedLabelStylePerZoomLevelList = null;
	/**
	 * Read by Facade.applyGravity; when non-null it wins over resourcePixelPosition.
	 */
	protected String resourcePosition = null;
	protected Pixel resourcePixelPosition = null;
	protected String selectedResourcePosition = null;
	protected Pixel selectedResourcePixelPosition = null;
	protected View mapTipContent = null;
	/**
	 * Four entries, filled by setMapTipOffset.
	 */
	protected Integer[] mapTipOffset = null;
	/**
	 * Five entries; setMapTipContent fills only the last one and leaves the other four null.
	 */
	protected Boolean[] mapTipOptions = null;
	protected Geometry.GeometrySegmentStyle drawGeometryStyle = null;
	protected Boolean drawGeometrySegments = null;
	protected Integer touchingTolerance = null;
	protected Feature.TouchPriority touchPriority = null;
	protected Feature.MaptipPositioning maptipPositioningMode = null;
	/**
	 * With duplicate type names registered in Facade, only the first conf added is ever used.
	 */
	protected String typeName;
	// gsl:end properties
	
	
	// gsl:begin constructors
	// Constructor
	public FeatureTypeGraphicConf(String typeName) {
		// gsl:begin constructor
		this.typeName = typeName;
		// gsl:end constructor
	}
	
	// Constructor
	public FeatureTypeGraphicConf(String typeName, Integer resource, Integer selectedResource, String iconPosition, String selectedIconPosition) {
		// gsl:begin constructor
		this.typeName = typeName;
		// Resource ids may stay null; positions below never do.
		this.resource = resource;
		if (iconPosition != null) {
			this.resourcePosition = iconPosition;
		} else {
			// Defaulting to "BOTTOM" means confs built here always carry a named position, so
			// Facade never falls back to a pixel gravity point for them.
			this.resourcePosition = "BOTTOM";
		}
		this.selectedResource = selectedResource;
		if (selectedIconPosition != null) {
			this.selectedResourcePosition = selectedIconPosition;
		} else {
			this.selectedResourcePosition = "BOTTOM";
		}
		// gsl:end constructor
	}
	// gsl:end constructors
	
	
	// gsl:begin methods
	// gsl:begin getters_setters
	public Paint getBorderStyle() {
		return borderStyle;
	}
	
	public NameValueList getBorderStylePerScaleList() {
		return borderStylePerScaleList;
	}
	
	public NameValueList getBorderStylePerZoomLevelList() {
		return borderStylePerZoomLevelList;
	}

	/**
	 * Null until setDrawGeometrySegments is called, which is distinct from false.
	 */
	public Boolean getDrawGeometrySegments() {
		return drawGeometrySegments;
	}
	
	public Geometry.GeometrySegmentStyle getDrawGeometryStyle() {
		return drawGeometryStyle;
	}
	
	public Paint getLabelStyle() {
		return labelStyle;
	}
	
	public NameValueList getLabelStylePerScaleList() {
		return labelStylePerScaleList;
	}
	
	public NameValueList getLabelStylePerZoomLevelList() {
		return labelStylePerZoomLevelList;
	}

	public Integer getLabelTextSafeMargin() {
		return labelTextSafeMargin;
	}
	
	public View getMapTipContent() {
		return mapTipContent;
	}
	
	public Integer[] getMapTipOffset() {
		return mapTipOffset;
	}
	
	public Boolean[] getMapTipOptions() {
		return mapTipOptions;
	}
	
	public Feature.MaptipPositioning getMaptipPositioningMode() {
		return maptipPositioningMode;
	}
	
	public Integer getResource() {
		return resource;
	}
	
	public Pixel getResourcePixelPosition() {
		return resourcePixelPosition;
	}
	
	public String getResourcePosition() {
		return resourcePosition;
	}
	
	public Paint getSelectedBorderStyle() {
		return selectedBorderStyle;
	}
	
	public NameValueList getSelectedBorderStylePerScaleList() {
		return selectedBorderStylePerScaleList;
	}
	
	public NameValueList getSelectedBorderStylePerZoomLevelList() {
		return selectedBorderStylePerZoomLevelList;
	}
	
	public Paint getSelectedLabelStyle() {
		return selectedLabelStyle;
	}
	
	public NameValueList getSelectedLabelStylePerScaleList() {
		return selectedLabelStylePerScaleList;
	}
	
	public NameValueList getSelectedLabelStylePerZoomLevelList() {
		return selectedLabelStylePerZoomLevelList;
	}
	
	public Integer getSelectedResource() {
		return selectedResource;
	}
	
	public Pixel getSelectedResourcePixelPosition() {
		return selectedResourcePixelPosition;
	}
	
	public String getSelectedResourcePosition() {
		return selectedResourcePosition;
	}

	public Paint getSelectedStyle() {
		return selectedStyle;
	}
	
	public NameValueList getSelectedStylePerScaleList() {
		return selectedStylePerScaleList;
	}
	
	public NameValueList getSelectedStylePerZoomLevelList() {
		return selectedStylePerZoomLevelList;
	}
	
	public Paint getStyle() {
		return style;
	}
	
	public NameValueList getStylePerScaleList() {
		return stylePerScaleList;
	}
	
	public NameValueList getStylePerZoomLevelList() {
		return stylePerZoomLevelList;
	}
	
	public Feature.TouchPriority getTouchPriority() {
		return touchPriority;
	}
	
	public Integer getTouchingTolerance() {
		return touchingTolerance;
	}
	
	public String getTypeName() {
		return typeName;
	}

	/**
	 * The primitive is boxed, so after this call the getter never returns null.
	 */
	public void setDrawGeometrySegments(boolean draw) {
		drawGeometrySegments = draw;
	}
	
	public void setMapTipContent(final View view, final boolean open) {
		// gsl:begin method
		mapTipContent = view;
		// A new array replaces any earlier options each call, so a previous open value is not
		// kept.
		mapTipOptions = new Boolean[5];
		mapTipOptions[0] = null;
		mapTipOptions[1] = null;
		mapTipOptions[2] = null;
		mapTipOptions[3] = null;
		mapTipOptions[4] = open;
		// gsl:end method
	}
	
	/**
	 * The array is laid out as MapTip reads it: offset y, offset x, margin y, margin x (top, left,
	 * bottom, right). An existing array is reused
	 * in place, so anyone holding the array returned by getMapTipOffset sees the new values.
	 */
	public void setMapTipOffset(int offsetX, int offSetY, int marginX, int marginY) {
		// gsl:begin method
		if (mapTipOffset != null) {
			// Example: setMapTipOffset(10, 20, 3, 4) leaves the array as [20, 10, 4, 3].
			mapTipOffset[0] = offSetY;
			mapTipOffset[1] = offsetX;
			mapTipOffset[2] = marginY;
			mapTipOffset[3] = marginX;
		} else {
			// Only the first call allocates; later calls overwrite these four slots.
			mapTipOffset = new Integer[4];
			mapTipOffset[0] = offSetY;
			mapTipOffset[1] = offsetX;
			mapTipOffset[2] = marginY;
			mapTipOffset[3] = marginX;
		}
		// gsl:end method
	}

	/**
	 * Facade applies the selected style only when this style is non-null.
	 */
	public void setStyle(Paint style) {
		this.style = style;
	}
	// gsl:end getters_setters
	// gsl:end methods
	
}
// gsl:end FeatureTypeGraphicConf
