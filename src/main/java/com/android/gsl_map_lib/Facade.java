/*
 * Applies per-feature-type icons, styles and map tips to features loaded from GeoJSON into vector
 * layers of a Map. addGeoJSON fills a named vector layer and then, if overrideFeatureStyles is
 * set, runs applyStyles over every vector layer before refreshing the map. Two configuration modes
 * share the type attribute named by featureTypePropertyName: once addFeatureType has been called,
 * the FeatureTypeGraphicConf list decides everything; otherwise the parallel lists
 * (featureTypeValues, resourceIds, iconPositions, styles and their selected counterparts) are
 * matched by index. The property name and feature types must be set before addGeoJSON for them to
 * take effect. Nearly every method returns early while the map is being destroyed.
 */
package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.android.gsl_map_lib.format.GeoJSON;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

import org.json.JSONObject;

// gsl:begin Facade
public class Facade {
	
	// gsl:begin properties
	protected Map map = null;
	protected String noVectorLayerMessage = "No hay ninguna capa vectorial asignada al mapa donde representar la geometr\ufffda";
	protected String featureTypePropertyName = null;
	protected ArrayList<String> featureTypeValues = null;
	protected ArrayList<Integer> resourceIds = null;
	protected String[] iconPositions = null;
	protected Pixel[] iconGravityPoints = null;
	protected ArrayList<Integer> selectedResourceIds = null;
	protected String[] selectedIconPositions = null;
	protected Pixel[] selectedIconGravityPoints = null;
	protected ArrayList<Paint> styles = null;
	protected ArrayList<Paint> selectedStyles = null;
	protected String featureSelectablePropertyName = null;
	protected String geoJsonFormatName = null;
	protected String mapTipPropertyName = null;
	protected boolean[] geometrySegmentsEnabled = null;
	protected Geometry.GeometrySegmentStyle[] geometrySegmentStyles = null;
	protected IconFactory iconFactory = null;
	protected IconFactory selectedIconFactory = null;
	protected ArrayList<FeatureTypeGraphicConf> featureTypeConfs = null;
	protected ArrayList<String> featureTypeNames = null;
	protected boolean overrideFeatureStyles = true;
	// gsl:end properties
	
	
	// gsl:begin constructors
	// Constructor
	public Facade(Map map) {
		// gsl:begin constructor
		if (this.map == null || !this.map.isDestroyingMap()) {
			this.map = map;
		}
		// gsl:end constructor
	}
	// gsl:end constructors
	
	
	// gsl:begin methods
	protected void applyStyles() {
		// gsl:begin method
		if (map != null && map.isDestroyingMap()) {
			// Returning here leaves every feature as loaded.
			return;
		}
		// gsl:begin vars
		Marker marker = null;
		Bitmap bitmap = null;
		// gsl:end vars
		int numLayers = map.getNumLayers();
		// Every layer is visited on each call, not only the one just loaded, so features already
		// on the map are styled again too.
		for (int l=0;l<numLayers;l++) {
			Layer layer = map.getLayer(l);
			if (layer instanceof Vector) {
				int numFeatures = ((Vector) layer).getNumFeatures();
				for (int i=0;i<numFeatures;i++) {
					Feature f = ((Vector) layer).getFeature(i);
					// A non-null conf list means addFeatureType was called at least once; from
					// then on the parallel lists below are ignored here.
					if (featureTypeConfs != null) {
						// Features without this attribute keep whatever styling they already have.
						String typeValue =  (String) f.getAttributeValue(featureTypePropertyName);
						if (typeValue != null) {
							// addFeatureType appends names and confs together, so idx addresses
							// both lists. With duplicate type names, indexOf returns the first, so
							// the earliest conf added wins.
							int idx = featureTypeNames.indexOf(typeValue);
							if (idx >= 0) {
								// Only Point geometries get icons; the style and map tip steps
								// below apply to any geometry.
								if (f.getGeometry() instanceof Point) {
									bitmap = null;
									if (featureTypeConfs.get(idx).getResource() != null) {
										// A resource id takes precedence over the IconFactory,
										// which is asked with the type's index.
										bitmap = BitmapFactory.decodeResource(map.getContext().getResources(), featureTypeConfs.get(idx).getResource());
									} else {
										if (iconFactory != null) {
											bitmap = iconFactory.get(idx);
										}
									}
									if (bitmap != null) {
										marker = new Marker(bitmap);
										// A named position wins over a pixel gravity point; with
										// neither, the marker keeps its default gravity.
										if (featureTypeConfs.get(idx).getResourcePosition() != null) {
											applyGravity(marker, featureTypeConfs.get(idx).getResourcePosition());
										} else {
											if (featureTypeConfs.get(idx).getResourcePixelPosition() != null) {
												marker.setGravityPoint(featureTypeConfs.get(idx).getResourcePixelPosition());
											}
										}
										f.setIconImage(marker);
									}
									// Cleared so that the normal bitmap is never reused as the
									// selected icon when no selected source exists.
									bitmap = null;
									if (featureTypeConfs.get(idx).getSelectedResource() != null) {
										bitmap = BitmapFactory.decodeResource(map.getContext().getResources(), featureTypeConfs.get(idx).getSelectedResource());
									} else {
										if (selectedIconFactory != null) {
											bitmap = selectedIconFactory.get(idx);
										}
									}
									if (bitmap != null) {
										marker = new Marker(bitmap);
										if (featureTypeConfs.get(idx).getSelectedResourcePosition() != null) {
											applyGravity(marker, featureTypeConfs.get(idx).getSelectedResourcePosition());
										} else {
											if (featureTypeConfs.get(idx).getSelectedResourcePixelPosition() != null) {
												marker.setGravityPoint(featureTypeConfs.get(idx).getSelectedResourcePixelPosition());
											}
										}
										f.setSelectedIconImage(marker);
									}
								}
								// addStyle appends, so the new style's index is getNumStyles()-1;
								// for a feature with two styles it lands at index 2 and becomes
								// the active one.
								if (featureTypeConfs.get(idx).getStyle() != null) {
									f.addStyle(featureTypeConfs.get(idx).getStyle());
									f.selectStyle(f.getNumStyles()-1);
									// A selected style is only applied when a normal style was
									// applied first.
									if (featureTypeConfs.get(idx).getSelectedStyle() != null) {
										f.addStyle(featureTypeConfs.get(idx).getSelectedStyle());
										f.selectStyleWhenSelected(f.getNumStyles()-1);
									}
								}
								if (featureTypeConfs.get(idx).getMapTipContent() != null) {
									// The setMapTipContent overload is picked by which of offset
									// and options are non-null.
									if (featureTypeConfs.get(idx).getMapTipOffset() != null && featureTypeConfs.get(idx).getMapTipOptions() != null) {
										f.setMapTipContent(featureTypeConfs.get(idx).getMapTipContent(), featureTypeConfs.get(idx).getMapTipOffset(), featureTypeConfs.get(idx).getMapTipOptions());
									} else {
										if (featureTypeConfs.get(idx).getMapTipOffset() != null) {
											f.setMapTipContent(featureTypeConfs.get(idx).getMapTipContent(), featureTypeConfs.get(idx).getMapTipOffset());
										} else {
											if (featureTypeConfs.get(idx).getMapTipOptions() != null) {
												f.setMapTipContent(featureTypeConfs.get(idx).getMapTipContent(), featureTypeConfs.get(idx).getMapTipOptions());
											} else {
												f.setMapTipContent(featureTypeConfs.get(idx).getMapTipContent());
											}
										}
									}
								}
							}
						}
					} else {
						// Parallel-list mode: position i in featureTypeValues matches position i
						// in every other list, and each list is length-checked, so a shorter list
						// just leaves that aspect unset.
						if (f.getGeometry() != null && map != null && featureTypeValues != null) {
							String typeValue =  (String) f.getAttributeValue(featureTypePropertyName);
							if (typeValue != null) {
								int idx = featureTypeValues.indexOf(typeValue);
								if (idx >= 0) {
									if (f.getGeometry() instanceof Point) {
										bitmap = null;
										// Example: values ["a","b","c"] with two resourceIds gives
										// type "c" idx 2, which is out of range, so the icon comes
										// from iconFactory.get(2).
										if (resourceIds != null && idx < resourceIds.size()) {
											bitmap = BitmapFactory.decodeResource(map.getContext().getResources(), resourceIds.get(idx));
										} else {
											if (iconFactory != null) {
												bitmap = iconFactory.get(idx);
											}
										}
										if (bitmap != null) {
											marker = new Marker(bitmap);
											if (iconPositions != null && iconPositions.length > idx && iconPositions[idx] != null) {
												applyGravity(marker, iconPositions[idx]);
											} else {
												if (iconGravityPoints != null && iconGravityPoints.length > idx && iconGravityPoints[idx] != null) {
													marker.setGravityPoint(iconGravityPoints[idx]);
												}
											}
											f.setIconImage(marker);
										}
										bitmap = null;
										if (selectedResourceIds != null && idx < selectedResourceIds.size()) {
											bitmap = BitmapFactory.decodeResource(map.getContext().getResources(), selectedResourceIds.get(idx));
										} else {
											if (selectedIconFactory != null) {
												bitmap = selectedIconFactory.get(idx);
											}
										}
										if (bitmap != null) {
											marker = new Marker(bitmap);
											if (selectedIconPositions != null && selectedIconPositions.length > idx && selectedIconPositions[idx] != null) {
												applyGravity(marker, selectedIconPositions[idx]);
											} else {
												if (selectedIconGravityPoints != null && selectedIconGravityPoints.length > idx && selectedIconGravityPoints[idx] != null) {
													marker.setGravityPoint(selectedIconGravityPoints[idx]);
												}
											}
											f.setSelectedIconImage(marker);
										}
									}
									// Unlike conf mode, a selected style here also needs its own
									// list entry at idx.
									if (styles != null && idx >= 0 && idx < styles.size()) {
										f.addStyle(styles.get(idx));
										f.selectStyle(f.getNumStyles()-1);
										if (selectedStyles != null && idx >= 0 && idx < selectedStyles.size()) {
											f.addStyle(selectedStyles.get(idx));
											f.selectStyleWhenSelected(f.getNumStyles()-1);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// gsl:end method
	}
	
	/**
	 * Matching ignores case, so "right" and "Right" both pick the right gravity point; any other
	 * string, including unknown ones, falls through to center. Callers pass only non-null
	 * positions, since toUpperCase is called on it.
	 */
	protected void applyGravity(Marker marker, String position) {
		// gsl:begin method
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		if (position.toUpperCase().compareTo("RIGHT") == 0) {
			marker.setRightGravityPoint();
		} else {
			if (position.toUpperCase().compareTo("LEFT") == 0) {
				marker.setLeftGravityPoint();
			} else {
				if (position.toUpperCase().compareTo("TOP") == 0) {
					marker.setTopGravityPoint();
				} else {
					if (position.toUpperCase().compareTo("BOTTOM") == 0) {
						marker.setBottomGravityPoint();
					} else {
						marker.setCenterGravityPoint();
					}
				}
			}
		}
		// gsl:end method
	}
	
	// gsl:begin getters_setters
	public void addFeatureType(FeatureTypeGraphicConf ftg) {
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		// Both lists are created and appended together so their indexes stay aligned for
		// applyStyles.
		if (featureTypeConfs == null) {
			featureTypeConfs = new ArrayList<FeatureTypeGraphicConf>();
			featureTypeNames = new ArrayList<String>();
		}
		featureTypeConfs.add(ftg);
		featureTypeNames.add(ftg.getTypeName());
	}
	
	/**
	 * When selectVectorLayer is true, the layer's centering-on-new-data flag is on only for this
	 * load.
	 */
	public void addGeoJSON(JSONObject json, String layerName, boolean selectVectorLayer) {
		// gsl:begin method
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		// gsl:begin vars
		Layer layer = null;
		Vector vectorLayer = null;
		GeoJSON format = null;
		boolean previousFlag = false;
		// gsl:end vars
		layer = map.getLayerByName(layerName);
		// A layer found under this name is cast to Vector, so it must be one.
		if (layer != null) {
			vectorLayer = (Vector) layer;
			// Clearing makes the new JSON replace the layer's features instead of adding to them.
			vectorLayer.clearFeatureList();
		} else {
			vectorLayer = new Vector();
			vectorLayer.setName(layerName);
			map.addLayer(vectorLayer, false);
		}
		// The previous flag is saved and restored afterwards so later loads into this layer behave
		// as before.
		previousFlag = vectorLayer.getCenterInNewAddedData();
		vectorLayer.setCenterInNewAddedData(selectVectorLayer);
		format = new GeoJSON();
		// The layer's own projection is preferred; the map's is the fallback.
		format.setExternalProjection(vectorLayer.getProjection() != null? vectorLayer.getProjection() : map.getProjection());
		vectorLayer.setFormat(format);
		// Same mode choice as applyStyles: the conf list, if any was added, replaces the parallel
		// lists.
		if (featureTypeConfs == null) {
			vectorLayer.loadData(json, featureTypePropertyName, featureTypeValues, resourceIds, selectedResourceIds, styles, selectedStyles, featureSelectablePropertyName, geoJsonFormatName, geometrySegmentsEnabled, geometrySegmentStyles);
		} else {
			vectorLayer.loadData(json, featureTypePropertyName, featureTypeConfs, featureTypeNames, featureSelectablePropertyName, geoJsonFormatName, mapTipPropertyName);
		}
		vectorLayer.setCenterInNewAddedData(previousFlag);
		// applyStyles runs over all vector layers, not only this one.
		if (overrideFeatureStyles) {
			applyStyles();
		}
		if (map != null) {
			map.refreshMap();
		}
		// gsl:end method
	}
	
	public Map getMap() {
		return map;
	}
	
	/**
	 * Returns false while the map is being destroyed; otherwise the extent decides.
	 */
	public boolean isLocationInExtent(Coordinates location, Extent extent) {
		if (map != null && map.isDestroyingMap()) {
			return false;
		}
		return extent.contains(location);
	}
	
	public void setFeatureSelectablePropertyName(String propName) {
		// gsl:begin method
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		featureSelectablePropertyName = propName;
		// gsl:end method
	}
	
	public void setFeatureTypePropertyName(String propName) {
		// gsl:begin method
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		featureTypePropertyName = propName;
		// gsl:end method
	}
	
	public void setOverrideFeatureStyles(boolean overrideStyles) {
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		overrideFeatureStyles = overrideStyles;
	}
	
	public void setTouchingTolerance(int pixels) {
		// gsl:begin method
		if (map != null && map.isDestroyingMap()) {
			return;
		}
		// gsl:begin vars
		int i = 0;
		Layer l = null;
		Vector vl = null;
		// gsl:end vars
		int numLayers = map.getLayers().size();
		for (i=0;i<numLayers;i++) {
			l = map.getLayer(i);
			// Exact simple-name match, so only layers whose class is Vector itself are changed,
			// unlike the instanceof test in applyStyles, which also accepts subclasses.
			if (l.getClass().getSimpleName().compareTo("Vector") == 0) {
				vl = (Vector) l;
				vl.setTouchingTolerance(pixels);
			}
		}
		// gsl:end method
	}
	// gsl:end getters_setters
	// gsl:end methods

	
	// gsl:begin interfaces
	// Interface para la aplicacion del codigo estandar del iconos
	public interface IconFactory {
		
		/**
		 * featureTypeIndex is the position in featureTypeNames or featureTypeValues, whichever
		 * mode is active; a null return means no icon is set for that type.
		 */
		Bitmap get(int featureTypeIndex);
		
	}
	// gsl:end interfaces

}
// gsl:end Facade
