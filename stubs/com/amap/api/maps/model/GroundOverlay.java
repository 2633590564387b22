// Stand-in for the AMap SDK's GroundOverlay (com.amap.api.maps.model).
package com.amap.api.maps.model;

/**
 * Read-only here. The SDK's GroundOverlay also has setters and remove().
 */
public final class GroundOverlay {
    private final GroundOverlayOptions options;

    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    public BitmapDescriptor getImage() {
        return options.image;
    }

    public LatLngBounds getBounds() {
        return options.bounds;
    }

    public float getTransparency() {
        return options.transparency;
    }

    public float getZIndex() {
        return options.zIndex;
    }
}
