package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK OnMapReadyCallback (no rendering).
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
