// Stand-in for the AMap SDK's Circle (com.amap.api.maps.model): a circle on the map, in metres.
package com.amap.api.maps.model;

public final class Circle {
    private final CircleOptions options;
    private final Runnable redraw;

    public Circle(CircleOptions options, Runnable redraw) {
        this.options = options;
        this.redraw = redraw;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    /**
     * The only setter here. The SDK's Circle can also change its centre, radius and stroke.
     */
    public void setFillColor(int color) {
        options.fillColor = color;
        redraw.run();
    }
}
