// Stand-in for the AMap SDK's Marker (com.amap.api.maps.model): a marker on the map, made by
// AMap.addMarker; it carries an object of the caller's.
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Host host;
    private Object object;

    /** The map the marker is on. */
    public interface Host {
        void showInfoWindow(Marker marker);

        void redraw();
    }

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
        host.redraw();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
