/*
 * Carries an event type string that EventsManager matches on, plus an optional payload object that
 * is null when omitted.
 */
package com.android.gsl_map_lib;

public class Event {
	private String type;
	private Object o = null;
	
	public Event(String type) {
		this.type = type;
	}
	
	public Event(String type, Object obj) {
		this.type = type;
		o = obj;
	}
	
	public Object getObject() {
		return o;
	}
	
	public String getType() {
		return type;
	}
}
