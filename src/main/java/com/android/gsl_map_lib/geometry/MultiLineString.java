package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * A Collection of line geometries; initialize() marks it visible and line-typed.
 */
public class MultiLineString extends Collection {
    
    /**
     * 	Constructs an empty Geometry
     */
    public MultiLineString() {
	super();
	
	this.initialize();
	
    }


    /**
     * Constructor with geometry components passed by reference
     * @param components		List of geometry components
     */
    public MultiLineString(ArrayList<Geometry> components){
	super(components);
	
	this.initialize();
	
    }

    /**
     * Constructor with geometry components passed by reference and
     * 			projection code in string format
     * @param components		List of geometry components
     * @param projection		Projection code
     */
    public MultiLineString(ArrayList<Geometry> components, String projection){
	super(components, projection);
	
	this.initialize();    
    }
    
    @Override
    protected void initialize() {

	// Set after the super constructor, so these flags replace whatever the parent constructor
	// left.
	super.visible = true;
	super.lineType = true;
    
    }

}
