/*
 * Shows an AMap map of sales records (clue, business and customer points) as markers and
 * server-rendered image overlays, and lets the user look up a sales organisation by name. Camera
 * callbacks project the four screen corners into shared LatLng fields and, depending on zoom level
 * and how far the centre has drifted, call setMAPViewPos. Above zoom 14 that requests a point list
 * inside a polygon built from those corners; from 6.8 to 14 it requests overlay pictures. Either
 * way it then asks getLocationTurn and getNetLinePic for a line image covering the visible box.
 * Responses are stored in shared fields (arr, mBitmap, bounds), which refresh and markTask read to
 * draw overlays and markers. Filter values returned by ConditionActivity through onActivityResult
 * are sent with every later search.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.marker.MarkerClusterUtils;
import com.amap.marker.MarkerOptionsExtern;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.adapter.SearchMapAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.entity.Mercator;
import com.selvono.xinao.dianfen.entity.map;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.FormatTools;
import com.selvono.xinao.dianfen.utils.ScreenUtils;
import com.selvono.xinao.dianfen.utils.SuperAsyncHttp;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.widget.ClearEditText;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own location source, location listener, marker-click handler, info-window builder,
 * camera listener and POI search listener, so every map callback arrives on this instance and
 * works on its shared fields.
 */
public class MapMessageActivity extends BaseActivity implements LocationSource, AMapLocationListener,
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener, PoiSearch.OnPoiSearchListener {
    public NBSTraceUnit _nbs_trace;

    /**
     * Clustering helper built in init over markerOptionsList; the handler's ADD_MARK messages tell
     * it to redraw the clustered markers at a given zoom.
     */
    private MarkerClusterUtils utils;
    /**
     * Kept so that a new request of the same kind can cancel the previous one before it starts.
     */
    RequestTask getNetLinePicTask, getLocationTurnTask;
    /**
     * Message codes understood by handler: redraw clusters with refresh, redraw without refresh,
     * and dismiss the progress dialog.
     */
    private static final int ADD_MARK_REFRESH = 1;
    private static final int ADD_MARK_NO_REFRESH = 2;
    private static final int STOP_PROGRESSDIALOG = 3;
    private AMap aMap;
    private MapView mapView;

    /**
     * Shared by reference with utils; refresh clears it and initPosData fills it.
     */
    private ArrayList<MarkerOptionsExtern> markerOptionsList = new ArrayList<MarkerOptionsExtern>();

    private Context mContext;

    /**
     * Screen size in pixels, used to project the four screen corners to LatLng, as the drift
     * threshold (one 2.5th of each dimension) and as the WMS width and height.
     */
    private int screenWidth, screenHeight;

    /**
     * Set by activate and cleared by deactivate; onLocationChanged forwards a fix only while this
     * is non-null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;

    private ProgressDialog mProgressDialog = null;

    /**
     * gis type chosen by the four tab buttons; search sends it only when no gis filter came back
     * from ConditionActivity, and sends nothing while it is empty.
     */
    private String posStr = "";
    private SearchMapAdapter adapter;
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private PoiResult poiResult; // poi返回的结果

    private RelativeLayout top_re;
    private TextView search_txt;

    private ClearEditText filter_edit;
    RequestTask searchTask;
    private ListView search_data_list;
    /**
     * Backing list of the suggestion adapter; emptied whenever the filter text becomes empty.
     */
    private List<map> mapData;
    private int currentPage = 0;

    /**
     * Name of the chosen suggestion; it drives the POI search and the blue marker drawn in
     * refresh, and null or empty means no organisation is selected.
     */
    private String chose_poiItem_str;
    /**
     * Key of the chosen suggestion, sent as saleOrgId to the line-image requests and to
     * loadCityPoints.
     */
    private String chose_poiItem_key_str;
    private int lastvisableitem;
    /**
     * Next page passed to loadMoreSuggestions; -1 means a response came back empty and paging
     * stops until the search button resets it to 1.
     */
    private int pageNumber = 1;

    private RelativeLayout im_contact_query;
    /**
     * Filter values from ConditionActivity; gis is also cleared by the tab buttons so that posStr
     * decides the type.
     */
    String name, gis, classify, industry, project, energy;

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the activity,
     * and posted work such as markTask runs there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADD_MARK_REFRESH:
                    // msg.obj must be a Float; initPosData supplies zoomLevel autoboxed.
                    utils.resetMarks((Float) msg.obj, true);
                    break;
                case ADD_MARK_NO_REFRESH:
                    utils.resetMarks((Float) msg.obj, false);
                    break;
                case STOP_PROGRESSDIALOG:
                    // Dismisses only a dialog that exists and is showing, so a repeated stop
                    // message is harmless.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, which otherwise return null.
        setContentView(R.layout.activity_map_message);
        mContext = this;
        top_re = (RelativeLayout) findViewById(R.id.rl_navbar);
        search_txt = (TextView) findViewById(R.id.tv_search);
        im_contact_query = (RelativeLayout) findViewById(R.id.im_contact_query);
        search_data_list = (ListView) findViewById(R.id.search_data_list);
        filter_edit = (ClearEditText) findViewById(R.id.filter_edit);
        screenWidth = ScreenUtils.getScreenWidth(this);
        screenHeight = ScreenUtils.getScreenHeight(this);

        mapData = new ArrayList<map>();
        adapter = new SearchMapAdapter(mapData, MapMessageActivity.this);
        search_data_list.setAdapter(adapter);

        // A plain substring test on the cached user_info text; any one of the three role codes
        // shows the organisation search panel and clears any earlier chosen name.
        String user_info = (String) DataCache.getInstance().get("user_info");
        if (user_info.contains("HEADMARKET_MANAGER") || user_info.contains("HQ_MANAGER") || user_info.contains("REGION_MANAGER")) {
            im_contact_query.setVisibility(View.VISIBLE);
            chose_poiItem_str = null;
        } else {
            im_contact_query.setVisibility(View.GONE);
        }

        // Picking a suggestion hides the list, records its name and key, and starts a POI search
        // by name; onPoiSearched then moves the camera and loads that organisation's points.
        search_data_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                search_data_list.setVisibility(View.GONE);
                map item = (map) parent.getItemAtPosition(position);
                chose_poiItem_str = item.getName();
                chose_poiItem_key_str = item.getId();
                doSearchQuery(chose_poiItem_str);
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        search_data_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging fires only once scrolling stops with the last adapter row visible.
                // Example: after a new search pageNumber is 1, so the first time the bottom is
                // reached page 1 is requested and pageNumber becomes 2.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断滚动到底部
                    if (lastvisableitem + 1 == search_data_list.getAdapter()
                            .getCount()) {
                        if (pageNumber == -1) {
                            // 没有更多数据
                        } else {
                            // 调用加载更多的请求
                            loadMoreSuggestions(pageNumber);
                            pageNumber++;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Records the last visible row on every scroll so the idle check can compare it
                // with the adapter count.
                lastvisableitem = search_data_list.getLastVisiblePosition();
            }
        });

        search_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // A new text search forgets any previously chosen organisation and restarts paging
                // at 1 before requesting suggestions.
                chose_poiItem_str = null;
                chose_poiItem_key_str = null;
                pageNumber = 1;
                toSearch();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        filter_edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only an emptied box acts immediately, clearing the suggestion list; other edits
                // wait for the search button.
                if (s.length() == 0) {
                    if (mapData != null) {
                        mapData.clear();
                        adapter.refreshList(mapData);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs the activity lifecycle forwarded, starting here; init below calls
        // getMap after this.
        mapView.onCreate(savedInstanceState);
        findViewById(R.id.back_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        findViewById(ando.file.R.id.right_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Request code 0; the chosen conditions come back through onActivityResult, which
                // reloads the map.
                startActivityForResult(new Intent(MapMessageActivity.this, ConditionActivity.class), 0);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Runs before the tab listeners exist; setUpMap sets isFristRun so the first finished
        // camera change triggers a load.
        init();
        findViewById(R.id.tv_clue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Each tab clears the gis filter so its own posStr value becomes the gis_type sent
                // by search, then reloads for the current view.
                gis = null;
                posStr = "clue";
                setMAPViewPos();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        findViewById(R.id.tv_business).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                gis = null;
                posStr = "business";
                setMAPViewPos();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        findViewById(R.id.tv_ncustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                gis = null;
                posStr = "ncustomer";
                setMAPViewPos();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        findViewById(R.id.tv_ycustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                gis = null;
                posStr = "ycustomer";
                setMAPViewPos();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Converts the visible bounds to Mercator and passes the southwest x/y as minimum and the
     * northeast x/y as maximum to getLocationTurn, together with the four corner LatLngs used
     * later as the overlay bounds.
     */
    private void initMarkers() {
        LatLngBounds latLngBounds = aMap.getProjection().getVisibleRegion().latLngBounds;
        Mercator northeast = Util.lonLat2Mercator(latLngBounds.northeast);
        Mercator southwest = Util.lonLat2Mercator(latLngBounds.southwest);
        // northEast holds the northeast corner and southWest the southwest. northWest pairs the north
        // latitude with the west longitude, and southEast pairs the south latitude with the east
        // longitude. Together they span the whole visible box.
        LatLng northEast = latLngBounds.northeast;
        LatLng southWest = latLngBounds.southwest;
        LatLng northWest = new LatLng(northEast.latitude, southWest.longitude);
        LatLng southEast = new LatLng(southWest.latitude, northEast.longitude);

        getLocationTurn(southwest.getxNum(), southwest.getyNum(), northeast.getxNum(), northeast.getyNum(), northEast, southWest, northWest, southEast);
    }

    /**
     * Posts saleOrgId and gis_type to the host's point-list endpoint; the returned list replaces
     * arr and refresh redraws overlay and markers from it.
     */
    private void loadCityPoints(String cityKey, String gisType) {
        PubURL pu = new PubURL();
        pu.setUrl(AppContext.getInstance().getAppHost() + "/api/v1/business/gitList");
        Map<String, String> params = new HashMap<>();
        params.put("saleOrgId", cityKey);
        params.put("gis_type", gisType);
        pu.setPostData(params);

        RequestTask cityTask = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                // arr is overwritten before the empty check, so an empty or missing list also
                // leaves markTask with no points to draw.
                arr = result.optJSONArray("list");
                if (arr == null || arr.length() == 0) {
                    ToastUtil.showToast(mContext, "暂无匹配的数据，请检查");
                    return;
                }
                refresh();
            }

            @Override
            public void responseException(String msg) {
            }
        }, false, "", "");
        cityTask.execute(pu);

    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The null check keeps init from building a second map setup or clustering helper if
        // called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();

            // Built after setUpMap so it receives the configured map, and it shares
            // markerOptionsList by reference.
            utils = new MarkerClusterUtils(this, aMap, markerOptionsList);

        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        aMap.setLocationSource(this);// 设置定位监听
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        // With tilt and rotation off, the screen corners projected later stay the corners of a
        // north-up box.
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // 设置定位的类型为定位模式 ，可以由定位、跟随或地图根据面向方向旋转几种

        aMap.setOnMarkerClickListener(this); // 添加折点的点击事件监听器
        aMap.setOnCameraChangeListener(this);
        aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式

        // The zoom field mirrors the camera's zoom of 12 so onCameraChangeFinish compares against
        // it, and isFristRun makes the first corner update call setMAPViewPos.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(12));// 设置缩放等级
        zoom = 12;
        isFristRun = true;
    }

    /**
     * Marker icons, built lazily on the first getIconByType call and then reused.
     */
    BitmapDescriptor xiansuo, shangji, weitong, yitong;

    /**
     * Maps a gis_type to its icon: "ycustomer" gives yitong, "ncustomer" weitong, "business"
     * shangji, and anything else, including "clue" and "poi", gives xiansuo.
     */
    private BitmapDescriptor getIconByType(String type) {
        // Only xiansuo is tested, so all four descriptors are created together in one pass.
        if (xiansuo == null) {
            xiansuo = BitmapDescriptorFactory.fromBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.hdpi_xiansuo));
            shangji = BitmapDescriptorFactory.fromBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.hdpi_shangji));
            weitong = BitmapDescriptorFactory.fromBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.hdpi_weitong));
            yitong = BitmapDescriptorFactory.fromBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.hdpi_yitong));
        }
        BitmapDescriptor bitmapDescriptor = xiansuo;
        if ("ycustomer".equals(type)) {
            bitmapDescriptor = yitong;
        } else if ("ncustomer".equals(type)) {
            bitmapDescriptor = weitong;
        } else if ("business".equals(type)) {
            bitmapDescriptor = shangji;
        }
        return bitmapDescriptor;
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        mapView.onResume();
        NBSAppInstrumentation.activityResumeEndIns();

    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        // deactivate stops and destroys the location client; activate builds a new one the next
        // time the map asks for location.
        mapView.onPause();
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client may already be null here if onPause has run deactivate, hence the null check.
        mapView.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // Called by the map when its location layer is enabled; a client is created only if none
        // exists, set to high-accuracy mode for a single fix, with this activity as listener.
        mListener = listener;
        if (mlocationClient == null) {
            try {
                mlocationClient = new AMapLocationClient(this);
                mLocationOption = new AMapLocationClientOption();
                // 设置定位监听
                mlocationClient.setLocationListener(this);
                // 设置为高精度定位模式
                mLocationOption
                        .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // 设置定位参数 只定位一次
                mLocationOption.setOnceLocation(true);
                mlocationClient.setLocationOption(mLocationOption);
                mlocationClient.startLocation();

            } catch (Exception e) {
                // A failure while building or starting the client is only printed; the map then
                // receives no location.
                e.printStackTrace();
            }
        }

    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Clearing mListener first makes any late fix arriving in onLocationChanged be ignored.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            // Only an error code of 0 counts as a valid fix; anything else is dropped silently.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                // Location is stopped after the first good fix, and the zoom field is reset to 12
                // together with the camera so the next camera-finish comparison starts from 12.
                mlocationClient.stopLocation();
                aMap.moveCamera(CameraUpdateFactory.zoomTo(12));// 设置缩放等级
                zoom = 12;

            }
        }
    }

    /**
     * maker点击事件
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map skips its own default handling and only
        // the info window appears.
        marker.showInfoWindow();
        return true;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Consulted by the map only when getInfoWindow returns null; getInfoWindow here returns a
        // full view.
        return LayoutInflater.from(this).inflate(R.layout.activity_map_windown, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Builds the whole window from the JSONObject attached to the marker; markTask attaches
        // the server record and refresh attaches a synthetic record with gis_type "poi".
        View inflate = LayoutInflater.from(this).inflate(R.layout.activity_map_windown, null);
        TextView name = (TextView) inflate.findViewById(R.id.tv_name);
        TextView value = (TextView) inflate.findViewById(R.id.tv_gas);
        JSONObject obj = (JSONObject) marker.getObject();
        final String type = obj.optString("gis_type");
        final String id = obj.optString("id");
        // "ycustomer" shows daily gas use, "poi" shows the marker title with an empty value, and
        // every other type shows kkql as opening volume per day; missing fields fall back to a
        // placeholder name and "0".
        if (type.equals("ycustomer")) {
            name.setText(obj.optString("name", "客户名称"));
            value.setText("日用气量:" + obj.optString("kkql", "0") + "(方)");
        } else if (type.equals("poi")) {
            name.setText(marker.getTitle());
            value.setText("");
        } else {
            name.setText(obj.optString("name", "客户名称"));
            value.setText("开口气量:" + obj.optString("kkql", "0") + "(方/日)");
        }
        // Tapping the window opens a local HTML page from the unzip folder for clue or business
        // records, passing the record id parsed as an int; other types do nothing.
        inflate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if ("clue".equals(type)) {
                    String htmlPath = FilePathUtils.getDefaultUnzipFile();
                    htmlPath = "file://" + htmlPath + "/pan-clue-manager/index.html";
                    Intent i = new Intent(mContext, WebViewActivity.class);
                    i.putExtra("htmlPath", htmlPath);
                    i.putExtra("id", Integer.parseInt(id));
                    AppManager.getAppManager().startActivity(mContext, i);
                } else if ("business".equals(type)) {
                    String htmlPath = FilePathUtils.getDefaultUnzipFile();
                    htmlPath = "file://" + htmlPath + "/pan-business/index.html";
                    Intent i = new Intent(mContext, WebViewActivity.class);
                    i.putExtra("htmlPath", htmlPath);
                    i.putExtra("id", Integer.parseInt(id));
                    AppManager.getAppManager().startActivity(mContext, i);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        return inflate;
    }

    @Override
    public void onCameraChange(CameraPosition position) {

        // Fires repeatedly while the camera moves; the corners are refreshed and a running
        // overlay-picture task is cancelled so its images are not added mid-move.
        Log.e("MYTAG", "onCameraChange");

        Point leftuppoint = new Point();
        leftuppoint.set(0, 0);

        Point rightuppoint = new Point();
        rightuppoint.set(screenWidth, 0);

        Point leftdownpoint = new Point();
        leftdownpoint.set(0, screenHeight);

        Point rightdownpoint = new Point();
        rightdownpoint.set(screenWidth, screenHeight);

        leftUPLatLng = aMap.getProjection().fromScreenLocation(leftuppoint);

        rightUPLatLng = aMap.getProjection().fromScreenLocation(rightuppoint);

        leftDownLatLng = aMap.getProjection().fromScreenLocation(leftdownpoint);

        rightDownLatLng = aMap.getProjection().fromScreenLocation(rightdownpoint);

        /** 取消之前图片加载图层任务 **/
        if (pockTak != null) {
            if (pockTak.getStatus() == AsyncTask.Status.RUNNING) {
                pockTak.cancel(true);
            }
        }
    }

    /**
     * zoom is the level at which data was last loaded, anchorPoint the camera position at that
     * load, oldPoint the anchor's current screen position, and zoomLevel the value handed to
     * resetMarks.
     */
    float zoom;
    CameraPosition anchorPoint;
    public float zoomLevel;
    Point oldPoint;

    /**
     * 地图移动或缩放结束后，按偏移和缩放等级决定是否重新加载
     */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        Log.e("MYTAG", "onCameraChangeFinish");
        // Refreshes the shared corner fields first, so any load triggered below uses the box for
        // the new position.
        setScreenPosLoaction(position);

        Projection projection = aMap.getProjection();
        Point curPoint = projection.toScreenLocation(position.target);

        // On the first call anchorPoint is empty, so the current position becomes the anchor and
        // oldPoint stays null.
        if (anchorPoint != null) {
            oldPoint = projection.toScreenLocation(anchorPoint.target);
        } else {
            anchorPoint = position;
        }
        /** 小于此等级不显示图层也不加载点 **/
        if (position.zoom < 6.8) {
            return;
        }

        if (position.zoom > 14) {
            // Above 14 a reload happens on drift past the threshold or on any zoom change.
            // Example: with a 1080-pixel-wide screen the threshold is 432 pixels, so a 500-pixel
            // pan reloads and resets the anchor.
            if (Math.abs(curPoint.x - oldPoint.x) > screenWidth / 2.5
                    || Math.abs(curPoint.y - oldPoint.y) > screenHeight / 2.5
                    || position.zoom != zoom) {
                zoom = position.zoom;
                anchorPoint = position;
                setMAPViewPos();

            }
        } else {
            // Guards the first call, when no anchor screen point exists yet.
            if (curPoint == null || oldPoint == null) {

            } else if (Math.abs(curPoint.x - oldPoint.x) > screenWidth / 2.5
                    || Math.abs(curPoint.y - oldPoint.y) > screenHeight / 2.5) {
                anchorPoint = position;
                zoom = position.zoom;
                setMAPViewPos();

            } else {
                // Within the drift threshold a zoom change alone reloads, without moving the
                // anchor.
                if (zoom != position.zoom) {
                    zoom = position.zoom;
                    setMAPViewPos();
                }
            }
        }
    }

    boolean isFristRun = false;
    boolean isNewAnchor = true;
    /**
     * Server records read by markTask; replaced by search, loadCityPoints and each list response.
     */
    JSONArray arr;

    /**
     * Same corner projection as onCameraChange, so the shared corners match the position just
     * settled on.
     */
    private void setScreenPosLoaction(CameraPosition position) {
        Point leftuppoint = new Point();
        leftuppoint.set(0, 0);

        Point rightuppoint = new Point();
        rightuppoint.set(screenWidth, 0);

        Point leftdownpoint = new Point();
        leftdownpoint.set(0, screenHeight);

        Point rightdownpoint = new Point();
        rightdownpoint.set(screenWidth, screenHeight);

        leftUPLatLng = aMap.getProjection().fromScreenLocation(leftuppoint);

        rightUPLatLng = aMap.getProjection().fromScreenLocation(rightuppoint);

        leftDownLatLng = aMap.getProjection().fromScreenLocation(leftdownpoint);

        rightDownLatLng = aMap.getProjection().fromScreenLocation(rightdownpoint);

        // First-run flag is consumed here so the initial data load happens exactly once, after the
        // first settled camera position.
        if (isFristRun) {
            isFristRun = false;
            setMAPViewPos();
        }

    }

    /** 图片加载任务AsyncTask **/
    PockTask pockTak;

    /**
     * Clears the map and requests data for the current view, using the point-list endpoint above
     * zoom 14 and the picture endpoint otherwise, then starts the line-image chain through
     * initMarkers.
     */
    private void setMAPViewPos() {
        Log.e("MYTAG", "setMAPViewPos:" + zoom);
        /** 小于6.8不加载 **/

        if (zoom < 6.8) {
            return;
        }

        /** 十四级则，向服务请求数据重新填充散点列表。 **/
        if (zoom > 14) {
            if (aMap != null) {
                aMap.clear();
            }
            StringBuffer sb = new StringBuffer();
            sb.append("POLYGON((").append(leftUPLatLng.longitude + " " + leftUPLatLng.latitude).append(", ")
                    .append(rightUPLatLng.longitude + " " + rightUPLatLng.latitude).append(", ")
                    .append(rightDownLatLng.longitude + " " + rightDownLatLng.latitude).append(", ")
                    .append(leftDownLatLng.longitude + " " + leftDownLatLng.latitude).append(",")
                    .append(leftUPLatLng.longitude + " " + leftUPLatLng.latitude).append("))");
            search(name, gis, classify, industry, project, energy, sb.toString(), RequestConfig.MapMessageActivity_search.url.getValue(), "");
        } else {

            /**
             * 服务器图片加载，
             */
            if (aMap != null) {
                aMap.clear();
            }
            // From 6.8 to 14 no polygon is sent; requestType "picmap" makes search attach the WMS
            // query and handle an image response.
            search(name, gis, classify, industry, project, energy, "", RequestConfig.MapMessageActivity_search.picurl.getValue(), "picmap");
        }
        // Runs after either request is issued, so the line-image chain starts in parallel with the
        // data request.
        initMarkers();
    }

    /**
     * 按地址下载图片并作为图层叠加到指定范围
     */
    public class GetPicTask extends AsyncTask<String, byte[], byte[]> {
        LatLng northEast, southWest, northWest, southEast;

        public GetPicTask(LatLng northEast, LatLng southWest, LatLng northWest,
                          LatLng southEast) {

            this.northEast = northEast;
            this.southWest = southWest;
            this.northWest = northWest;
            this.southEast = southEast;
        }

        /**
         * With this constructor the four corners stay null.
         */
        public GetPicTask() {

        }

        @Override
        protected byte[] doInBackground(String... params) {

            return FormatTools.Bitmap2Bytes(SuperAsyncHttp
                    .getInstance().get4Bitmap(params[0]));
        }

        @Override
        protected void onPostExecute(byte[] dataImage) {

            Log.e("MYTAG", "dataImage：" + dataImage);
            // Decoding happens in onPostExecute, so it runs on the main thread after the download
            // finishes.
            Bitmap compressBitmap = compressBitmap(dataImage);
            if (compressBitmap == null) {
                Log.e("MYTAG", "bitmap is null");
            }
            Log.e("MYTAG", "添加图层");

            // The builder grows a box around all four corners, so the overlay covers their full
            // extent.
            LatLngBounds bounds = new LatLngBounds.Builder().include(northEast)
                    .include(southWest).include(northWest).include(southEast)
                    .build();
            groundOverlayOptions = new GroundOverlayOptions().anchor(0.1f, 0.1f)
                    .transparency(0.1f);
            groundOverlayOptions.image(
                    BitmapDescriptorFactory.fromBitmap(compressBitmap))
                    .positionFromBounds(bounds);

            aMap.addGroundOverlay(groundOverlayOptions);

            if (compressBitmap != null) {
                compressBitmap.recycle();
            }
        }

        /**
         * inSampleSize 2 halves each dimension, so a 1080x1920 image decodes to 540x960 at a
         * quarter of the memory; a decode failure returns null.
         */
        private Bitmap compressBitmap(byte[] image) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 2;
            Bitmap bitmap = null;
            InputStream is = null;
            try {
                is = new ByteArrayInputStream(image);
                bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(image, 0, image.length, opts);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * 在外部存储中创建文件并写入数据，已存在的文件先删除
     *
     * @param datas
     * @param filename 相对于外部存储根目录的路径
     */
    private void createFileWithByte(byte[] datas, String filename) {
        // The name is resolved against the external storage root; any existing file is deleted and
        // recreated before writing.
        File f = new File(Environment.getExternalStorageDirectory(), filename);
        FileOutputStream output = null;
        BufferedOutputStream bufferedOutput = null;
        try {
            if (f.exists()) {
                f.delete();
            }
            // 创建文件
            f.createNewFile();
            output = new FileOutputStream(f);
            bufferedOutput = new BufferedOutputStream(output);
            bufferedOutput.write(datas);
            bufferedOutput.flush();
        } catch (Exception e) {
            Log.e("MYTAG", "写入异常");
            e.printStackTrace();
        } finally {
            if (null != output)
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (null != bufferedOutput)
                try {
                    bufferedOutput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }
    }

    /**
     * 图片加载任务
     */
    public class PockTask extends AsyncTask<String, Bitmap[], Bitmap[]> {

        @Override
        protected Bitmap[] doInBackground(String... params) {


            Log.e("MYTAG", "PockTask 获取base64码");
            JSONArray arr = null;
            try {
                String base64Str = params[0];
                Log.e("MYTAG", "get pic base64");
                // Spaces are stripped before JSON parsing; a string that still fails to parse
                // leaves arr null and no bitmaps.
                base64Str = base64Str.replace(" ", "");
                arr = new JSONArray(base64Str);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Bitmap[] bits = null;
            if (arr == null) {
                return bits;
            }
            if (arr != null && arr.length() > 0) {
                // An empty array leaves bits null, which onPostExecute treats the same as no
                // result.
                bits = new Bitmap[arr.length()];
            }
            Log.e("MYTAG", "列表长度：" + arr.length());
            for (int i = 0; i < arr.length(); i++) {
                try {
                    String jsonString = (String) arr.get(i);
                    Log.e("MYTAG", "解析：" + jsonString);

                    try {
                        // A string that fails to decode leaves its slot null instead of aborting
                        // the remaining images.
                        bits[i] = BitmapUtil.stringToBitmap(jsonString);
                    } catch (Exception e) {

                    }

                    Log.e("MYTAG", "保存图片");
                } catch (JSONException e) {
                    Log.e("MYTAG", "保存图片异常");
                    e.printStackTrace();
                }
            }
            return bits;
        }

        @Override
        protected void onPostExecute(Bitmap[] compressBitmap) {
            super.onPostExecute(compressBitmap);
            // The null check in the loop condition lets a failed parse end with nothing drawn.
            for (int i = 0; compressBitmap != null && i < compressBitmap.length; i++) {
                Bitmap compressImage = compressBitmap[i];
                if (compressImage == null) {
                    Log.e("MYTAG", "bitmap is null");
                }
                // The corners are read when the task finishes, not when it started, so the image
                // fits the view as it is at that moment.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(rightDownLatLng).include(leftDownLatLng)
                        .include(leftUPLatLng).include(rightUPLatLng)
                        .build();
                // zIndex 1 puts these pictures above the line image that refresh adds at zIndex 0.
                groundOverlayOptions = new GroundOverlayOptions().anchor(0.1f, 0.1f)
                        .transparency(0.1f).zIndex(1f);
                groundOverlayOptions.image(
                        BitmapDescriptorFactory.fromBitmap(compressImage))
                        .positionFromBounds(bounds);

                aMap.addGroundOverlay(groundOverlayOptions);

                Log.e("MYTAG", "添加图层");

                if (compressImage != null) {
                    compressImage.recycle();
                }
            }
        }

    }

    /**
     * Scratch field overwritten by every overlay built in this class.
     */
    GroundOverlayOptions groundOverlayOptions;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the Mercator box, plus saleOrgId when an organisation is chosen, as a GET. The reply's
     * detail.img, once quotes are removed, must be four comma-separated values that become the
     * bounds for getNetLinePic. Example: "1,2,3,4" becomes xmin 1, ymin 2, xmax 3, ymax 4.
     */
    private void getLocationTurn(String minx, String miny, String maxx, String maxy, final LatLng northEast, final LatLng southWest, final LatLng northWest, final LatLng southEast) {
        PubURL pu = new PubURL();
        pu.setUrl(RequestConfig.Maplocationturn.url.getValue());
        pu.setRequestType("GET");
        Map<String, String> params = new HashMap<String, String>();
        params.put(RequestConfig.Maplocationturn.xmin.toString(), minx);
        params.put(RequestConfig.Maplocationturn.ymin.toString(), miny);
        params.put(RequestConfig.Maplocationturn.xmax.toString(), maxx);
        params.put(RequestConfig.Maplocationturn.ymax.toString(), maxy);
        if ((chose_poiItem_key_str != null) && !chose_poiItem_key_str.equals("")) {
            params.put("saleOrgId", chose_poiItem_key_str);
        }


        pu.setPostData(params);
        // Cancels any earlier lookup so only the newest view's answer feeds getNetLinePic.
        if (getLocationTurnTask != null) {
            getLocationTurnTask.cancel(true);
        }
        getLocationTurnTask = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                try {
                    // getJSONObject throws when detail is absent, and the catch below then ends
                    // the chain.
                    JSONObject innerResult = result.getJSONObject("detail");
                    if (innerResult != null) {
                        String location = innerResult.optString("img", "");
                        if (!("").equals(location)) {
                            location = location.replace("\"", "");
                            String[] arr = location.split(",");
                            // Any count other than four stops the chain without a line image.
                            if (arr == null || arr.length != 4) {
                                return;
                            }
                            getNetLinePic(arr[0], arr[1], arr[2], arr[3], northEast, southWest, northWest, southEast);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String msg) {

            }
        }, false, "", "");
        getLocationTurnTask.execute(pu);
    }

    Bitmap mBitmap;
    String getUrl;

    /**
     * Asks for a line image sized at half the map view, for example 540x800 for a 1080x1600 view,
     * inside the bounds from getLocationTurn; the returned base64 image and the four corners
     * become mBitmap and bounds for refresh.
     */
    private void getNetLinePic(String minx, String miny, String maxx, String maxy, final LatLng northEast, final LatLng southWest, final LatLng northWest, final LatLng southEast) {
        PubURL pu = new PubURL();
        pu.setUrl(RequestConfig.MapMessageActivity_getNetLinePic.url.getValue());
        pu.setRequestType("GET");
        Map<String, String> params = new HashMap<String, String>();
        params.put(RequestConfig.MapMessageActivity_getNetLinePic.xmin.toString(), minx);
        params.put(RequestConfig.MapMessageActivity_getNetLinePic.ymin.toString(), miny);
        params.put(RequestConfig.MapMessageActivity_getNetLinePic.xmax.toString(), maxx);
        params.put(RequestConfig.MapMessageActivity_getNetLinePic.ymax.toString(), maxy);
        params.put(RequestConfig.MapMessageActivity_getNetLinePic.width.toString(), String.valueOf(mapView.getWidth() / 2));
        params.put(RequestConfig.MapMessageActivity_getNetLinePic.height.toString(), String.valueOf(mapView.getHeight() / 2));

        if ((chose_poiItem_key_str != null) && !chose_poiItem_key_str.equals("")) {
            params.put("saleOrgId", chose_poiItem_key_str);
        }


        pu.setPostData(params);
        // Cancels any earlier image request so a slow older reply cannot overwrite the newer one.
        if (getNetLinePicTask != null) {
            getNetLinePicTask.cancel(true);
        }
        getNetLinePicTask = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                try {
                    JSONObject innerResult = result.getJSONObject("detail");
                    if (innerResult != null) {
                        String location = innerResult.optString("img", "");
                        if (!("").equals(location)) {
                            location = location.replace("\"", "");
                            mBitmap = BitmapUtil.stringToBitmap(location);

                            bounds = new LatLngBounds.Builder()
                                    .include(northEast).include(southWest)
                                    .include(northWest).include(southEast)
                                    .build();
                        }
                        // refresh runs even when img is empty, and it then draws the previous
                        // mBitmap and bounds.
                        refresh();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String msg) {

            }
        }, false, "", "");
        getNetLinePicTask.execute(pu);
    }

    /**
     * Bounds of the current line image, written by getNetLinePic and read by refresh.
     */
    LatLngBounds bounds;

    /**
     * Posted through handler by refresh so markers are added after refresh returns, and on the
     * handler's thread. Each record with non-empty wd (latitude) and jd (longitude) becomes a
     * marker with an icon chosen by gis_type and the record attached for the info window.
     */
    Runnable markTask = new Runnable() {

        @Override
        public void run() {
            // A null arr, for example from a response with no list, is treated as no records.
            if (arr == null) {
                arr = new JSONArray();

            }
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject temp = arr.optJSONObject(i);
                // Records lacking either coordinate are skipped before parsing.
                if (temp.optString("wd", "").equals("")
                        || temp.optString("jd", "").equals("")) {
                    continue;
                }
                try {
                    double lat = Double.parseDouble(temp.optString("wd", "0.0"));
                    double longit = Double.parseDouble(temp
                            .optString("jd", "0.0"));
                    LatLng ll = new LatLng(lat, longit);
                    MarkerOptions option = new MarkerOptions();
                    option.position(ll);
                    option.icon(getIconByType(temp.optString("gis_type", "clue")));
                    option.title(temp.optString("name", ""));

                    aMap.addMarker(option).setObject(temp);
                } catch (Exception e) {
                    // Coordinates that are present but not numeric are logged and that record
                    // skipped.
                    Log.e("RequestTask", "wd" + temp.optString("wd", "0.0"));
                    Log.e("RequestTask", "jd" + temp.optString("jd", "0.0"));
                }
            }
        }
    };

    /**
     * Screen-corner coordinates written by onCameraChange and setScreenPosLoaction, and read by
     * the polygon in setMAPViewPos, the WMS bbox in search and the PockTask overlay bounds.
     */
    LatLng leftDownLatLng, leftUPLatLng, rightDownLatLng, rightUPLatLng;

    /**
     * A location marker is drawn in refresh only when this is non-null.
     */
    LatLng curLoc;

    Vector<GroundOverlay> mGroundOverlay = new Vector<GroundOverlay>();


    /**
     * Clears the cluster list, adds the line image at zIndex 0, then the location marker and the
     * chosen-organisation marker, and finally posts markTask for the record markers.
     */
    private void refresh() {
        if (this.markerOptionsList != null) {
            this.markerOptionsList.clear();
        }
        aMap.addGroundOverlay(new GroundOverlayOptions().anchor(0.1f, 0.1f)
                .transparency(0.1f).image(BitmapDescriptorFactory.fromBitmap(mBitmap))
                .positionFromBounds(bounds).zIndex(0f));
        Log.e("lx", "-----------------refresh----------------");
        if (curLoc != null) {
            MarkerOptions option = new MarkerOptions();
            option.position(curLoc);
            option.icon(BitmapDescriptorFactory
                    .fromBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(),
                            R.drawable.ic_location)));
            aMap.addMarker(option);
        }
        // When an organisation is chosen and a POI result exists, the first POI gets a blue marker
        // titled with the chosen name, carrying a synthetic record with gis_type "poi" so
        // getInfoWindow shows its title, and its window is opened at once.
        if (chose_poiItem_str != null && !chose_poiItem_str.equals("")) {
            if (poiResult != null) {
                Log.e("lx", "-----333333---onPoiSearched------chose_poiItem_str---" + chose_poiItem_str);
                List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                if (poiItems != null && poiItems.size() > 0) {
                    LatLng ll = new LatLng(
                            poiItems.get(0).getLatLonPoint()
                                    .getLatitude(),
                            poiItems.get(0).getLatLonPoint()
                                    .getLongitude());
                    MarkerOptions option = new MarkerOptions();
                    option.position(ll);
                    option.icon(BitmapDescriptorFactory
                            .fromBitmap(NBSBitmapFactoryInstrumentation.decodeResource(getResources(),
                                    R.drawable.ic_cmap_blue)));
                    if ((chose_poiItem_str != null)
                            && !chose_poiItem_str.equals("")) {
                        Log.e("lx", "-----444444---onPoiSearched------chose_poiItem_str---" + chose_poiItem_str);
                        option.title(chose_poiItem_str);
                    }
                    Marker marker = aMap.addMarker(option);
                    try {
                        JSONObject innerResult = new JSONObject();
                        innerResult.put("gis_type", "poi");
                        innerResult.put("hnsb", "");
                        innerResult.put("hyfl", "");
                        // jd holds longitude and wd latitude, the same keys markTask reads.
                        innerResult.put("jd", ll.longitude);
                        innerResult.put("khfl", "");
                        innerResult.put("kkql", "");
                        innerResult.put("name", chose_poiItem_str);
                        innerResult.put("nyzl", "");
                        innerResult.put("wd", ll.latitude);
                        innerResult.put("xmfl", "");
                        marker.setObject(innerResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    marker.showInfoWindow();
                }
            }
        }
        handler.post(markTask);
    }


    /**
     * 按筛选条件请求地图数据，picmap 请求图层图片，否则请求散点列表
     */
    private void search(String name, String gis, String classify, String industry, String project, String enegy, String screenrange, final String url, final String requestType) {
        PubURL pu = new PubURL();
        pu.setUrl(url);
        Map<String, String> params = new HashMap<String, String>();
        if (name != null) {
            params.put(RequestConfig.MapMessageActivity_search.name.toString(), name);
        }
        if (gis != null) {
            params.put(RequestConfig.MapMessageActivity_search.gis_type.toString(), gis);
        } else if (!posStr.equals("")) {
            params.put(RequestConfig.MapMessageActivity_search.gis_type.toString(), posStr);
        }

        if (classify != null) {
            params.put(RequestConfig.MapMessageActivity_search.khfl.toString(), classify);
        }
        if (industry != null) {
            params.put(RequestConfig.MapMessageActivity_search.hyfl.toString(), industry);
        }
        if (project != null) {
            params.put(RequestConfig.MapMessageActivity_search.xmfl.toString(), project);
        }
        if (enegy != null) {
            params.put(RequestConfig.MapMessageActivity_search.nyzl.toString(), enegy);
        }

        if (screenrange != null && !screenrange.equals("")) {
            params.put("screenRange", screenrange);
        }
        // A WMS GetMap query for a transparent PNG in EPSG:4326, sized to the screen, with bbox
        // ordered as bottom-left longitude, latitude, then top-right longitude, latitude, for
        // example bbox=116.3,39.9,116.5,40.0.
        StringBuffer sb = new StringBuffer();
        sb.append("version=1.1.0");
        sb.append("&height=" + screenHeight);
        sb.append("&width=" + screenWidth);

        if (leftDownLatLng != null && rightUPLatLng != null) {
            sb.append("&bbox=" + leftDownLatLng.longitude + "," + leftDownLatLng.latitude + ","
                    + rightUPLatLng.longitude + "," + rightUPLatLng.latitude);
        }

        StringBuffer path = sb.append("&TRANSPARENT=true")
                .append("&service=WMS")
                .append("&srs=EPSG:4326")
                .append("&format=image/png")
                .append("&request=GetMap");


        // Only picture requests carry the WMS query, under the hnsb key.
        if (requestType.equals("picmap"))
            params.put("hnsb", path.toString());
        try {
            // Here user_info is parsed as JSON; a MARKET_DIRECTOR role adds all_flag X, and a
            // parse failure only skips the flag.
            String user_info = (String) DataCache.getInstance().get("user_info");
            JSONObject obj = new JSONObject(user_info);
            JSONArray roles = obj.getJSONArray("roles");
            for (int i = 0; i < roles.length(); i++) {
                JSONObject value = roles.getJSONObject(i);
                String code = value.getString("code");
                if ("MARKET_DIRECTOR".equals(code)) {
                    params.put(RequestConfig.MapMessageActivity_search.all_flag.toString(), "X");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pu.setPostData(params);
        // Cleared before the request, so a refresh that runs before the list response arrives
        // draws no record markers.
        arr = new JSONArray();

        // searchTask is shared with the suggestion requests, so starting a map search also
        // cancels whichever of those is pending.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new RequestTask(MapMessageActivity.this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                if (requestType.equals("picmap")) {
                    // An empty img or one containing the network utils package name is dropped
                    // without drawing; otherwise any running PockTask is cancelled and a new one
                    // decodes the image list.
                    if (result == null || result.optString("img").equals("") || result.optString("img").contains("com.evterio.network.utils")) {
                        return;
                    }

                    if (pockTak != null) {
                        if (pockTak.getStatus() == AsyncTask.Status.RUNNING) {
                            pockTak.cancel(true);
                        }
                    }
                    pockTak = new PockTask();
                    try {
                        pockTak.execute(result.getString("img"));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                } else {
                    // The list may be null; markTask then treats it as empty.
                    arr = result.optJSONArray("list");
                    refresh();
                }
            }

            @Override
            public void responseException(String msg) {
                Log.e("MYTAG", "responseException" + msg);
            }
        }, false, "正在获取数据", requestType);

        searchTask.execute(pu);
    }


    /**
     * Wraps each record in a MarkerOptionsExtern for the clustering helper, then queues a cluster
     * redraw at zoomLevel followed by dismissing the progress dialog, in that order; records that
     * fail to parse are skipped.
     */
    private void initPosData(JSONArray result) {
        for (int i = 0; result != null && i < result.length(); i++) {
            JSONObject temp = result.optJSONObject(i);
            try {
                double lat = Double.parseDouble(temp.optString("wd", "0.0"));
                double longit = Double.parseDouble(temp
                        .optString("jd", "0.0"));
                LatLng ll = new LatLng(lat, longit);
                MarkerOptions option = new MarkerOptions()
                        .position(ll)
                        .title(temp.optString("name", ""))
                        .icon(getIconByType(temp.optString("gis_type",
                                "clue")));
                markerOptionsList.add(new MarkerOptionsExtern(option, temp));
            } catch (Exception e) {

            }
        }
        Message msg = new Message();
        msg.obj = zoomLevel;
        msg.what = ADD_MARK_REFRESH;
        handler.sendMessage(msg);
        Message msg1 = new Message();
        msg1.what = STOP_PROGRESSDIALOG;
        handler.sendMessage(msg1);
    }

    /**
     * Posts the filter text as name and fills the suggestion list from key, value and flag of each
     * result, replacing the previous list; an empty reply shows a toast and stops paging.
     */
    private void toSearch() {
        PubURL pu = new PubURL();
        pu.setUrl(RequestConfig.SearchMap.url.getValue());

        Map<String, String> params = new HashMap<String, String>();

        params.put(RequestConfig.SearchMap.name.toString(), filter_edit.getText().toString());
        pu.setPostData(params);
        searchTask = new RequestTask(MapMessageActivity.this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                Log.e("lx", "-------toSearch-----------" + result.toString());
                JSONArray arr = result.optJSONArray("list");
                if (arr == null || arr.length() == 0) {
                    ToastUtil.showToast(mContext, "暂无匹配的数据，请检查");
                    pageNumber = -1;
                    return;
                }
                search_data_list.setVisibility(View.VISIBLE);
                List<map> temps = new ArrayList<map>();
                for (int i = 0; i < arr.length(); i++) {
                    map m = new map();
                    temps.add(m);
                    JSONObject value = arr.optJSONObject(i);
                    String id = value.optString("key");
                    String name = value.optString("value");
                    String flag = value.optString("flag");
                    m.setId(id);
                    m.setName(name);
                    m.setFalge(flag);
                }
                adapter.refreshList(temps);
            }

            @Override
            public void responseException(String msg) {

            }
        }, false, "", "");
        searchTask.execute(pu);

    }

    /**
     * Requests page "page" with 10 items per page and appends the results to a copy of the current
     * adapter data; an empty page sets pageNumber to -1.
     */
    private void loadMoreSuggestions(int page) {
        PubURL pu = new PubURL();
        pu.setUrl(RequestConfig.SearchMap.url.getValue());

        Map<String, String> params = new HashMap<String, String>();
        params.put(RequestConfig.SearchMap.name.toString(), filter_edit.getText().toString());
        // 第几页
        params.put("p", page + "");
        // 每一页多少条
        params.put("s", 10 + "");
        pu.setPostData(params);
        searchTask = new RequestTask(MapMessageActivity.this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                JSONArray arr = result.optJSONArray("list");
                if (arr == null || arr.length() == 0) {
                    pageNumber = -1;
                    return;
                }
                List<map> temps = new ArrayList<map>();
                for (int i = 0; i < arr.length(); i++) {
                    map m = new map();
                    temps.add(m);
                    JSONObject value = arr.optJSONObject(i);
                    String id = value.optString("key");
                    String name = value.optString("value");
                    String flag = value.optString("flag");
                    m.setId(id);
                    m.setName(name);
                    m.setFalge(flag);
                }
                // The adapter receives a new list made of the existing rows followed by the new
                // page.
                List<map> maps = new ArrayList<map>();
                maps.addAll(adapter.getData());
                maps.addAll(temps);
                adapter.refreshList(maps);
            }

            @Override
            public void responseException(String msg) {

            }
        }, false, "", "");
        searchTask.execute(pu);

    }

    private void geoserverTest() {


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK applies; every condition is overwritten, so an extra missing from the
        // result becomes null and search leaves it out, and then the view is reloaded.
        if (resultCode == RESULT_OK) {
            name = data.getStringExtra("name");
            gis = data.getStringExtra("gis_type");
            classify = data.getStringExtra("classify_type");
            industry = data.getStringExtra("industry_type");
            project = data.getStringExtra("project_type");
            energy = data.getStringExtra("energy_type");
            setMAPViewPos();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; 10000 bytes take reads of 4096,
     * 4096 and 1808. The input stream is left open.
     */
    public byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Round-trips the bitmap through PNG and base64, decodes it back and writes it as a JPEG at
     * quality 90 to decodeImage.jpg at the external storage root.
     */
    private void encode(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String encodeString = new String(Base64.encode(baos.toByteArray(),
                Base64.DEFAULT));
        System.out.println("encodeString:" + encodeString);
        byte[] rgb = Base64.decode(encodeString, Base64.DEFAULT);
        Bitmap tBitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(rgb, 0, rgb.length);
        String jpgFilePath = Environment.getExternalStorageDirectory()
                .getPath() + "/decodeImage.jpg";
        Log.d("linc", "path is " + jpgFilePath);

        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(jpgFilePath);
            tBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
            Log.e("linc", "jpg okay!");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("linc", "failed: " + e.getMessage());
        }

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Success is accepted as the library's success code or 0; any other code is shown as a
        // toast.
        if (rCode == AMapException.CODE_AMAP_SUCCESS || rCode == 0) {
            if (result != null && result.getQuery() != null) {
                // Results are kept only for the latest query, so a reply to an older search is
                // dropped.
                if (result.getQuery().equals(query)) {// 是否是同一条

                    poiResult = result;
                    List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    List<SuggestionCity> suggestionCities = poiResult
                            .getSearchSuggestionCitys();
                    if (poiItems != null && poiItems.size() > 0) {
                        LatLng ll = new LatLng(
                                poiItems.get(0).getLatLonPoint()
                                        .getLatitude(),
                                poiItems.get(0).getLatLonPoint()
                                        .getLongitude());
                        // Moving the camera to the first POI at zoom 10 also triggers
                        // onCameraChangeFinish and the normal reload; if an organisation key is
                        // set, its points are loaded with an empty gis type.
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                ll, 10));
                        if ((chose_poiItem_key_str != null)
                                && !chose_poiItem_key_str.equals("")) {
                            loadCityPoints(chose_poiItem_key_str, "");
                        }

                    } else if (suggestionCities == null
                            || suggestionCities.size() <= 0) {
                        ToastUtil.showToast(mContext, "对不起，没有相关数据");

                    }
                }
            }
        } else {
            ToastUtil.showToast(mContext, "错误码" + rCode);
        }
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {

    }

    /**
     * Starts an asynchronous POI search with the keyword, no type, and the current filter text as
     * the region, asking for page 0 with at most 10 items; onPoiSearched receives the result.
     */
    protected void doSearchQuery(String keyword) {
        currentPage = 0;
        query = new PoiSearch.Query(keyword, "", filter_edit.getText().toString());// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();

    }

    @Override
    public void onStart() {
        // Activity start and stop are reported to the monitoring library around the normal
        // lifecycle calls.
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
