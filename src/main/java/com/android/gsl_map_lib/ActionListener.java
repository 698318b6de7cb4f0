package com.android.gsl_map_lib;

/**
 * Listener of the events an EventsManager triggers.
 */
public interface ActionListener {
	/**
	 * Handles one event; what the returned flag means is up to the caller.
	 */
	boolean actionPerformed(Event e);
}
