/*
 * Icons hold just the resource id, undecoded, unlike Mapbox.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

/**
 * Stand-in for the Mapbox Maps SDK IconFactory (no rendering).
 */
public final class IconFactory {

    private static IconFactory instance;

    private IconFactory() {
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public Icon fromResource(int resourceId) {
        return new Icon(resourceId);
    }
}
