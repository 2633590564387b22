// Stand-in for the AMap SDK's GroundOverlayOptions (com.amap.api.maps.model): a picture laid on
// the map over a latitude/longitude box.
package com.amap.api.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;
    float transparency;
    float zIndex;

    public GroundOverlayOptions anchor(float u, float v) {
        // placing by bounds, as the code does, leaves the anchor without effect
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    /** 0 = opaque, 1 = invisible. */
    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
