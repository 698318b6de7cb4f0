package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * A Collection of polygon geometries; initialize() makes it visible but leaves lineType unset.
 */
public class MultiPolygon extends Collection {
    
    /**
     * 	Constructs an empty Geometry
     */
    public MultiPolygon() {
	super();
	
	this.initialize();
	
    }


    /**
     * Constructor with geometry components passed by reference
     * @param components		List of geometry components
     */
    public MultiPolygon(ArrayList<Geometry> components){
	super(components);
	
	this.initialize();
	
    }

    /**
     * Constructor with geometry components passed by reference and
     * 			projection code in string format
     * @param components		List of geometry components
     * @param projection		Projection code
     */
    public MultiPolygon(ArrayList<Geometry> components, String projection){
	super(components, projection);
	
	this.initialize();    
    }
    
    @Override
    protected void initialize() {

	// Set after the super constructor, so the parent's value is replaced.
	super.visible = true;
    }

}
