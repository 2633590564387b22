/*
 * Lets the user pick a point on the map and hands its reverse-geocoded address to the
 * GaodeMapInstance singleton. Location starts through the LocationSource contract; the first good
 * fix centers the map at zoom 18 and drops a draggable marker, and later fixes only move the blue
 * dot. Each drag clears the pending result, and each drop starts an asynchronous reverse geocode
 * that fills resultJson and the address label. The confirm button finishes only when resultJson is
 * set, and onDestroy then sends either the JSON text or a cancel to the callback stored by
 * getLoctionFromMap.
 */
package com.evterio.gaodemap.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evterio.gaodemap.GaodeMapInstance;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.gaodemaplibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GaodeMapPickerActivity extends Activity implements View.OnClickListener, LocationSource, AMapLocationListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Set by activate and cleared by deactivate; fixes that arrive while it is null are ignored.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private MapView mMapView;
    private AMap aMap;
    /**
     * The activity itself, kept for the toast and for the geocode searches built inside the
     * listener classes.
     */
    private Context ct;
    private TextView tvAddr;

    /**
     * Draggable marker, created on the first good fix; while it is null, no drag listener is
     * registered either.
     */
    private Marker picker;

    /**
     * Holds latitude, longitude, address, province, city and district of the picked point. It is
     * null until a reverse geocode succeeds and again from each drag start, so a failed answer
     * leaves it null. Its presence decides whether confirm finishes and whether onDestroy reports
     * a result or a cancel.
     */
    private JSONObject resultJson = null;

    /**
     * Counts drag starts, so a geocode answer for an earlier drop can be told apart and ignored.
     */
    private int dragCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_gaode_picker);
        ct = this;
        initView();
        // initView must run first so mMapView exists; the map view gets onCreate with the saved
        // state before initMap asks it for the map.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initMap();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        findViewById(R.id.map_actionbar_cancel).setOnClickListener(this);
        TextView titleTV = findViewById(R.id.map_actionbar_title);
        String titleTxt = this.getIntent().getStringExtra("titleTxt");
        titleTV.setText(TextUtils.isEmpty(titleTxt) ? "地图" : titleTxt);
        // The layout's as_cancel_btn is used as the confirm button: it is made visible, relabeled,
        // and onClick treats it as confirm.
        Button btn = findViewById(R.id.as_cancel_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setText("确定");
        btn.setOnClickListener(this);
        mMapView = findViewById(R.id.knd_map_gaode);
        tvAddr = findViewById(R.id.tv_address);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.map_actionbar_cancel) {
            // Leaving through the cancel bar still reports a result in onDestroy if an earlier
            // drop was geocoded, and a cancel otherwise.
            finish();
        } else if (id == R.id.as_cancel_btn) {
            // The first fix alone never sets resultJson, so confirm is refused until the user has
            // dragged the marker and its geocode has succeeded.
            if (resultJson == null) {
                Toast.makeText(ct, "请选择一个位置", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void initMap() {
        // Unlike the display screen, setup has no null check, keeps the built-in my-location
        // button and disables rotation as well as tilt.
        aMap = mMapView.getMap();
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        UiSettings uiSettings = aMap.getUiSettings();//实例化UiSettings类对象
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);//设置地图是否可以倾斜
        uiSettings.setRotateGesturesEnabled(false);//禁止手势旋转
        uiSettings.setScaleControlsEnabled(true);//显示比例尺　
        uiSettings.setZoomControlsEnabled(false); // 设置缩放按钮
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // setOnceLocation is not called here, and onLocationChanged never stops the client, so
        // fixes keep arriving until deactivate.
        if (mlocationClient == null) {
            try {
                mlocationClient = new AMapLocationClient(this);
                mLocationOption = new AMapLocationClientOption();
                // 设置定位监听
                mlocationClient.setLocationListener(this);
                // 设置为高精度定位模式
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // 设置定位参数
                mlocationClient.setLocationOption(mLocationOption);
                mlocationClient.startLocation();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener makes later fixes a no-op; the client is destroyed, so the next
        // activate builds a new one.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    private void stopLocation() {
        mMapView.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        mMapView.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Location stops while the screen is hidden; the marker, the label and resultJson are
        // kept.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        aMap = null;
        // Reporting happens here, so leaving by confirm, the cancel bar or the back key all reach
        // the registered callback; nothing is sent when no callback is set.
        if (GaodeMapInstance.getInstance().getLoctionFromMapCallback != null) {
            if (resultJson != null) {
                // Hands over the JSON text of resultJson; the callback field stays set on the
                // singleton afterwards.
                GaodeMapInstance.getInstance().getLoctionFromMapCallback.result(!(resultJson instanceof JSONObject)?resultJson.toString():NBSJSONObjectInstrumentation.toString(resultJson));
            } else {
                // No geocoded point, so the caller is told the pick was cancelled.
                GaodeMapInstance.getInstance().getLoctionFromMapCallback.cancle();
            }

        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // 显示系统小蓝点
                mListener.onLocationChanged(amapLocation);

                // Only the first good fix places the marker and registers the drag listener; later
                // fixes move just the blue dot, so a dragged marker is never pulled back.
                if (picker == null) {//首次定位时在定位点添加可拖动的选点标记
                    // The first fix's address is only shown; it is not stored as a result.
                    tvAddr.setText(amapLocation.getAddress());
                    LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                    // Zoom 18 gives a close street view for precise placement.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng);
                    options.draggable(true);
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gaode_map_picker));
                    picker = aMap.addMarker(options);

                    aMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
                        // 当marker开始被拖动时回调此方法, 这个marker的位置可以通过getPosition()方法返回。
                        // 这个位置可能与拖动的之前的marker位置不一样。
                        // marker 被拖动的marker对象。
                        @Override
                        public void onMarkerDragStart(Marker marker) {
                            // A new drag voids any earlier pick and raises dragCount, so confirm
                            // is refused until this drop has been geocoded.
                            tvAddr.setText("定位中...");
                            resultJson = null;
                            dragCount++;
                        }

                        // 在marker拖动完成后回调此方法, 这个marker的位置可以通过getPosition()方法返回。
                        // 这个位置可能与拖动的之前的marker位置不一样。
                        // marker 被拖动的marker对象。
                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            // seq ties this query to its drag. Example: drop A captures seq 1; a
                            // new drag B raises dragCount to 2; when A's answer arrives, 1 != 2
                            // and it is dropped, so only B's answer sets the result.
                            final int seq = dragCount;
                            // A new search per drop, each with its own listener that holds its own
                            // seq.
                            GeocodeSearch geocodeSearch = new GeocodeSearch(ct);
                            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                                @Override
                                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                                    if (seq != dragCount) {
                                        return;
                                    }
                                    // Success means the library's success code or 0 plus a present
                                    // address; anything else leaves resultJson null and shows the
                                    // error text.
                                    if ((rCode == AMapException.CODE_AMAP_SUCCESS || rCode == 0) && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                                        RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
                                        tvAddr.setText(address.getFormatAddress());
                                        resultJson = new JSONObject();
                                        try {
                                            // Coordinates are read from the marker when the answer
                                            // arrives; the seq check above guarantees no newer
                                            // drag has begun, so they match the queried point.
                                            resultJson.put("latitude", picker.getPosition().latitude);
                                            resultJson.put("longitude", picker.getPosition().longitude);
                                            resultJson.put("address", address.getFormatAddress());
                                            resultJson.put("province", address.getProvince());
                                            resultJson.put("city", address.getCity());
                                            resultJson.put("district", address.getDistrict());
                                        } catch (JSONException e) {
                                            // A JSON error is only printed; resultJson then keeps
                                            // the keys put before it and still counts as a pick.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        tvAddr.setText("错误");
                                    }

                                }

                                @Override
                                public void onGeocodeSearched(GeocodeResult result, int i) {

                                }
                            });
                            // 第一个参数表示一个Latlng(经纬度)，第二个参数表示范围多少米，
                            // 第三个参数表示坐标类型
                            LatLonPoint point = new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude);
                            RegeocodeQuery query = new RegeocodeQuery(point, 1000, "");
                            // The answer comes later on onRegeocodeSearched of the listener set
                            // above, not as a return value here.
                            geocodeSearch.getFromLocationAsyn(query);
                        }

                        // 在marker拖动过程中回调此方法, 这个marker的位置可以通过getPosition()方法返回。
                        // 这个位置可能与拖动的之前的marker位置不一样。
                        // marker 被拖动的marker对象。
                        @Override
                        public void onMarkerDrag(Marker marker) {
                        }
                    });

                }
            }
        }
    }

}
