/*
 * Keeps an ordered list of name/value pairs with unique names: adding an existing name replaces
 * its value in place, and lookups compare names with compareTo.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class NameValueList {
	protected ArrayList<NameValue> values = null;
	public NameValueList(){
		this.values = new ArrayList<NameValue>();
	}
	/**
	 * A new name is appended at the end, so positions follow first insertion.
	 */
	public void addValue(String name, Object value){
		boolean found = false;
		int size  = this.values.size();
		for (int i = 0; i < size && !found; i++){
			if (this.values.get(i).getName().compareTo(name) == 0 ){
				found = true;
				this.values.get(i).setValue(value);			
			}
		}
		if (!found)
			this.values.add( new NameValue(name, value));	
	}
	public void clear() {
		this.values.clear();
	} 
	/**
	 * Returns null for an index outside 0..size-1 rather than throwing.
	 */
	public NameValue getElement(int index){
		if (index >=0 && index < this.values.size())
			return this.values.get(index);
		else
			return null;
	}
	public int getSize(){
		return this.values.size();
	}
	public Object getValue(String name){
		Object res = null;
		int size = this.values.size();
		for (int i = 0; i < size; i++){
			res = (this.values.get(i).getName().compareTo(name) == 0) ? this.values.get(i).getValue() : res;
		}
		return res;
	}

}
