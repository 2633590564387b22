// Stand-in for the AMap SDK's MapView (com.amap.api.maps): a plain view holding an AMap. It draws
// the map's state on a blank background (ground overlays, circles, markers at the bottom centre
// of their icon, the my-location dot) and shows the info window above its marker. Touch: a tap on
// a marker clicks it, a tap elsewhere hides the info window, dragging a draggable marker drags it,
// dragging elsewhere pans the map. The lifecycle calls only resume the my-location layer.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private View infoWindow;
    private Marker infoMarker;
    private Marker touched;
    private float downX, downY, lastX, lastY;
    private boolean moved, dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xf2, 0xef, 0xe9));
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        map.resumed();
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    void showInfoWindow(Marker marker, View window) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoMarker = marker;
        infoWindow = window;
        if (window != null) {
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null && infoMarker != null) {
            Point p = map.getProjection().toScreenLocation(infoMarker.getPosition());
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int y = p.y - iconHeight(infoMarker);
            infoWindow.layout(p.x - w / 2, y - h, p.x - w / 2 + w, y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        List<GroundOverlay> overlays = new ArrayList<>(map.overlays);
        Collections.sort(overlays, new Comparator<GroundOverlay>() {
            @Override
            public int compare(GroundOverlay a, GroundOverlay b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (GroundOverlay overlay : overlays) {
            if (overlay.getImage() == null || overlay.getBounds() == null) {
                continue;
            }
            Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
            Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
            paint.setAlpha(Math.round((1 - overlay.getTransparency()) * 255));
            canvas.drawBitmap(overlay.getImage().getBitmap(), null, new Rect(sw.x, ne.y, ne.x, sw.y), paint);
        }
        paint.setAlpha(255);
        for (Circle circle : map.circles) {
            Point c = projection.toScreenLocation(circle.getCenter());
            float r = (float) (circle.getRadius() / metersPerPixel(circle.getCenter()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y - 10 * density, 10 * density, paint);
            }
        }
        if (map.myLocation != null) {
            Point p = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 10 * density, paint);
            paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
            canvas.drawCircle(p.x, p.y, 7 * density, paint);
        }
    }

    private double metersPerPixel(LatLng at) {
        double worldSize = Projection.worldSize(map.getCameraPosition().zoom);
        return Math.cos(Math.toRadians(at.latitude)) * 2 * Math.PI * 6378137 / worldSize;
    }

    private int iconHeight(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getBitmap().getHeight() : Math.round(20 * density);
    }

    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            Point p = projection.toScreenLocation(marker.getPosition());
            int h = iconHeight(marker);
            int w = marker.getIcon() != null ? marker.getIcon().getBitmap().getWidth() : h;
            if (x >= p.x - w / 2f && x <= p.x + w / 2f && y >= p.y - h && y <= p.y) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Handles one finger only. The SDK's map also zooms by pinch and by double tap. Here a second
     * finger falls to the default case, and two quick taps act as two separate taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        Point point = new Point(Math.round(x), Math.round(y));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = markerAt(x, y);
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    // A draggable marker starts its drag as soon as the finger passes the touch
                    // slop. In the SDK, a marker drag begins with a long press on it.
                    dragging = touched != null && touched.isDraggable();
                    if (dragging) {
                        map.dragMarker(touched, point, 0);
                    }
                }
                if (dragging) {
                    map.dragMarker(touched, point, 1);
                } else if (moved) {
                    map.panBy(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.dragMarker(touched, point, 2);
                } else if (moved) {
                    map.cameraChanged(true);
                } else if (touched != null) {
                    map.clickMarker(touched);
                } else {
                    showInfoWindow(null, null);
                }
                touched = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
