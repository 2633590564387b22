/*
 * Tests the customer map screen as zhangwei, against a backend whose map points and organisations
 * each test can edit. Every test first calls openMap, which starts the backend, signs in, builds
 * MapMessageActivity and keeps its MapView and AMap in fields that the helpers read. Markers and
 * ground overlays are read by reflection from AMap's private lists. Marker names are deduplicated
 * and compared after zoom changes, tab taps, filter results and organisation searches. Sub-screens
 * are built from the intents the map starts, and their results are fed back with receiveResult.
 */
package com.selvono.xinao.dianfen.activity;

import static com.selvono.xinao.dianfen.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.adapter.SearchAdapter;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.map;
import com.selvono.xinao.icrm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import server.BackendServer;

/** The customer map from the workbench's intent, signed in against the backend stand-in, on the AMap stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerMapTest {
    /** The position of stubs/com/amap/api/location/location.txt, zhangwei's clue 望京科技园 close by. */
    private static final LatLng HERE = new LatLng(39.996794, 116.480774);
    /**
     * The point that tapMap touches, where the data's clue marker 望京科技园 is expected.
     */
    private static final LatLng CLUE = new LatLng(39.9963, 116.4810);
    private BackendServer server;
    /**
     * openMap sets this field and the two below it, and every helper reads them, so openMap must
     * run first in each test.
     */
    private Activity map;
    private MapView mapView;
    private AMap aMap;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
    }

    /** Signs zhangwei in (data as edit leaves it) and opens the map as the workbench's customer-map tile does. */
    private void openMap(Consumer<JsonObject> edit) throws Exception {
        // edit may be null, which leaves the data unchanged.
        server = Backend.start(edit);
        signedIn("zhangwei", "Demo@2024");
        map = Robolectric.buildActivity(MapMessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapMessageActivity.class)).setup().get();
        mapView = map.findViewById(R.id.map);
        aMap = mapView.getMap();
        // Lets the first location fix and the first loads run before the test looks at the camera
        // or the map.
        Backend.settle(Duration.ofMillis(1500));
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> onMap(String what) throws Exception {
        Field f = AMap.class.getDeclaredField(what);
        f.setAccessible(true);
        // Copies the private list so the caller can iterate over it while the map keeps adding.
        return new ArrayList<>((List<T>) f.get(aMap));
    }

    private List<String> markerNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Marker m : this.<Marker>onMap("markers")) {
            if (!names.contains(m.getTitle())) {
                names.add(m.getTitle()); // each refresh of the map adds its points again
            }
        }
        return names;
    }

    /** Waits until the map shows markers of just these names. */
    private void awaitMarkers(String... names) throws InterruptedException {
        // markerNames throws checked exceptions, so the lambda wraps them to let the wait call it.
        Backend.await("markers " + List.of(names), () -> {
            try {
                return markerNames().equals(List.of(names));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** zhangwei's business in 望京, an industrial customer, close to his clue 望京科技园. */
    private static void businessNearby(JsonObject data) {
        // khfl GY is the class that the filter test picks below, and wd and jd put the point next
        // to HERE.
        data.getAsJsonArray("mapPoints").add(JsonParser.parseString("{\"id\":\"507\",\"name\":\"望京精工\",\"gis_type\":\"business\","
                + "\"khfl\":\"GY\",\"wd\":\"39.9972\",\"jd\":\"116.4800\",\"kkql\":\"900\",\"saleOrgId\":\"78001\",\"owner\":\"zhangwei\"}"));
    }

    private void tapMap(LatLng at) {
        // Converts the point to screen pixels, then sends a down and an up 5 px above it, which
        // the map takes as a tap.
        Point p = aMap.getProjection().toScreenLocation(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y - 5, 0);
            mapView.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void opensOnMyLocationWithThePictureLayerThenPointsInRangeByTab() throws Exception {
        openMap(CustomerMapTest::businessNearby);
        assertEquals(HERE.latitude, aMap.getCameraPosition().target.latitude, 1e-6);
        assertEquals(HERE.longitude, aMap.getCameraPosition().target.longitude, 1e-6);
        assertEquals(12f, aMap.getCameraPosition().zoom, 0f);

        // zoom 12: no points, the picture layer (z 1) over the line picture (z 0)
        Backend.await("the pictures", () -> {
            List<Float> layers = new ArrayList<>();
            try {
                // An overlay whose picture has no width counts as -1, so only loaded pictures
                // satisfy the wait.
                this.<GroundOverlay>onMap("overlays").forEach(o -> layers.add(o.getImage().getBitmap().getWidth() > 0 ? o.getZIndex() : -1));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return layers.contains(0f) && layers.contains(1f);
        });
        assertTrue(markerNames().isEmpty());

        // above 14: zhangwei's points inside the screen only (not 酒仙桥食堂 3 km away), by type
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        // At zoom 15 both points show, and the z 1 picture layer is gone.
        awaitMarkers("望京科技园", "望京精工");
        assertFalse(this.<GroundOverlay>onMap("overlays").stream().anyMatch(o -> o.getZIndex() == 1f));
        // The business tab keeps only 望京精工, and the clue tab keeps only 望京科技园.
        tap(map, R.id.tv_business);
        awaitMarkers("望京精工");
        tap(map, R.id.tv_clue);
        awaitMarkers("望京科技园");
    }

    @Test
    public void filterChoicesGoBackToTheMapAndAreKept() throws Exception {
        openMap(CustomerMapTest::businessNearby);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        awaitMarkers("望京科技园", "望京精工");
        tap(map, R.id.right_icon);
        // The map starts the filter for a result, so the test builds the filter from that intent.
        Intent toFilter = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity filter = Robolectric.buildActivity(ConditionActivity.class, toFilter).setup().get();
        assertEquals("请选择", text(filter, R.id.tv_cust));

        tap(filter, R.id.llayout_cust);
        Intent toItems = shadowOf(filter).getNextStartedActivityForResult().intent;
        assertEquals("classify_type", toItems.getStringExtra("type"));
        Activity items = Robolectric.buildActivity(ConditionItemActivity.class, toItems).setup().get();
        assertEquals("选择客户分类", text(items, R.id.tv_title));
        ListView options = items.findViewById(R.id.listview);
        Backend.await("the options", () -> options.getAdapter() != null);
        assertEquals("民用 is left out", 2, options.getAdapter().getCount());
        // Picking the first item returns 工业客户 and closes the list.
        shadowOf(options).performItemClick(0);
        assertTrue(items.isFinishing());
        // The list's result is handed to the filter through the filter's shadow.
        shadowOf(filter).receiveResult(toItems, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        assertEquals("工业客户", text(filter, R.id.tv_cust));

        tap(filter, R.id.llayout_search);
        // Search on the filter finishes it with classify_type GY as its result.
        Intent chosen = shadowOf(filter).getResultIntent();
        assertEquals("GY", chosen.getStringExtra("classify_type"));
        shadowOf(map).receiveResult(toFilter, Activity.RESULT_OK, chosen);
        // With GY applied, only the industrial business remains.
        awaitMarkers("望京精工");

        // the next time the filter shows the choice; clear empties it
        filter = Robolectric.buildActivity(ConditionActivity.class, toFilter).setup().get();
        assertEquals("工业客户", text(filter, R.id.tv_cust));
        tap(filter, R.id.llayout_del);
        assertEquals("请选择", text(filter, R.id.tv_cust));
        // Clearing also empties the stored classify_type.
        assertEquals("", PreferenceUtils.getInstance().getString("classify_type", ""));
    }

    @Test
    public void managersSearchOrganisationsPageByPageAndAPickShowsItsPoints() throws Exception {
        openMap(data -> {
            // The REGION_MANAGER role makes the organisation search visible.
            Backend.person(data, "zhangwei").getAsJsonArray("roles").add(JsonParser.parseString("{\"code\":\"REGION_MANAGER\"}"));
            for (int i = 1; i <= 11; i++) {
                // Adds 11 departments, 营业部1 to 营业部11, under 78001, which is one more than a page.
                data.getAsJsonArray("orgs").add(JsonParser.parseString("{\"id\":\"79" + i + "\",\"name\":\"营业部" + i + "\",\"parentId\":\"78001\",\"type\":\"dept\"}"));
            }
        });
        assertEquals(View.VISIBLE, map.findViewById(R.id.im_contact_query).getVisibility());
        type(map, R.id.filter_edit, "没有这个组织");
        tap(map, R.id.tv_search);
        // An unknown name gives a toast rather than an empty list.
        Backend.await("the toast", () -> "暂无匹配的数据，请检查".equals(ShadowToast.getTextOfLatestToast()));

        // a page of 10, the next one on scrolling to the end
        ListView list = map.findViewById(R.id.search_data_list);
        type(map, R.id.filter_edit, "营业部");
        tap(map, R.id.tv_search);
        // Ten rows come first, and dragging to the end loads the 11th.
        Backend.await("the organisations", () -> list.getAdapter().getCount() == 10);
        scrollToEnd(list);
        Backend.await("the next page", () -> list.getAdapter().getCount() == 11);
        // a place row of the POI search: its name and its address
        View row = new SearchAdapter(List.of(new PoiItem("p1", new LatLonPoint(39.9, 116.4), "国贸大厦", "建国门外大街1号")), map).getView(0, null, list);
        assertEquals("建国门外大街1号", ((TextView) row.findViewById(R.id.account_address_search)).getText().toString());

        // an organisation the POI search finds nothing for
        type(map, R.id.filter_edit, "华北");
        tap(map, R.id.tv_search);
        awaitFirst(list, "华北大区");
        // Picking 华北大区 starts a POI search that finds nothing, and a toast says so.
        shadowOf(list).performItemClick(0);
        Backend.await("the toast", () -> "对不起，没有相关数据".equals(ShadowToast.getTextOfLatestToast()));

        // 北京分公司: its office found in 北京, the camera there, all of its points (also other people's)
        type(map, R.id.filter_edit, "北京");
        tap(map, R.id.tv_search);
        awaitFirst(list, "北京分公司");
        shadowOf(list).performItemClick(0);
        // Picking 北京分公司 hides the result list.
        assertEquals(View.GONE, list.getVisibility());
        Backend.await("the points", () -> {
            try {
                return markerNames().contains("亦庄精密制造厂");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The camera moves to zoom 10 at the office's latitude.
        assertEquals(10f, aMap.getCameraPosition().zoom, 0f);
        assertEquals(39.9985, aMap.getCameraPosition().target.latitude, 1e-6);
        // The branch's points appear whoever owns them, while 滨海新区产业园 is not among them.
        assertTrue(markerNames().containsAll(List.of("北京分公司", "望京科技园", "朝阳医院分院", "酒仙桥食堂")));
        assertFalse(markerNames().contains("滨海新区产业园"));
    }

    private static void awaitFirst(ListView list, String name) throws InterruptedException {
        // Waits until the list has rows and the first row's name matches.
        Backend.await(name, () -> list.getAdapter().getCount() > 0 && name.equals(((map) list.getAdapter().getItem(0)).getName()));
    }

    /** A finger drag up the list: it scrolls and comes to rest with its last row shown. */
    private static void scrollToEnd(ListView list) throws InterruptedException {
        // The drag starts 5 px above the bottom edge, centred across the list.
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 5;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Sends eleven events 200 ms apart, moving 30 px up each step, for 300 px between down
            // and up.
            MotionEvent event = MotionEvent.obtain(down, down + step * 200L, action, x, y - step * 30, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        Backend.settle(Duration.ofMillis(300));
    }

    @Test
    public void aMarkerShowsItsWindowAndTheWindowOfAClueOpensItsPage() throws Exception {
        // With unedited data, zhangwei's clue is the only marker at zoom 15.
        openMap(null);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
        awaitMarkers("望京科技园");
        tapMap(CLUE);
        // Once the marker is tapped, its info window is the map view's last child.
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("望京科技园", ((android.widget.TextView) window.findViewById(R.id.tv_name)).getText().toString());
        // The window shows the clue's gas volume.
        assertEquals("开口气量:1200(方/日)", ((android.widget.TextView) window.findViewById(R.id.tv_gas)).getText().toString());
        window.performClick();
        Intent page = next(map);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("htmlPath"), page.getStringExtra("htmlPath").endsWith("/pan-clue-manager/index.html"));
        // The page receives the clue's id, 501.
        assertEquals(501, page.getIntExtra("id", 0));
    }
}
