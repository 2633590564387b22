// Stand-in for the AMap SDK's AMap (com.amap.api.maps), whose real map is a native renderer that
// talks to its maker's servers. This one keeps the markers, circles, ground overlays and the
// camera (centre and zoom, 3..20) in memory, draws them through its MapView, and calls the
// camera, marker and drag listeners (camera changes are reported on the main thread after the
// move). The my-location layer activates the LocationSource when switched on and when the map is
// resumed; the first location it is given centres the map (LOCATION_TYPE_LOCATE). The info
// window comes from the InfoWindowAdapter (getInfoWindow, else getInfoContents, else the title).
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 20;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<GroundOverlay> overlays = new ArrayList<>();
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private boolean located;
    Location myLocation;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void showInfoWindow(Marker marker) {
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    window = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (window == null) {
                TextView text = new TextView(view.getContext());
                text.setBackgroundColor(0xffffffff);
                text.setPadding(16, 8, 16, 8);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                window = text;
            }
            view.showInfoWindow(marker, window);
        }

        @Override
        public void redraw() {
            view.invalidate();
            view.requestLayout();
        }
    };

    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (!located && myLocationType == LOCATION_TYPE_LOCATE) {
                located = true;
                target = new LatLng(location.getLatitude(), location.getLongitude());
                cameraChanged(true);
            }
            view.invalidate();
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        });
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options);
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Removes every marker, circle and overlay (the my-location dot stays). */
    public void clear() {
        markers.clear();
        circles.clear();
        overlays.clear();
        view.showInfoWindow(null, null);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (update.zoom != null) {
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
            }
        }
        cameraChanged(true);
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void fit(LatLngBounds bounds, int padding) {
        target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double size = Projection.worldSize(0);
        double dx = Projection.worldX(bounds.northeast.longitude, size) - Projection.worldX(bounds.southwest.longitude, size);
        double dy = Projection.worldY(bounds.southwest.latitude, size) - Projection.worldY(bounds.northeast.latitude, size);
        double width = Math.max(1, view.getWidth() - 2 * padding);
        double height = Math.max(1, view.getHeight() - 2 * padding);
        double scale = Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE);
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
    }

    /** Redraws and tells the camera listener; finished is false while a pan is still going on. */
    void cameraChanged(final boolean finished) {
        view.invalidate();
        view.requestLayout();
        final CameraPosition position = getCameraPosition();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                    if (finished) {
                        cameraChangeListener.onCameraChangeFinish(position);
                    }
                }
            }
        });
    }

    /** Pans by a drag of the view by (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        Point center = new Point(view.getWidth() / 2, view.getHeight() / 2);
        target = getProjection().fromScreenLocation(new Point(Math.round(center.x - dx), Math.round(center.y - dy)));
        cameraChanged(false);
    }

    void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    void dragMarker(Marker marker, Point point, int phase) {
        if (phase == 0 && markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(getProjection().fromScreenLocation(point));
        if (markerDragListener != null) {
            if (phase == 1) {
                markerDragListener.onMarkerDrag(marker);
            } else if (phase == 2) {
                markerDragListener.onMarkerDragEnd(marker);
            }
        }
    }

    void resumed() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(locationListener);
        }
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(locationListener);
            } else {
                locationSource.deactivate();
                myLocation = null;
            }
        }
        view.invalidate();
    }

    /**
     * Only LOCATION_TYPE_LOCATE moves the camera here, and only on the first fix. Any other type
     * leaves the map where it is. In the SDK, the follow and rotate types keep the map centred on
     * each new location.
     */
    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        // the stand-in draws one look of the my-location dot
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }
}
