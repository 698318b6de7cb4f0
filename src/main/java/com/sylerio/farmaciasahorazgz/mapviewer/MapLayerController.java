package com.sylerio.farmaciasahorazgz.mapviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import app.geojson.GeoJsonException;
import app.geojson.GeoJsonFeature;
import app.geojson.GeoJsonFeatureCollection;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.farmaciasahorazgz.AlertDialogs;
import com.sylerio.farmaciasahorazgz.DrugstoreRepository;
import com.sylerio.farmaciasahorazgz.Navigation;
import com.sylerio.farmaciasahorazgz.R;
import com.solviren.android.maps.k;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLayerController {

    private UserLocationOverlay userLocationOverlay;
    
    public static interface DrugstoreProvider {
        DrugstoreRepository.Drugstore getDrugstore(int index);
    }
    
    private DrugstoreProvider drugstoreProvider;
    private Facade facade;
    
    MapLayerController(Facade facade) {
        this.facade = facade;
    }
    
    public interface PointIconResolver {
        int[] getPointIconIds(String type);
    }
    
    public interface LineStyleResolver {
        public int[] getLineStrokeWidths(String type);
    }
    
    private GeoJsonFeature buildGeoJsonFeature(Context context, String type, String geometryType, JSONArray coordinates, String drugstoreId) throws GeoJsonException, JSONException {
    	GeoJsonFeature geoJsonFeature = new GeoJsonFeature();
        
    	// A feature is selectable exactly when it has a drugstore id, so route start and route
    	// line can never be selected.
    	geoJsonFeature.setProperty(
                context.getString(R.string.constant_wmsclient_geoJSONStringSelectable),
                drugstoreId != null);
        
    	if (drugstoreId != null) {
            geoJsonFeature.setFeatureId(drugstoreId);
        }
        geoJsonFeature.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringType), type);
        
        JSONObject geometry = new JSONObject();
        geometry.put("type", geometryType);
        geometry.put("coordinates", coordinates);
        
        geoJsonFeature.setGeometry(geometry);
        return geoJsonFeature;
    }
    
    private void clearLayer(String layerName) {
        // Any open map tip is closed before the layer empties, so no tip is left pointing at a
        // removed feature.
        deselectAll();
        
        // Get the layer whose elements are going to be removed
        Vector layer = (Vector) facade.getMap().getLayerByName(layerName);
        if (layer != null) {
            // Index 0 is removed on each turn because every removal shifts the remaining features
            // down.
            while (layer.getNumFeatures() > 0) {
                layer.removeFeature(layer.getFeature(0));
            }
            facade.getMap().refreshMap();
        }
    }
    
    /** Method to calc the distance beetween Locations
     *  @param c1 - Coordinates of the first Point
     *  @param c2 - Coordinates of the second Point   
     *  @return distance (meters) beetween the two points
     */
    public double distanceInMeters(Coordinates c1, Coordinates c2) { 
        return facade.getMap().getCoordDistanceInMeters(c1, c2);
    }
    
    /**
     * Find the most right zoom level to apply according to the
     * configuration associated with the inclication of "arrayZooms".
     * This configuration has to be sorted in ascending order
     * @param arrayZooms - Array of zoom levels configured
     * @return if zoom is less than first element of the array returns 0
     * if zoom is less than actual element returns position-1
     * if is the last element returns the last position
     * if the array is null returns -2
     */
    public int findZoomIndex(int[] arrayZooms) {
    	
    	int zoomOffset = -2;  //Control variable
    	int zoom = facade.getMap().getZoomLvl(); //Actual zoom
    	
    	if (arrayZooms != null) {
	    	int index = 0;
	    	for (int index2 : arrayZooms) {
	    		// The first entry above the current zoom ends the search at the previous entry, so
	    		// the chosen level is the greatest one not above the zoom.
	    		if (zoom < index2) {
	    			zoomOffset = index - 1;
	    			break;
	    		}
	    		else if (zoom == index2) {
	    			zoomOffset = index;
	    			break;
	    		}
	    		index++;
	    	}
	    	
	    	// For first array element
	    	if (zoomOffset == -1) {
	    		zoomOffset = 0;
	    	}
	    	else if (zoomOffset == -2) {
	    		zoomOffset = arrayZooms.length - 1; // Last element
	    	}
    	}
    	
    	return zoomOffset;
    }
    
    public void clearDrugstores() { 
        clearLayer("drugstoresAll");
    }
    
    public void showUserLocation(double longitude, double latitude, int iconId, boolean firstTime) {
        if (userLocationOverlay == null) {
            // The overlay is created only once. Later calls just make it visible again and move
            // it, and the iconId argument is then ignored.
            userLocationOverlay = new UserLocationOverlay(facade.getMap(), iconId);
            
            // After the first time, the whole layer may have been hidden, so it is made visible
            // again here; feature visibility alone would not show it.
            if (!firstTime) {
                // Force layer to become visible
                Layer userLayer = facade.getMap().getLayerByName("userLocation");
                if (userLayer != null) {
                    userLayer.setVisibility(true);
                }
            }
        } else {
        	if (!userLocationOverlay.isVisible()) {
                userLocationOverlay.setVisible(true);
            }
        }
        
        if (firstTime) {
        	PointIconResolver pointIconRes = new PointIconResolver() {
    			// Get the images to locate the user and to select the drugstore
    			public int[] getPointIconIds(String type) {
    				return new int[] {R.drawable.ic_maps_indicator_current_position,
    								  R.drawable.ic_drugstore_selected};
    			}
    		};
        	// Resize the icon shown while the location is being queried for the first time
        	scaleLayerIcons(facade.getMap().getContext(), "userLocation", 
        			R.array.map_point_resize_zoom_level_list, R.array.map_point_poi_resize_width_list,
        			null, pointIconRes, false, -1, true, true);
        }
        // This runs after visibility is restored, because updateLocation ignores positions while
        // the overlay is hidden.
        userLocationOverlay.updateLocation(longitude, latitude);
    }
    
    public void centerOn(double longitude, double latitude, String projection) {
        centerOnAtZoom(longitude, latitude, projection, -1);
    }
    
    public void centerOnAtZoom(double longitude, double latitude, String projection, int zoom) {
    	// A zoom of -1 or lower means the current zoom level is kept.
    	if (zoom > -1) {
    		facade.getMap().moveTo(new Coordinates(longitude, latitude, projection), zoom);
    	}
    	else {
	        facade.getMap().moveTo(new Coordinates(longitude, latitude, projection));
    	}
    }
    
    /**
     * Applies the icon image to the feature, creates marker for value. If more than one and exist on the map, 
     * then assigns the same reference.
     * update its display when redrawn.
     * @param feature - Feature to assign the image
     * @param pointIconResolver - Collection of Markers available
     * @param selected - Indicates whether to also assign the selected icon
     * @param rWidth - Width to resize
     */
    public void styleFeature(Context context, Feature feature, String type, PointIconResolver pointIconResolver, 
    		SparseArray<Marker> markers, int rWidth,  boolean selected, int arrayZoomList, int zoomOffset) {
    	
    	if (pointIconResolver.getPointIconIds(type) != null) {
    		
    		// Select the unselected marker 
    		// If we already create and apply to to the feature, the marker (point icon) in the collection, 
    		// apply the same icon to the map. if not we create the other marker with the resource identifier
    		Marker unselectedMarker = null;
    		// The resolver's array must hold the unselected id at [0], and also the selected id at
    		// [1] when selected is true.
    		int unselectedIconId = pointIconResolver.getPointIconIds(type)[0];
    		if (markers.indexOfKey(unselectedIconId) > -1) {
    			unselectedMarker = markers.get(unselectedIconId);
    		}
    		else {
    			unselectedMarker = new Marker(BitmapFactory.decodeResource(context.getResources(), unselectedIconId));
    			int w = unselectedMarker.getGraphic().getWidth();
        		// Scaling is skipped when the decoded width is already within one pixel of the
        		// target, which avoids needless rescaling from rounding in the dp-to-pixel
        		// conversion.
        		if (Math.abs(rWidth - w) > 1) {
        			int h = unselectedMarker.getGraphic().getHeight();
        			// The height keeps the aspect ratio. For example, a 48x64 icon scaled to width
        			// 36 gets height 64 * 36 / 48 = 48. Square icons take the width directly,
        			// which avoids float rounding.
        			int rHeight = w == h ? rWidth : (int)(h * ((float)rWidth/w));
    			
        			unselectedMarker.setBitmap(Bitmap.createScaledBitmap(
        				unselectedMarker.getGraphic(),
        				rWidth,
        				rHeight,
        				true
        			), true);
        		}
        		// "TOP" is passed to setMarkerPosition for every icon built here.
        		unselectedMarker.setMarkerPosition("TOP");
    			markers.put(unselectedIconId, unselectedMarker);
    		}
    		
    		// Joint unselected icon feature
    		feature.setIconImage(unselectedMarker);
    		
    		if (selected) {
    			// Select the marker selected
        		// If we already create and apply to to the feature, the marker (point icon) in the collection, 
        		// apply the same icon to the map. if not we create the other icon with the resource identifier
        		Marker selectedMarker = null;
        		int selectedIconId = pointIconResolver.getPointIconIds(type)[1];
        		if (markers.indexOfKey(selectedIconId) > -1) {
        			selectedMarker = markers.get(selectedIconId);
        		}
        		else {
        			selectedMarker = new Marker(BitmapFactory.decodeResource(context.getResources(), selectedIconId));
        			int w = selectedMarker.getGraphic().getWidth();
            		if (Math.abs(rWidth - w) > 1) {
            			int h = selectedMarker.getGraphic().getHeight();
            			int rHeight = w == h ? rWidth : (int)(h * ((float)rWidth/w));
        			
            			selectedMarker.setBitmap(Bitmap.createScaledBitmap(
            				selectedMarker.getGraphic(),
            				rWidth,
            				rHeight,
            				true
            			), true);
            		}
            		selectedMarker.setMarkerPosition("TOP");
        			markers.put(selectedIconId, selectedMarker);
        		}
        		
        		// Join selected icon to ground
        		feature.setSelectedIconImage(selectedMarker);
    		}
    		
    		// It is assigned the tolerance range area clickable icon
    		if (arrayZoomList > -1) {
    			applyTouchingTolerance(feature, zoomOffset, 
    				AlertDialogs.toPixels(context.getResources().getIntArray(arrayZoomList), context));
    		}
    		
    		// If active, force to reposition the label when changing the size of the icon
    		if (feature.getMapTip() != null && feature.getMapTip().getVisibility() == 0) {
    			final MapTip tip = (MapTip)feature.getMapTip();
    			((Activity)context).runOnUiThread(new Runnable() {
    				public void run() {
    					tip.redraw();
    				}					
    			});
    		}
    	}
    }
    
    /** Scale to a layer and its related data 
     * @param context - Application context
     * @param layerName - Identifier of layer
     * @param zoomList - Array of zoom levels configured for the icon (means to indicate the icon width and tolerance icon clicking)
     * @param widthIconList - Icon array with the list of widths for each zoom level configured
     * @param zoomPathList - Array of zoom levels configured for the path (means to indicate the path of the route)
     * @param widthPathList - Array with the list of stroke widths to the route for each zoom level configured
     * @param pointsAttribute - Name of the attribute that contains information points
     * @param pointIconResolver - Collection of Markers available
     * @param lineStyleResolver - Collection of line stroke widths available
     * @param selected - Also indicates whether to resize the icon selected
     * @param touchingToleranceList - array of zoom levels configured (will assign the icon tolerance range 
     * 								  that means clicking the icon)
     * @param showAfterResize - Indicates whether to display the layer if it has ended with the update
     * @param forceResize - Indicates whether a forced resize, even though the level and the zoom data is active
     */
    public void scaleLayerInfo(final Context context, final String layerName, int zoomList, final int widthIconList, int zoomPathList, 
    		final int widthPathList, final String pointsAttribute, final PointIconResolver pointIconResolver, 
    		final LineStyleResolver lineStyleResolver, final boolean selected, final int touchingToleranceList, 
    		final boolean showAfterResize, final boolean forceResize) {
    	
    	final int iconZoomOffset = findZoomIndex(context.getResources().getIntArray(zoomList));
    	final int lineZoomOffset = findZoomIndex(context.getResources().getIntArray(zoomPathList));
		try {
			// If both sequences are invalid, "level" and "width", then not process
			if (iconZoomOffset < 0 && lineZoomOffset < 0) {
				return;
			}
			
			// Get the layer to process its icons
    		final Vector layer = (Vector) facade.getMap().getLayerByName(layerName);
    		if (layer == null || layer.getNumFeatures() == 0) {
    			return;
    		}
    		
    		final int[] lineWidthList = AlertDialogs.toPixels(context.getResources().getIntArray(widthPathList), context);
    		final int[] iconWidthList = AlertDialogs.toPixels(context.getResources().getIntArray(widthIconList), context);
    		
    		// The offset indexes the width list, which is parallel to the zoom list. A width list
    		// shorter than the zoom list turns off only that kind of resize, not the whole pass.
    		final boolean doResizeIcon = iconZoomOffset < iconWidthList.length;
    		final boolean doResizeLine = lineZoomOffset < lineWidthList.length;
    		
    		// If both sequences are correct, then add the actual level of the zoom to process
    		if (doResizeIcon || doResizeLine) {
    			
    			// If data not forced if not resized, we check the data of the first feature to select the unselected image. 
    			// Often are all the same width and you can avoid additional processing
    			final int iconWidth = doResizeIcon ? iconWidthList[iconZoomOffset] : -1;
    			// Only the first feature's unselected marker width is checked, on the assumption
    			// that every point in the layer shares that width. Lines have no such shortcut, so
    			// any line resize always runs the background pass.
    			if (!forceResize && (!doResizeIcon || iconWidth == layer.getFeature(0).getUnselectedMarker().getGraphic().getWidth())
    					&& !doResizeLine) {
    				// If not resized can happen that we have not kept the visibility of layer, 
    				// so we need to check if showAfterResize have to launch the process
    				if (showAfterResize && !layer.getVisibility()) {
    					// If the layer is initiated not visible, to update and visible, 
    					// to display a canvas that is blank for a time.
    					layer.setVisibility(true);
    				}
    				return;
    			}
    			
    			// The styling runs off the UI thread. The refresh and visibility change wait for
    			// onPostExecute, which runs back on the UI thread.
    			new AsyncTask<Void, Void, Void>() {
    				protected Void doInBackground(Void... unused) {
	    				// This block synchronizes the layer drugstore list so that no other  
	    				// The treat or carry out other shows the list as is being manipulated.
		    			synchronized(layer) {		    				
			    			// Collection of images for the collection bitpam created if needed
			    			
			    			SparseArray<Marker> markers = new SparseArray<Marker>();
			    			int n = layer.getNumFeatures();
			    			for (int i = 0; i < n; i++) {
			    				Feature feature = layer.getFeature(i);
			    				if (feature != null) {
			    					String type = pointsAttribute != null ? 
			    							(String)feature.getAttributeValue(pointsAttribute) : null;
			    							
			    					// Test and processing to get the icon or route
			    					if (doResizeIcon && feature.getGeometry().getType().compareTo("Point") == 0) {
			    						styleFeature(context, feature, type, pointIconResolver, markers, iconWidth, selected, touchingToleranceList, iconZoomOffset);
			    					} else if (doResizeLine && feature.getGeometry().getType().indexOf("Line") == 0) {
		    							// The resolver returns two array resource ids: [0] holds
		    							// the unselected widths and [1] the selected widths. Both
		    							// must exist whenever the result is not null.
		    							int[] lineStrokeWidth = lineStyleResolver.getLineStrokeWidths(type);
		    							if (lineStrokeWidth != null) {
		    								applyStrokeWidths(feature, lineZoomOffset, 
		    										AlertDialogs.toPixels(context.getResources().getIntArray(lineStrokeWidth[0]), context),
		    										AlertDialogs.toPixels(context.getResources().getIntArray(lineStrokeWidth[1]), context));
		    							}
		    						}
			    				}
			    			}
			    			// Release the process to update the layer
		    			}
					return null;
    				}
            	
    				// Cuando finaliza el proceso en lsegundo plano
	            	protected void onPostExecute(Void unused) {
	            		super.onPostExecute(unused);
	            		// The process will stop if it was canceled. This operation should be prepared 
	    				// previous means that the canvas is handled many resizings at once
	    				if (!isCancelled()) {
	    					// Refresh the layer drawing the elements that we have worked in the background
	    					layer.refresh();
	    					// Visible if the layer, at the end
	    					if (showAfterResize) {
	    						layer.setVisibility(true);
	    					}
	    				}
	            	}
	            	
	            }.execute();
    		}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "Error scaling layer information");
		}
    }
    
    /** Scale to a layer and its related data. The only modification is the size and tolerance icon range according to the configured zoom value
     * @param context - Context de la aplicación
     * @param layerName - Identificación de la capa
     * @param zoomList - Listado de niveles de zoom configurados
     * @param widthIconList - Listado de anchuras por cada uno de los niveles de zoom configurados
     * @param pointsAttribute - Nombre del atributo que contiene la información a redimensionar
     * @param pointIconResolver - Coleccion de Marker disponibles
     * @param selected - Indica si se tambien se redimensiona el icono seleccionado
     * @param touchingToleranceList - Listado de tolerancias de pulsación
     * @param showAfterResize - Indica si debe de mostrar la capa si no ha terminado y aun esta con la visibilidad en falso
     * @param forceResize - Indica si se fuerza el redimensionado aunque la anchura ya sea la configurada
     */
    public void scaleLayerIcons(final Context context, final String layerName, int zoomList, final int widthIconList,
    		final String pointsAttribute, final PointIconResolver pointIconResolver, final boolean selected,
    		final int touchingToleranceList, final boolean showAfterResize, final boolean forceResize) {
    	
    	final int iconZoomOffset = findZoomIndex(context.getResources().getIntArray(zoomList));
		try {
			// If both sequences are invalid, "level" and "width", then not process
			if (iconZoomOffset < 0) {
				return;
			}
			
			// Get the layer to process its icons
    		final Vector layer = (Vector)facade.getMap().getLayerByName(layerName);
    		if (layer == null || layer.getNumFeatures() == 0) {
    			return;
    		}
    		
    		final int[] iconWidthList = AlertDialogs.toPixels(context.getResources().getIntArray(widthIconList), context);
    		
    		final boolean doResizeIcon = iconZoomOffset < iconWidthList.length;
    		// If both sequences are correct, then add the actual level of the zoom to process
    		if (doResizeIcon) {
    			
    			// If data not forced if not resized, we check the data of the first feature to select the unselected image. 
    			// Often are all the same width and you can avoid additional processing
    			final int iconWidth = iconWidthList[iconZoomOffset];
    			if (!forceResize && iconWidth == layer.getFeature(0).getUnselectedMarker().getGraphic().getWidth()) {
    				// If not resized can happen that we have not kept the visibility of layer, 
    				// so we need to check if showAfterResize have to launch the process
    				if (showAfterResize && !layer.getVisibility()) {
    					// If the layer is initiated not visible, to update and visible, 
    					// to display a canvas that is blank for a time.
    					layer.setVisibility(true);
    				}
    				return;
    			}
    			
    			new AsyncTask<Void, Void, Void>() {
    				protected Void doInBackground(Void... unused) {
	    				// This block synchronizes the layer drugstore list so that no other  
	    				// The treat or carry out other shows the list as is being manipulated.
		    			synchronized(layer) {		    				
			    			// Collection of images for the collection bitpam created if needed
			    			SparseArray<Marker> markers = new SparseArray<Marker>();
			    			
			    			int n = layer.getNumFeatures();
			    			for (int i = 0; i < n; i++) {
			    				Feature feature = layer.getFeature(i);
			    				if (feature != null) {
			    					String type = pointsAttribute != null ? 
			    							(String)feature.getAttributeValue(pointsAttribute) : null;
			    					styleFeature(context, feature, type, pointIconResolver, markers, iconWidth, selected, touchingToleranceList, iconZoomOffset);
			    				}
			    			}
			    			// Release the process to update the layer
		    			}
					return null;
    				}
            	
    				// Cuando finaliza el proceso en lsegundo plano
	            	protected void onPostExecute(Void unused) {
	            		super.onPostExecute(unused);
	            		// The process will stop if it was canceled. This operation should be prepared 
	    				// previous means that the canvas is handled many resizings at once
	    				if (!isCancelled()) {
	    					// Refresh the layer drawing the elements that we have worked in the background
	    					layer.refresh();
	    					// Visible if the layer, at the end
	    					if (showAfterResize) {
	    						layer.setVisibility(true);
	    					}
	    				}
	            	}
	            	
	            }.execute();
    		}
		} catch (Exception ex) {
			Log.e(getClass().getName(), "Error scaling layer icon information");
		}
    }
    
    public void addRouteGeoJson(Context context, List<k> points, double destLongitude, 
    			double destLatitude, String drugstoreIdSelected, String type, boolean selected) throws GeoJsonException, JSONException {
    	
    	GeoJsonFeatureCollection geoJsonFeatureCollection = new GeoJsonFeatureCollection();  
        
        // Add the starting point of the route to the collection
        JSONArray coordinates = new JSONArray();
        // The list must hold at least one point, or get(0) throws. d() is written first and b()
        // second, the same order as destLongitude and destLatitude below.
        coordinates.put(points.get(0).d());
        coordinates.put(points.get(0).b());

        geoJsonFeatureCollection.addFeature(buildGeoJsonFeature(context, context.getString(R.string.constant_wmsclient_geoJSONStringTypeRouteStart),
        		"Point", coordinates, null));
        
        // Add the end point of the route to the collection
        coordinates = new JSONArray();
        coordinates.put(destLongitude);
        coordinates.put(destLatitude);
        
        geoJsonFeatureCollection.addFeature(buildGeoJsonFeature(context, type,
        		"Point", coordinates, drugstoreIdSelected));
        
        // Add the route to the collection
        coordinates = new JSONArray();
        // If the number of points is greater than the configured use a class that gives the points of the highlights
        int maxPoints = Integer.parseInt(context.getString(R.string.config_wmsclient_route_max_points));
        // Above the configured limit, the route is simplified. Otherwise every point is written as
        // it is.
        if (points.size() > maxPoints) {
        	double tolerance = 0.00001;
	    	com.geometry.simplify.model.Coord[] inputPoints = new com.geometry.simplify.model.Coord[points.size()];
	    	double x, y;
	    	int pNumber = 0;
	    	for (k gp : points) {
	    		x = gp.d();
	    		y = gp.b();
	    		inputPoints[pNumber] = new com.geometry.simplify.model.Coord(x, y);
	    		pNumber++;
	    	}
	    	com.geometry.simplify.model.Coord[] outputPoints = inputPoints;
	    	// Each pass raises the tolerance by 0.00001 and simplifies the full original input
	    	// again, not the previous result. The loop ends at the first tolerance that yields no
	    	// more than maxPoints points.
	    	while (outputPoints.length > maxPoints) {
	    		tolerance += 0.00001;
	    		outputPoints = com.geometry.simplify.algorithm.LineSimplifier.simplify(inputPoints, tolerance);
	    	}
	    	
	    	for (com.geometry.simplify.model.Coord coord : outputPoints) {
	    		JSONArray coordinateElement = new JSONArray();
	            coordinateElement.put(coord.x);
	            coordinateElement.put(coord.y);
	            coordinates.put(coordinateElement);
	    	}
	    			    	
        } else {
	        for (k gp : points) { 
	            JSONArray coordinateElement = new JSONArray();
	            coordinateElement.put(gp.d());
	            coordinateElement.put(gp.b());
	            coordinates.put(coordinateElement);
	        }
        }
        
        geoJsonFeatureCollection.addFeature(buildGeoJsonFeature(context, 
        		context.getString(R.string.constant_wmsclient_geoJSONStringTypeGeometry), 
        		"LineString", coordinates, null));
        
        geoJsonFeatureCollection.setCrsName(Navigation.crs);
        // All three features go into one collection added to the "route" layer. Only the
        // destination carries a feature id, so it is the only selectable one.
        facade.addGeoJSON(geoJsonFeatureCollection.toJson(), "route", selected);
    }
    
    public void centerOnLocation(Location location) {
        centerOnLocationAtZoom(location, -1);
    }
    
    public void centerOnLocationAtZoom(Location location, int zoom) {
        centerOnAtZoom(location.getLongitude(), location.getLatitude(), "EPSG:4326", zoom);
    }
    
    public void showLocation(Location location, int iconResources, boolean firstTime) {
        showUserLocation(location.getLongitude(), location.getLatitude(), iconResources, firstTime);
    }
    
    /**
     * It applies the value defined for the tolerance range Touching active Feature
     * @param feature - Feature to resize range
     * @param zoomOffset - Offset of the zoom level to apply
     * @param rTols - Reference to set of valres tolerance per level zoomLevels 
     */
    public void applyTouchingTolerance(Feature feature, int zoomOffset, int[] rTols) {
		if (rTols != null) {
			// Offsets past the end of the tolerance list leave the feature unchanged. Offsets are
			// assumed not to be negative.
			if (zoomOffset < rTols.length) {
				feature.setTouchingTolerance(rTols[zoomOffset]);
			}
		}
    }
    
    /**
     * It applies the stroke width value defined two pieces of data for a path at a given zoom level
     * The first corresponds to the general representation of the path (not selected)
     * The second corresponds to the representation of the selected line
     * @param feature - Feature to resize the stroke
     * @param lineZoomOffset - Offset of the zoom level to apply
     * @param rWidth - Reference to unselectd line
     * @param sWidth - Reference Selected to the line
     */
    public void applyStrokeWidths(Feature feature, int lineZoomOffset, int[] rWidth, int[] sWidth) {
		if (rWidth != null) {
			// The unselected width is applied to every style of the feature. The selected width is
			// set only when its own list also reaches this offset.
			if (lineZoomOffset < rWidth.length) {
				int n = feature.getNumStyles();
	    		for (int i = 0; i < n; i++) {
	    			feature.getStyle(i).setStrokeWidth(rWidth[lineZoomOffset]);
	    		}
	    		if (sWidth != null) {
		    		if (lineZoomOffset < sWidth.length) {
		    			feature.getSelectedStyle().setStrokeWidth(sWidth[lineZoomOffset]);
		    		}
	    		}
			}
		}
    }

    public void selectDrugstore(DrugstoreRepository.Drugstore drugstore) {
        deselectAll();

        // First look for the drugstore in the route layer
        Vector layerWithRoute = (Vector) facade.getMap().getLayerByName("route");
        if (layerWithRoute != null) {
            int n = layerWithRoute.getNumFeatures();
            for (int i = 0; i < n; i++) {
                Feature feature = layerWithRoute.getFeature(i);
                // Ids are compared as strings because the GeoJSON features were given the
                // drugstore id turned into a string.
                if (feature.getId() != null && feature.getId().equals(drugstore.drugstoreId + "")) {
                    feature.select();
                    feature.showMaptip();
                    return;
                }
                else if (feature.isSelected()) {
                    feature.unselect();
                }
            }
        }

        // When the full layer has features, it takes priority; otherwise the guard layer is used.
        String layer1Name = hasAllDrugstores() ? 
        		"drugstoresAll" : "drugstoresGuard";
        
        // Get the drugstores layer
        Vector layer = (Vector)facade.getMap().getLayerByName(layer1Name);
        if (layer != null) {
            for (int i = 0, n = layer.getNumFeatures(); i < n; i++) {
                Feature feature = layer.getFeature(i);
                // Every feature in the chosen layer is assumed to have an id, as features built by
                // addDrugstoresGeoJsonToLayer always do.
                if (feature.getId().equals(drugstore.drugstoreId + "")) {
                    feature.select();
                    feature.showMaptip();
                } else {
                    feature.unselect();
                }
            }
        }        
    }
    
    public void setDrugstoreProvider(DrugstoreProvider drugstoreProvider) {
        this.drugstoreProvider = drugstoreProvider;
    }

    public void addDrugstoresGeoJson(Collection<DrugstoreRepository.Drugstore> drugstores, String crs, Context context) throws GeoJsonException, JSONException {
        addDrugstoresGeoJsonToLayer(drugstores, crs, context, "drugstoresAll");
    }
    
    public void addDrugstoresGeoJsonToLayer(Collection<DrugstoreRepository.Drugstore> drugstores, String crs, Context context, String layerName) throws GeoJsonException, JSONException {
        GeoJsonFeatureCollection geoJsonFeatureCollection =
                new GeoJsonFeatureCollection();

        for(DrugstoreRepository.Drugstore drugstore : drugstores) {
            GeoJsonFeature geoJsonFeature = new GeoJsonFeature();

            JSONArray coordinates = new JSONArray();
            coordinates.put(drugstore.longitude);
            coordinates.put(drugstore.latitude);

            JSONObject geometry = new JSONObject();
            geometry.put("type", "Point");
            geometry.put("coordinates", coordinates);

            geoJsonFeature.setGeometry(geometry);
            geoJsonFeature.setFeatureId(drugstore.drugstoreId + "");

            geoJsonFeature.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringSelectable), true);
            geoJsonFeature.setProperty(context.getString(R.string.constant_wmsclient_geoJSONStringType), drugstore.getDisplayType(context));

            geoJsonFeatureCollection.addFeature(geoJsonFeature);
        }
        // Without a crs, the collection is added with no crs set.
        if (crs != null)
            geoJsonFeatureCollection.setCrsName(crs);

        facade.addGeoJSON(geoJsonFeatureCollection.toJson(), layerName, false);
    }
    
    public void setEnabled(boolean enabled) { 
        // Intentionally does nothing.
    }
    
    public boolean isInExtent(double longitude, double latitude) {
        if (facade == null || facade.getMap() == null) {
        	return false;
        }
    		
    	// The coordinates are built without a projection argument.
    	return facade.isLocationInExtent(new Coordinates(longitude, latitude), 
    			facade.getMap().getMaxExtent());
    }
    
    public void moveToLocation(Location location, int markerResource) {
        showUserLocation(location.getLongitude(), location.getLatitude(), markerResource, false);
    }
    
    public void selectAndCenterDrugstore(DrugstoreRepository.Drugstore drugstore) {
    	// The repository crs is used when set; otherwise the configured default projection
    	// applies.
    	String projection = DrugstoreRepository.crs == null ? 
    			facade.getMap().getContext().getString(R.string.config_drugstore_crs) : DrugstoreRepository.crs;
    	
        centerOn(drugstore.longitude, drugstore.latitude, projection);
        // The map is centred before the selection, so the map tip opens at the new view.
        selectDrugstore(drugstore);
    }

    public void addGuardDrugstoresGeoJson(Collection<DrugstoreRepository.Drugstore> drugstores, String crs, Context context) throws GeoJsonException, JSONException {
        addDrugstoresGeoJsonToLayer(drugstores, crs, context, "drugstoresGuard");
    }

    public boolean isGuardLayerVisible() {
        if (facade == null || facade.getMap() == null || facade.getMap().getLayerByName("drugstoresGuard") == null)
            return false;
        else
            return facade.getMap().getLayerByName("drugstoresGuard").getVisibility();
    }

    public boolean isLocationInExtent(Location location) {
        return isInExtent(location.getLongitude(), location.getLatitude());
    }

    public void showGuardLayer() {
        if (facade == null || facade.getMap() == null || facade.getMap().getLayerByName("drugstoresGuard") == null)
            return;
        
        
        facade.getMap().getLayerByName("drugstoresGuard").setVisibility(true);
    }

    public void hideGuardLayer() {
        if (facade == null || facade.getMap() == null || facade.getMap().getLayerByName("drugstoresGuard") == null)
            return;
        facade.getMap().getLayerByName("drugstoresGuard").setVisibility(false);
    }

    public boolean hasAllDrugstores() {
        if (facade == null || facade.getMap() == null || facade.getMap().getLayerByName("drugstoresAll") == null) {
        	return false;
        }
            
        return ((Vector) facade.getMap().getLayerByName("drugstoresAll")).getNumFeatures() > 0;
    }

    public boolean hasGuardDrugstores() {
        if (facade == null || facade.getMap() == null || facade.getMap().getLayerByName("drugstoresGuard") == null) {
        	return false;
        }
            
        return ((Vector) facade.getMap().getLayerByName("drugstoresGuard")).getNumFeatures() > 0;
    }
    
    public DrugstoreProvider getDrugstoreProvider() {
       return drugstoreProvider;
    }


    public void hideUserLocation() {
        if (userLocationOverlay != null)
            userLocationOverlay.setVisible(false);
    }

    public boolean isUserLocationVisible() {
        return userLocationOverlay != null && userLocationOverlay.isVisible();
    }

    public Point getUserLocationPoint() {
        return isUserLocationVisible() ? userLocationOverlay.getLocation() : null;
    }

    public Vector deselectAll() {
        // We build the layer name of drugstores depending the state of the query
        String layerName = hasAllDrugstores() ?
                "drugstoresAll" : "drugstoresGuard";
        
        // Ask one time for the layer
        Vector layer = (Vector) facade.getMap().getLayerByName(layerName);
        
        // Only the first showing map tip is closed and its feature unselected. Other selected
        // features stay selected.
        if (layer != null && layer.getShowingMapTipCount() > 0) {
            MapTip tip = (MapTip) layer.getMapTipList().get(0);
            if (tip != null)
            {
            	tip.getFeature().destroyMapTip();
                tip.getFeature().unselect();
            }
        }
        // The layer that was examined is returned, which is null when neither drugstore layer
        // exists.
        return layer;
    }

    public void clearRoute() { clearLayer("route"); }
    
    public void deselectDrugstores() {
        deselectAll();

        // This is checked again after deselectAll, using the same rule to pick between the full
        // and guard layers.
        String layerName = hasAllDrugstores() ? 
        		"drugstoresAll" : "drugstoresGuard";
        
        // Get the drugstores layer
        Vector layer = (Vector) facade.getMap().getLayerByName(layerName);
        if (layer != null) {
            for (int i = 0, n = layer.getNumFeatures(); i < n; i++) {
                Feature feature = layer.getFeature(i);
                feature.unselect();
            }
        }
    } 
    
    public Coordinates getCenter() {
        return facade.getMap().getCenter();
    }
    
    public int getZoomLevel() {
        // -1 stands for no map facade. A facade whose map is null is not guarded here.
        return facade != null ? facade.getMap().getZoomLvl() : -1;
    }
    
    public String getSelectedDrugstoreId() {

        Vector layerWithRoute = (Vector) facade.getMap().getLayerByName("route");
        Feature feature;
        
        if (layerWithRoute != null) {
            for (int i = 0, n = layerWithRoute.getNumFeatures(); i < n; i++) {
                feature = layerWithRoute.getFeature(i);
                // The route layer is checked first, matching the order used by selectDrugstore.
                if (feature.isSelected()) {
                    return feature.getId();
                }
            }
        }
        
        // We build the layer name of drugstores depending the state of the query
        String layerName = hasAllDrugstores() ? 
        		"drugstoresAll" : "drugstoresGuard";
        
        // Ask one time for the layer
        Vector layer = (Vector)facade.getMap().getLayerByName(layerName);
        if (layer != null) {
        	for (int i = 0, n = layer.getNumFeatures(); i < n; i++) {
                feature = layer.getFeature(i);
                if (feature.isSelected()) {
                    return feature.getId();
                }
            }
        }
        return null;
    }
}
