/*
 * Portrait, title-less map screen that shows the device position and lets the user re-center on
 * it. AMap calls activate and deactivate through the LocationSource set in setUpMap; activate
 * starts a high-accuracy AMapLocationClient whose fixes reach onLocationChanged. Each good fix
 * moves the blue dot, is kept in mAMapLocation for the re-center control, and is logged as a text
 * summary. mMapView has to receive each lifecycle call of the activity, and onPause releases the
 * location client through deactivate. The title comes from the "titleTxt" extra, with a default
 * when it is empty.
 */
package com.evterio.gaodemap.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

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
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import icrm.enn.cn.gaodemaplibrary.R;

/**
 * Shows the current position. It marks the first successful fix with a marker and a 600 m circle,
 * then stops and destroys the location client.
 */
public class GaodeMapActivity extends Activity implements View.OnClickListener, LocationSource, AMapLocationListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Set by activate and cleared by deactivate; onLocationChanged ignores fixes while it is null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * Last successful fix, read by the re-center control; null until the first one arrives.
     */
    private AMapLocation mAMapLocation;
    private MapView mMapView;
    private AMap aMap;

    private Marker locationMarker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        // Window feature and orientation are requested before super.onCreate and setContentView,
        // since a window feature cannot be requested once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_gaode);
        // initView must run first so mMapView exists; the map view then gets onCreate with the
        // saved state before initMap asks it for the map.
        initView();
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        initMap();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initMap() {
        // The null check limits setup to one run while aMap is held; onDestroy resets it to null.
        if (aMap == null) {
            aMap = mMapView.getMap();
            setUpMap();
        }
    }

    /**
     * * 设置一些amap的属性
     */
    private void setUpMap() {
        aMap.setLocationSource(this); // 设置定位监听
        // The built-in button is hidden; the layout's map_custom_loc view re-centers instead,
        // through onClick.
        aMap.getUiSettings().setMyLocationButtonEnabled(false); // 设置默认定位按钮是否显示
        // Turning the location layer on with this class as source is what leads the map to call
        // activate.
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // 设置定位的类型为定位模式 ，可以由定位 LOCATION_TYPE_LOCATE()、跟随 LOCATION_TYPE_MAP_FOLLOW()、
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setTiltGesturesEnabled(false);//设置地图是否可以倾斜
        uiSettings.setScaleControlsEnabled(true);//显示比例尺　
        uiSettings.setZoomControlsEnabled(false); // 设置缩放按钮
    }

    private void initView() {
        findViewById(R.id.map_custom_loc).setOnClickListener(this);
        findViewById(R.id.map_actionbar_cancel).setOnClickListener(this);
        TextView titleTV = findViewById(R.id.map_actionbar_title);
        String titleTxt = this.getIntent().getStringExtra("titleTxt");
        titleTV.setText(TextUtils.isEmpty(titleTxt) ? "地图" : titleTxt);

        mMapView = findViewById(R.id.knd_map_gaode);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.map_actionbar_cancel) {
            finish();
        } else if (id == R.id.map_custom_loc) {
            // Before the first good fix, or after onDestroy has cleared aMap, a tap does nothing;
            // only the center moves, the zoom stays.
            if (aMap != null && mAMapLocation != null) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(
                        mAMapLocation.getLatitude(), mAMapLocation.getLongitude())));
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // One client per activation; if construction throws, the trace is printed, no location
        // starts and the map shows no fix.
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
        // Clearing the listener makes any later fix a no-op in onLocationChanged; the client is
        // destroyed, not just stopped, so the next activate builds a new one.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    private void addMarker(String title, LatLng loc, String msg) {
        MarkerOptions options = new MarkerOptions();
        options.position(loc);
        options.title(title);
        options.snippet(msg);
        Bitmap bMap = NBSBitmapFactoryInstrumentation.decodeResource(this.getResources(), R.drawable.navi_map_gps_locked);
        options.icon(BitmapDescriptorFactory.fromBitmap(bMap));
        // Clearing the whole map first removes the previous marker and circle, so each fix leaves
        // exactly one of each.
        aMap.clear();
        // Zoom 15 is applied together with the new center, replacing whatever zoom the user had.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
        locationMarker = aMap.addMarker(options);
        drawCircleOnMap(loc);
        // The info window shows the title and the address passed as snippet.
        locationMarker.showInfoWindow();
    }

    private void drawCircleOnMap(LatLng location) {
        Circle circle = aMap.addCircle(new CircleOptions().
                center(location).//中心点位置
                radius(600). //设置园的半径，单位为m
                strokeColor(Color.GREEN). // 设置圆边框的颜色
                fillColor(Color.BLUE). // 设置圆形的填充颜色
                strokeWidth(1f // 设置圆形的边框粗细
        ));
        // The blue fill given in the options is replaced right after creation by a faint one:
        // alpha 15 of 255 is about 6% opacity.
        circle.setFillColor(Color.argb(15, 0, 0, 180));
    }

    /**
     * Stops location updates and destroys the client; the map view stays alive.
     */
    private void stopLocation() {
        // The null check and reset let this run after deactivate has already released the client,
        // and the other way round.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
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
        // Releasing the client on pause ends location updates while the screen is hidden.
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
        // With aMap null, onClick no longer re-centers, and a later initMap would fetch the map
        // again.
        aMap = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes with a nonzero error code are dropped without a message; the map keeps what it
        // already shows.
        if (mListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // 显示系统小蓝点
                mAMapLocation = amapLocation;
                // mAMapLocation is set before the dot and marker are updated, so the re-center
                // control uses this fix.
                mListener.onLocationChanged(amapLocation);
                addMarker("[当前位置]", new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()), amapLocation.getAddress());
                // 1. 解析定位结果，
                Double geoLat = amapLocation.getLatitude();
                Double geoLng = amapLocation.getLongitude();
                String cityCode = "";
                String desc = "";
                // citycode and desc stay empty strings when the fix carries no extras bundle.
                Bundle locBundle = amapLocation.getExtras();
                if (locBundle != null) {
                    cityCode = locBundle.getString("citycode");
                    desc = locBundle.getString("desc");
                }
                String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
                        + "\n精    度    :" + amapLocation.getAccuracy() + "米"
                        + "\n定位方式:" + amapLocation.getProvider() + "\n定位时间:"
                        + cityCode + "\n位置描述:" + desc + "\n省:"
                        + amapLocation.getProvince() + "\n市:" + amapLocation.getCity()
                        + "\n区(县):" + amapLocation.getDistrict() + "\n区域编码:" + amapLocation.getAdCode());

                // The summary only goes to standard output; nothing on screen uses it.
                System.out.println("--" + str);
                stopLocation();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
