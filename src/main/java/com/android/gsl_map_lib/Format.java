package com.android.gsl_map_lib;

// gsl:begin Format
public class Format {

	// gsl:begin properties
	protected NameValueList attributes = new NameValueList();
	protected String externalProjection = null;
	protected String encoding = null;
	protected Object data = null;
	protected boolean validating = false;	
	// gsl:end properties


	// gsl:begin methods
	// gsl:begin getters_setters
	// gsl:begin read_write
	public Object read(Object source) {
		return null;
	}
	// gsl:end read_write

	public void setExternalProjection(String externalProjection) {
		this.externalProjection = externalProjection;
	}
	// gsl:end getters_setters
	// gsl:end methods

}
// gsl:end Format
