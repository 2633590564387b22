/*
 * Exercises the map library under Robolectric with AMap's map view: a location fix reported with
 * its address and then answered from a cache, the map picker that names the point its marker is
 * dragged to, and marker clustering by type. Each test works the library as the app does and reads
 * results back through callbacks, views or tapped markers. setUp clears the GaodeMapInstance
 * singleton and tearDown clears the system property that sets the test location, so neither leaks
 * between tests. Touches are sent as raw MotionEvents to the MapView at screen points taken from
 * the map projection.
 */
package com.evterio.gaodemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.marker.MarkerClusterUtils;
import com.amap.marker.MarkerOptionsExtern;
import com.evterio.gaodemap.activity.GaodeMapPickerActivity;
import com.evterio.gaodemap.entity.BLocation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import icrm.enn.cn.gaodemaplibrary.R;

/** The map library's jobs, through GaodeMapInstance and MarkerClusterUtils as the app calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLibraryTest {
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The singleton lives in a static field; clearing it means no test starts with another
        // test's cached fix.
        Field instance = GaodeMapInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("amap.location");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationFixIsReportedWithItsAddressThenAnsweredFromTheCache() {
        System.setProperty("amap.location", "39.9087,116.3975");
        List<BLocation> fixes = new ArrayList<>();
        List<Boolean> states = new ArrayList<>();
        GaodeMapInstance.LocationCallBack callBack = (state, location) -> {
            states.add(state);
            fixes.add(location);
        };

        // The callback is not called inside getLocationInfo; the fix arrives only when the main
        // looper runs.
        GaodeMapInstance.getInstance().getLocationInfo(host, callBack);
        assertTrue(fixes.isEmpty());
        idle();

        assertEquals(List.of(true), states);
        BLocation fix = fixes.get(0);
        // Coordinates come back exactly as set in the property, to within 1e-9.
        assertEquals(39.9087, fix.lantitude, 1e-9);
        assertEquals(116.3975, fix.longitude, 1e-9);
        assertEquals("北京市东城区东长安街", fix.addStrAll);
        assertEquals("东城区", fix.district);
        // A place without a street number gets an empty string, not null.
        assertEquals("", fix.streetNumber);

        // A new position with no idle in between: the second answer arrives at once and still
        // carries the Beijing address, so it comes from the cached fix.
        System.setProperty("amap.location", "31.2397,121.4998");
        GaodeMapInstance.getInstance().getLocationInfo(host, callBack);
        assertEquals(List.of(true, true), states);
        assertEquals("北京市东城区东长安街", fixes.get(1).addStrAll);
    }

    @Test
    public void pickerNamesThePointTheMarkerIsDraggedTo() throws Exception {
        System.setProperty("amap.location", "39.9000,116.3900");
        List<String> results = new ArrayList<>();
        GaodeMapInstance.getInstance().getLoctionFromMap(host, new GaodeMapInstance.GetLoctionFromMapCallback() {
            @Override
            public void result(String loc) {
                results.add(loc);
            }

            @Override
            public void cancle() {
                results.add("cancel");
            }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GaodeMapPickerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GaodeMapPickerActivity> controller = Robolectric.buildActivity(GaodeMapPickerActivity.class, intent).setup();
        GaodeMapPickerActivity picker = controller.get();
        idle();
        TextView address = picker.findViewById(R.id.tv_address);
        // The starting point is away from any known place, so the address stays empty.
        assertEquals("no known place within 1 km of the fix", "", address.getText().toString());

        // The button with the cancel id acts as confirm here; with no named point it leaves the
        // picker open.
        picker.findViewById(R.id.as_cancel_btn).performClick();
        assertFalse("confirm needs a named point", picker.isFinishing());

        MapView mapView = picker.findViewById(R.id.knd_map_gaode);
        AMap map = mapView.getMap();
        // Screen points for the marker and the target come from the map projection, so the drag
        // does not depend on screen size.
        Point marker = map.getProjection().toScreenLocation(new LatLng(39.9000, 116.3900));
        Point square = map.getProjection().toScreenLocation(new LatLng(39.908722, 116.397499));
        // Grabs the marker 10 pixels above its position, drags it to the target and releases;
        // after idle the address names the new point.
        touch(mapView, MotionEvent.ACTION_DOWN, marker.x, marker.y - 10);
        touch(mapView, MotionEvent.ACTION_MOVE, square.x, square.y);
        touch(mapView, MotionEvent.ACTION_UP, square.x, square.y);
        idle();
        assertEquals("北京市东城区东长安街", address.getText().toString());

        picker.findViewById(R.id.as_cancel_btn).performClick();
        assertTrue(picker.isFinishing());
        // The single result is read after the controller has destroyed the picker; it is a JSON
        // object with coordinates within 1e-4, address, city and district.
        controller.pause().stop().destroy();
        assertEquals(1, results.size());
        JSONObject picked = new JSONObject(results.get(0));
        assertEquals(39.908722, picked.getDouble("latitude"), 1e-4);
        assertEquals(116.397499, picked.getDouble("longitude"), 1e-4);
        assertEquals("北京市东城区东长安街", picked.getString("address"));
        assertEquals("北京市", picked.getString("city"));
        assertEquals("东城区", picked.getString("district"));
    }

    private static void touch(MapView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // MotionEvents come from a pool; recycling returns this one once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void markersAreClusteredByTypeOnlyAboveFiftyInView() throws Exception {
        MapView mapView = new MapView(host);
        host.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        AMap map = mapView.getMap();
        LatLng center = new LatLng(39.99, 116.48);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
        List<Marker> clicked = new ArrayList<>();
        map.setOnMarkerClickListener(m -> clicked.add(m));

        // 51 points at one centre, 40 of type clue then 11 of type business, a millionth of a
        // degree apart, so they overlap on screen at zoom 14.
        ArrayList<MarkerOptionsExtern> points = new ArrayList<>();
        addPoints(points, 40, center, "clue");
        addPoints(points, 11, center, "business");
        MarkerClusterUtils clusters = new MarkerClusterUtils(host, map, points);
        // With 51 markers in view, above 50, each type is drawn as one cluster titled with its
        // count.
        clusters.resetMarks(14, true);
        idle();

        Marker tapped = tapAt(mapView, map, clicked, center);
        assertEquals("business is drawn last, so its cluster lies on top", "11", tapped.getTitle());
        assertEquals("business", ((JSONObject) tapped.getObject()).getString("gis_type"));

        // Index 40 is the first business point; removing it leaves 50, which is not above the
        // limit, so markers are drawn one by one under their own title.
        points.subList(40, 41).clear();
        clusters.resetMarks(14, true);
        idle();
        tapped = tapAt(mapView, map, clicked, center);
        assertEquals("50 in view: single markers", "point", tapped.getTitle());
    }

    /**
     * Each point steps 1e-6 degrees north and carries JSON with its type and a numbered name;
     * every marker is titled point.
     */
    private static void addPoints(List<MarkerOptionsExtern> points, int count, LatLng center, String type) throws Exception {
        for (int i = 0; i < count; i++) {
            LatLng at = new LatLng(center.latitude + i * 1e-6, center.longitude);
            JSONObject json = new JSONObject().put("gis_type", type).put("name", type + i);
            points.add(new MarkerOptionsExtern(new MarkerOptions().position(at).title("point"), json));
        }
    }

    /**
     * Taps 5 pixels above the projected point and expects exactly one marker click, that of the
     * topmost marker.
     */
    private static Marker tapAt(MapView view, AMap map, List<Marker> clicked, LatLng at) {
        clicked.clear();
        Point p = map.getProjection().toScreenLocation(at);
        touch(view, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
        touch(view, MotionEvent.ACTION_UP, p.x, p.y - 5);
        assertEquals(1, clicked.size());
        assertNotNull(clicked.get(0));
        return clicked.get(0);
    }
}
