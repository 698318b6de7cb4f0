package com.solviren.android.maps;

/** 
 * A listener that is told about changes to map items. 
 *
 */
interface OverlayListener {
    /** 
     * Sets up the {@link OverlayListener}. 
     */
    void onSetup();

    /** 
     * Tears down the {@link OverlayListener}. 
     */
    void onTeardown();

    /** 
     * Tells whether the specified map item is already known. 
     */
    boolean contains(MapItem mapItem);

    /** 
     * Adds the specified map item. 
     */
    void add(MapItem mapItem);

    /** 
     * Updates the specified map item and returns the updated map item. 
     */
    MapItem update(MapItem mapItem);

    /** 
     * Removes the specified map item. 
     */
    void remove(MapItem mapItem);
}
