package com.solviren.android.maps;

/**
 * Stand-in for the routing SDK's map item (not available).
 */
class MapItem {
}
