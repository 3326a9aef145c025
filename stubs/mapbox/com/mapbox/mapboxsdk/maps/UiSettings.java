package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK UiSettings (no rendering): only remembers the flag.
 */
public class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean zoomControlsEnabled) {
        this.zoomControlsEnabled = zoomControlsEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
