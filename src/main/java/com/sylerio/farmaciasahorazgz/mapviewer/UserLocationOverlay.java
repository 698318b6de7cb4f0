/*
 * Keeps the user's position as one non-selectable feature in the map's "userLocation" vector
 * layer. The constructor builds the layer, marker and feature; the other methods then move, show,
 * hide or read that feature. If the map is null, all fields stay null, isVisible is false, and
 * every other method does nothing or returns null.
 */
package com.sylerio.farmaciasahorazgz.mapviewer;

import android.graphics.BitmapFactory;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.farmaciasahorazgz.R;

public class UserLocationOverlay {

    protected Vector layer;
    protected Marker marker;
    protected Feature feature;
    
    public UserLocationOverlay(Map map, int iconResource) {
        if (map != null) {
            //We have to create the layer, the style, and the user's feature.
            Layer l = map.getLayerByName("userLocation");
            // An existing layer of the same name is reused, so building a new overlay never adds a
            // second "userLocation" layer.
            if (l != null) {
                layer = (Vector) l;
            } else {
                layer = new Vector("userLocation");
                map.addLayer(layer);
            }
            
            //Creating the marker for the user
            marker = new Marker(BitmapFactory.decodeResource(map.getContext().getResources(), iconResource));
            
            //Creating the feature.
            feature = new Feature(null);
            feature.setSelectable(false);
            feature.setIconImage(marker);
            // The same marker serves as the selected icon, so the icon never changes.
            feature.setSelectedIconImage(marker);
            feature.setAttribute(map.getContext().getString(R.string.constant_wmsclient_geoJSONStringType), 
            		map.getContext().getString(R.string.constant_wmsclient_geoJSONStringTypeLocation));
            layer.addFeature(feature);
        }
    }
    
    public void updateLocation(double longitude, double latitude) {
        // While hidden, new positions are dropped, so the point keeps the last one set while
        // visible.
        if (isVisible()) {
            feature.setGeometry(new Point(longitude, latitude));
        }
    }
    
    public void setVisible(boolean visible) {
        if (feature != null) feature.setVisibility(visible);
    }
    
    public boolean isVisible() {
        return (feature != null && feature.getVisibility());
    }
    
    public Point getLocation() {
        return isVisible() ? (Point) feature.getGeometry() : null; 
    }
}
