/*
 * The cluster is built from its first marker and collects more with addMarker. Its shown marker is
 * computed only when setpositionAndIcon is called; until then getOptions returns the first marker.
 * splitMarker hands out the members one by one, and the JSON object is only stored and returned.
 */
package com.amap.marker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One cluster of markers of one type: a square of gridSize pixels on screen centred on its first
 * marker. Shown as one marker at the markers' mean position, a circle in the type's colour with
 * the number of markers in it.
 */
public class MarkerCluster {
    private final Activity activity;
    private final int type;
    private final LatLngBounds bounds;
    /**
     * Members are kept in the order they were added. The list is never empty, because the
     * constructor adds the first marker.
     */
    private final List<MarkerOptions> includeMarkers = new ArrayList<>();
    private MarkerOptions options;
    private JSONObject json;

    public MarkerCluster(Activity activity, MarkerOptions firstMarker, Projection projection, int gridSize, int type) {
        this.activity = activity;
        this.type = type;
        Point point = projection.toScreenLocation(firstMarker.getPosition());
        // The first marker's screen point is widened by half the grid on each side and turned back
        // into coordinates. Screen y grows downward, so y + gridSize/2 gives the south-west corner
        // and y - gridSize/2 the north-east one. For example, gridSize 100 at (500, 300) gives the
        // corners (450, 350) and (550, 250).
        bounds = new LatLngBounds(
                projection.fromScreenLocation(new Point(point.x - gridSize / 2, point.y + gridSize / 2)),
                projection.fromScreenLocation(new Point(point.x + gridSize / 2, point.y - gridSize / 2)));
        includeMarkers.add(firstMarker);
        options = firstMarker;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void addMarker(MarkerOptions markerOptions) {
        includeMarkers.add(markerOptions);
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * A cluster of one stays that marker; a larger one becomes a count marker at the mean
     * position of its markers.
     */
    public void setpositionAndIcon() {
        int size = includeMarkers.size();
        if (size == 1) {
            options = includeMarkers.get(0);
            return;
        }
        // The position is a plain mean of the latitudes and longitudes. For example, markers at
        // (30.0, 120.0) and (30.2, 120.4) give (30.1, 120.2).
        double latitude = 0;
        double longitude = 0;
        for (MarkerOptions marker : includeMarkers) {
            latitude += marker.getPosition().latitude;
            longitude += marker.getPosition().longitude;
        }
        options = new MarkerOptions()
                .position(new LatLng(latitude / size, longitude / size))
                .title(String.valueOf(size))
                .icon(BitmapDescriptorFactory.fromBitmap(countIcon(size)));
    }

    public MarkerOptions getOptions() {
        return options;
    }

    /**
     * The markers of the cluster, each on its own.
     */
    public List<MarkerOptions> splitMarker() {
        // Returns a copy, so changes to the returned list leave the cluster unchanged.
        return new ArrayList<>(includeMarkers);
    }

    /**
     * The icon is 40 dp square, which is 120 px at density 3, with the count in 14 dp white text.
     * The ascent is negative, so subtracting half of descent plus ascent lowers the baseline and
     * centres the digits vertically.
     */
    private Bitmap countIcon(int count) {
        float density = activity.getResources().getDisplayMetrics().density;
        int side = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(typeColor());
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(count), side / 2f, side / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    private int typeColor() {
        // Any type other than the three named ones falls through to the last colour.
        switch (type) {
            case MarkerOptionsExtern.YCUSTOMER_TYPE:
                return Color.rgb(0x2e, 0x9e, 0x44);
            case MarkerOptionsExtern.NCUSTOMER_TYPE:
                return Color.rgb(0x75, 0x75, 0x75);
            case MarkerOptionsExtern.BUSINESS_TYPE:
                return Color.rgb(0x3c, 0x8d, 0xda);
            default:
                return Color.rgb(0xf0, 0x8c, 0x00);
        }
    }
}
