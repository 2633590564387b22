/*
 * Drives the location picker end to end: a web page is loaded in WebViewActivity against a local
 * backend, and its kndfunc bridge object is called to start the picker for a result. The recorded
 * intent is then replayed into a SelectMapLocaActivity. The helpers act like a finger: they scroll
 * rows into view, type a keyword and press Enter, and drag the map. Each helper ends with
 * Backend.settle, so posted work and camera moves finish before the assertions run. The single
 * test walks through the nearby list, keyword search, picking, confirming, cancelling and the
 * refusal when nothing is nearby. Between pickers it switches the device position through the
 * amap.location system property.
 */
package com.selvono.xinao.dianfen.selectedlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.selvono.xinao.dianfen.Backend;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.js.KndFunc;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.icrm.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.BackendServer;

/** The place picker as a page opens it through the bridge (kndfunc.selectedLocation), on the AMap stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SelectMapLocaTest {
    /** The position of stubs/com/amap/api/location/location.txt (望京SOHO). */
    private static final LatLng HERE = new LatLng(39.996794, 116.480774);
    /**
     * Started by the first picker call and shared by the later calls in the same test; stopBackend
     * stops it only if it was ever started.
     */
    private BackendServer server;
    /**
     * The hosting page, built once per test instance; later picker calls start each new picker
     * from this same page.
     */
    private Activity page;

    @After
    public void stopBackend() {
        if (server != null) {
            server.stop();
        }
        // The location client reads this property for every fix, so leaving it set would override
        // location.txt in the next test.
        System.clearProperty("amap.location");
    }

    /** The picker a page's kndfunc.selectedLocation(params) (or without params, when null) opens. */
    private Activity picker(String params) throws Exception {
        // Only the first call starts the backend and builds the page; later calls just invoke the
        // page's bridge again.
        if (page == null) {
            server = Backend.start(null);
            page = Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                    .putExtra("htmlPath", "file://" + FilePathUtils.getDefaultUnzipFile() + "/visit/index.html")).setup().get();
        }
        // The object the page was given under the JavaScript name kndfunc, taken from the
        // WebView's shadow rather than reached through a script.
        KndFunc kndfunc = (KndFunc) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("kndfunc");
        // A null params selects the no-argument overload, which this test shows yields a picker
        // with the cancel button shown; a JSON string goes to the one-argument overload.
        if (params == null) {
            kndfunc.selectedLocation();
        } else {
            kndfunc.selectedLocation(params);
        }
        // Robolectric records startActivityForResult instead of launching anything, so the
        // picker's intent is read back from the page's shadow and its request code is checked.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.REQUEST_CODE_SELECTED_LOCATION, started.requestCode);
        // Building with the exact recorded intent hands the picker the page's params; setup takes
        // it through create, start and resume.
        Activity picker = Robolectric.buildActivity(SelectMapLocaActivity.class, started.intent).setup().get();
        // Gives the first location fix and the nearby search time to land before the caller
        // asserts.
        Backend.settle(Duration.ofMillis(500));
        return picker;
    }

    /** The row at position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        // Rows that are off screen have no view holder, and findViewHolderForAdapterPosition would
        // return null for them, so the list is scrolled first and given time to lay out.
        list.scrollToPosition(position);
        Backend.settle(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.tv_title)).getText().toString();
    }

    private static void search(Activity picker, String keyword) throws InterruptedException {
        EditText box = picker.findViewById(R.id.ed_search);
        box.setText(keyword);
        shadowOf(picker).setCurrentFocus(box); // the finger in the box (Robolectric keeps the focus it is told)
        // Enter is sent as a down event and then an up event, like a real key press; the settle
        // afterwards lets the search results arrive.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Backend.settle(Duration.ofMillis(300));
    }

    /** A finger pulls the map down by dy pixels. */
    private static void drag(View view, int dy) throws InterruptedException {
        // Every event carries the same down time, as the events of one gesture must.
        long down = SystemClock.uptimeMillis();
        // The touch starts at the horizontal centre, a third of the way down the view.
        int x = view.getWidth() / 2, y = view.getHeight() / 3;
        for (int step = 0; step <= 4; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Step i comes i*50 ms after the down and i*dy/4 pixels lower. For dy=100 the y runs
            // y, y+25, y+50, y+75, y+100. The division by 4f keeps the fraction when dy is not a
            // multiple of 4.
            MotionEvent event = MotionEvent.obtain(down, down + step * 50L, action, x, y + step * dy / 4f, 0);
            view.dispatchTouchEvent(event);
            // Obtained events come from a pool, so each one is recycled once it has been
            // dispatched.
            event.recycle();
        }
        Backend.settle(Duration.ofMillis(300));
    }

    @Test
    public void picksANearbyOrSearchedPlaceForThePage() throws Exception {
        Activity picker = picker("{\"isShowCancelBtn\":true}");
        assertEquals("the page asked for no cancel button", View.GONE, picker.findViewById(R.id.tv_no).getVisibility());
        AMap map = ((MapView) picker.findViewById(R.id.iv_map)).getMap();
        // The camera opens on the fix from location.txt, at zoom 17.
        assertEquals(HERE.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        // The city of the fix is saved in preferences under myLocation.
        assertEquals("北京市", PreferenceUtils.getInstance().getString("myLocation", ""));

        // the places of the code's types within 350 m, nearest first
        RecyclerView nearby = picker.findViewById(R.id.recy_view);
        assertEquals(2, nearby.getAdapter().getItemCount());
        assertEquals("望京SOHO", title(nearby, 0));
        assertEquals("示例能源集团北京分公司", title(nearby, 1));

        // a keyword of several cities: the cities, then the search within 35 km of the map centre
        RecyclerView found = picker.findViewById(R.id.recy_scan);
        search(picker, "示例能源");
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("示例能源集团北京分公司", title(found, 0));
        // Tapping a result hides the results list and moves the camera onto the picked place,
        // hence the latitude 39.9985 below.
        row(found, 0).findViewById(R.id.rellayout).performClick();
        Backend.settle(Duration.ofMillis(300));
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(39.9985, map.getCameraPosition().target.latitude, 1e-6);
        // a keyword found nowhere: the placeholder row, whose tap does nothing
        search(picker, "无此地点");
        View none = row(found, 0);
        assertEquals("未检索到地址", ((TextView) none.findViewById(R.id.tv_content)).getText().toString());
        // The placeholder's tap must leave the results list visible, unlike a tap on a real
        // result.
        none.findViewById(R.id.rellayout).performClick();
        assertEquals(View.VISIBLE, found.getVisibility());

        // a keyword of one city: its places; the pick moves the map and heads the nearby list
        search(picker, "望京");
        // This keyword yields seven places; position 4 is picked.
        assertEquals(7, found.getAdapter().getItemCount());
        assertEquals("望京科技园", title(found, 4));
        row(found, 4).findViewById(R.id.rellayout).performClick();
        Backend.settle(Duration.ofMillis(300));
        assertEquals(View.GONE, found.getVisibility());
        assertEquals(40.006625, map.getCameraPosition().target.latitude, 1e-6);
        // The nearby search runs again around the new centre: four rows, with the picked place
        // first.
        assertEquals(4, nearby.getAdapter().getItemCount());
        assertEquals("望京科技园", title(nearby, 0));

        // Confirming finishes the picker with RESULT_OK and a JSON string in the extra location;
        // the latitude comes back as a string.
        picker.findViewById(R.id.tv_yes).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        JSONObject location = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("location"));
        assertEquals("望京科技园", location.getString("location"));
        assertEquals("40.006625", location.getString("latitude"));
        assertEquals("北京市", location.getString("cityName"));
        assertEquals("朝阳区", location.getString("adName"));
        assertTrue(location.getBoolean("ok"));

        // without params the page gets the cancel button: "no" answers ok=false
        picker = picker(null);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_no).getVisibility());
        MapView mapView = picker.findViewById(R.id.iv_map);
        // Pulling the map down by 100 pixels moves the camera north, so the target latitude rises
        // above the fix.
        drag(mapView, 100);
        assertTrue(mapView.getMap().getCameraPosition().target.latitude > HERE.latitude + 1e-4);
        // The locate button recentres the camera on the current fix.
        picker.findViewById(R.id.iv_location_send).performClick();
        Backend.settle(Duration.ofMillis(300));
        assertEquals(HERE.latitude, mapView.getMap().getCameraPosition().target.latitude, 1e-6);
        // Cancelling still sets a result intent, carrying ok=false.
        picker.findViewById(R.id.tv_no).performClick();
        location = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("location"));
        assertFalse(location.getBoolean("ok"));

        // one place nearby (廊坊市人民政府) is shown and confirmed; none nearby (天安门's types are not asked for) is refused
        System.setProperty("amap.location", "39.538034,116.683752");
        picker = picker(null);
        nearby = picker.findViewById(R.id.recy_view);
        assertEquals(1, nearby.getAdapter().getItemCount());
        assertEquals("廊坊市人民政府", title(nearby, 0));
        picker.findViewById(R.id.tv_yes).performClick();
        location = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("location"));
        assertEquals("廊坊市人民政府", location.getString("location"));
        assertTrue(location.getBoolean("ok"));
        // At this position the nearby list stays empty, so confirming shows a toast and the picker
        // stays open.
        System.setProperty("amap.location", "39.908722,116.397499");
        picker = picker(null);
        picker.findViewById(R.id.tv_yes).performClick();
        assertEquals("无可选地址", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // there a searched place, once picked, is the one confirmed
        search(picker, "示例能源");
        found = picker.findViewById(R.id.recy_scan);
        assertEquals("示例能源集团北京分公司", title(found, 0));
        row(found, 0).findViewById(R.id.rellayout).performClick();
        Backend.settle(Duration.ofMillis(300));
        picker.findViewById(R.id.tv_yes).performClick();
        location = new JSONObject(shadowOf(picker).getResultIntent().getStringExtra("location"));
        assertEquals("示例能源集团北京分公司", location.getString("location"));
        assertTrue(location.getBoolean("ok"));
    }
}
