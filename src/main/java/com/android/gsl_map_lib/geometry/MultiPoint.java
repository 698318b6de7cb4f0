package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * Collection tagged "Point"; tags is set before components are added so addComponents sees it.
 */
public class MultiPoint extends Collection {
		
		/**
	     * 	Constructs an empty MultiPoint
	     */
		public MultiPoint() {
			
			super();
			super.tags = new ArrayList<String>();
			super.tags.add("Point");
			initialize();
		}
		
		/**
	     * Constructor with geometry components passed by reference
	     * @param components		List of geometry components
	     */
		public MultiPoint(ArrayList<Geometry> components) {
			
			super();
			super.tags = new ArrayList<String>();
			super.tags.add("Point");
			// A null list gives an empty MultiPoint and no exception.
			if(components != null) {
		    	this.addComponents(components);
			}
			initialize();
		}
		
		/**
	     * Constructor with geometry components passed by reference and
	     * 			projection code in string format
	     * @param components		List of geometry components
	     * @param projection		Projection code
	     */
		public MultiPoint(ArrayList<Geometry> components, String projection) {
			
			super(projection);
			super.tags = new ArrayList<String>();
			super.tags.add("Point");
			if(components != null) {
		    	this.addComponents(components);
			}
			initialize();
		    
		}
		
		@Override
	    protected void initialize() {

			// Like the other collections, MultiPoint is visible by default.
			super.visible = true;
	    }
		
		@Override
	    public MultiPoint clone() {
			String projToClone;
			if(this.projection != null) {
				projToClone = new String(this.projection);
				
			} else {
				// When no projection is set, the clone is given "EPSG:4326".
				projToClone = "EPSG:4326";
			}
		
		    return new MultiPoint(this.cloneComponents(this.components), projToClone);
	    
	    }
		
}
