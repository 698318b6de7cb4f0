/*
 * Routes events to listeners by type string, using two parallel lists where position i pairs a
 * listener with the type it registered for. The same listener can appear many times, once for each
 * registration. trigger walks every position whose type matches; the unregister methods remove
 * pairs from both lists together so they stay aligned. A listener that throws is logged and does
 * not stop the rest.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;

public class EventsManager {
	private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	private ArrayList<String> eventTypes = new ArrayList<String>();
	
	public void register(ActionListener al, String eventType) {
		// The same pair added twice is stored twice, so trigger calls it twice.
		listeners.add(al);
		eventTypes.add(eventType);
	}
	
	// Calls every listener registered for the event's type, in registration order
	public void trigger(Event e) {
		try {
			String evntType = e.getType();
			// Finds the first matching position, then repeatedly searches the tail after the last
			// match; for types [a, b, a] and event a it calls listener 0, finds a at offset 1 in
			// [b, a], calls listener 2, then stops because nothing is left after index 2.
			int index = eventTypes.indexOf(evntType);
			if (index > -1 && index < listeners.size() && listeners.get(index) != null) {
				try {
					listeners.get(index).actionPerformed(e);
				}
				catch (Exception ex) {
					if (ex.getMessage() != null) Log.e("[EventsManager]", e.getType() + ": " + ex.getMessage());
					else Log.e("[EventsManager]", e.getType() + ": " + "Unspecified error.");
				}
				if (index < listeners.size() - 1) {
					int subIndex = eventTypes.subList(index + 1, eventTypes.size()).indexOf(evntType);
					while (subIndex > -1) {
						try {
							listeners.get(index + subIndex + 1).actionPerformed(e);
						}
						catch (Exception ex) {
							if (ex.getMessage() != null) Log.e("[EventsManager]", e.getType() + ": " + ex.getMessage());
							else Log.e("[EventsManager]", e.getType() + ": " + "Unspecified error.");
						}
						index += subIndex + 1;
						if (subIndex > -1 && (index + 1) < listeners.size()) {
							subIndex = eventTypes.subList(index + 1, eventTypes.size()).indexOf(evntType);
						}
						else {
							subIndex = -1;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			if (ex.getMessage() != null) Log.e("[EventsManager]", ex.getMessage());
			else Log.e("[EventsManager]", e.getType() + ": " + "Unspecified error.");
		}
	}
	
	public void unregister(ActionListener al) {
		// Removes every registration of this listener for all types, one pair at a time, from both
		// lists.
		int index = listeners.indexOf(al);
		while (index >= 0) {
			listeners.remove(index);
			eventTypes.remove(index);
			index = listeners.indexOf(al);
		}
	}
	
	public void unregister(ActionListener al, String evntType) {
		int index = listeners.indexOf(al);
		if (index >= 0) {
			while (index >= 0) {
				// Type strings are compared with ==, so a pair is removed only when the stored
				// string is the very same object as the one passed in.
				if (eventTypes.get(index) == evntType) {
					listeners.remove(index);
					eventTypes.remove(index);
				}
				else {
					index ++;
				}
				// After a removal the index stays put, because the next element has shifted into
				// that slot; the search then resumes from there.
				int nextIndex = listeners.subList(index, listeners.size()).indexOf(al);
				if (nextIndex != -1) {
					index += nextIndex;
				}
				else {
					index = -1;
				}
			}
		}
	}
	
	public void unregisterAll() {
		if (listeners != null) {
			while (listeners.size() > 0) {
				// Unregisters from the end, and each call removes every pair held by that
				// listener.
				unregister(listeners.get(listeners.size() - 1));
			}
			listeners.clear();
		}
	}
}
