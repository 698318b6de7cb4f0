/*
 * Pairs a name with a value of any type; both fields are public, and only the value has a setter.
 */
package com.android.gsl_map_lib;

public class NameValue {
	public String _name;
	public Object _value;
	
	public NameValue(String name, Object value){
		this._name = name;
		this._value = value;
	}
	
	public String getName(){
		return this._name;
	}
	
	public Object getValue(){
		return this._value;
	}
	
	public void setValue(Object obj){
		this._value = obj;
	}
}
