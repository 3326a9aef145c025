package com.mapbox.mapboxsdk.annotations;

/**
 * Stand-in for the Mapbox Maps SDK Icon (no rendering): holds the drawable resource of a marker.
 */
public class Icon {

    private final int resourceId;

    Icon(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
