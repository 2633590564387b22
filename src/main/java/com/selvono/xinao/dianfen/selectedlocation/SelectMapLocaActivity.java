/*
 * Lets the user pick a place on an AMap map and returns it to the caller as a result intent. A
 * one-shot device fix centres the map and turns on the camera listener. After that, each camera
 * stop queries points of interest within 350 m of the map centre (30 per page) into nearbyPois.
 * Pressing Enter in the search box runs a keyword query into searchPois instead. onPoiSearched
 * routes every result by flagLocation, and reloadOnCameraStop lets a list tap move the camera
 * without reloading. Confirming reads nearbyPois at mAdapter.mPosition, or returns empty values
 * for the blank first entry when opened with isIssue.
 */
package com.selvono.xinao.dianfen.selectedlocation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the map's location source, the location client's listener, the POI search listener and
 * the camera listener, so all of these callbacks run on this one instance and share its fields.
 */
public class SelectMapLocaActivity extends Activity implements LocationSource, AMapLocationListener, PoiSearch.OnPoiSearchListener, AMap.OnCameraChangeListener {
    public NBSTraceUnit _nbs_trace;
    ImageView ivCancle;
    TextView tvTitle;
    TextView tvYes;
    TextView tvNo;
    Toolbar invitationactivityToolbar;
    RecyclerView recyView;
    FrameLayout frameLayout;
    ImageView ivLocation;
    EditText edSearch;
    RecyclerView recyScan;
    ImageView ivLocationSend;
    private UiSettings uiSettings;
    private AMapLocationClientOption mLocationOption;
    /**
     * Set by activate and cleared by deactivate; onLocationChanged drops every fix while it is
     * null.
     */
    private OnLocationChangedListener mListener;
    /**
     * Created lazily in activate and destroyed and nulled in deactivate; onDestroy releases it if
     * it is still set.
     */
    private AMapLocationClient mlocationClien;
    private MapView mapView;
    private AMap aMap;

    /**
     * Adapter over nearbyPois, the nearby list. Its mPosition picks the entry returned on confirm.
     */
    private SelectLocationAdapter mAdapter;
    /**
     * Adapter over searchPois, the keyword results shown in recyScan.
     */
    private SelectLocationAdapter selectLocationAdapter;

    /**
     * May hold a placeholder PoiItem built from four nulls, recognised everywhere by its null
     * getLatLonPoint; in isIssue mode the placeholder stays at index 0 as the "no address" choice.
     */
    private List<PoiItem> nearbyPois = new ArrayList<>();
    private List<PoiItem> searchPois = new ArrayList<>();

    //经纬度
    private double latitude = 0;
    /**
     * Coordinates of the last successful fix; 0 means no fix has arrived yet, which the
     * return-to-my-location button checks on longitude.
     */
    private double longitude = 0;
    /**
     * Page number of the nearby query: reset to 0 on each reloading camera stop and raised by one
     * on each load-more of recyView.
     */
    private int myIndex;
    /**
     * Page number of the keyword query: reset to 0 on each Enter and raised on each load-more of
     * recyScan.
     */
    private int mySendIndex;
    /**
     * Read before findView runs, because findView shows tvNo only when this is false.
     */
    private boolean isShowCancelBtn;
    /**
     * When true, the nearby list always starts with the placeholder entry, and confirming with it
     * selected returns empty values.
     */
    private boolean isIssue;

    private InputMethodManager imm;
    private Context myContext;
    /**
     * False means the next camera stop only re-arms this flag and skips the reload; list taps
     * clear it just before they move the camera.
     */
    private boolean reloadOnCameraStop;//搜索标识符
    private String searchKeyword;
    /**
     * True while the keyword result list is open; back, cancel and confirm first close that list,
     * and onPoiSearched sends results to searchPois while it is set.
     */
    private boolean flagLocation = false;//列表标示符

    /**
     * Extras are read before findView, and the MapView is created with the saved state before
     * initView takes its AMap from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // Pans the window for the keyboard; the first Enter in the search box switches this to
        // ADJUST_NOTHING for the rest of the screen's life.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_selectmap_loca);
        Intent intent = getIntent();
        isIssue = intent.getBooleanExtra("isIssue", false);
        isShowCancelBtn = intent.getBooleanExtra("isShowCancelBtn", false);
        findView();
        mapView = (MapView) findViewById(R.id.iv_map);
        mapView.onCreate(savedInstanceState);

        initView();
        initEdit();
        myContext = this;
        initListend();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findView() {
        ivCancle = (ImageView) findViewById(R.id.iv_cancle);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvYes = (TextView) findViewById(R.id.tv_yes);
        tvNo = (TextView) findViewById(R.id.tv_no);
        invitationactivityToolbar = (Toolbar) findViewById(R.id.invitationactivity_toolbar);
        recyView = (RecyclerView) findViewById(R.id.recy_view);
        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        ivLocation = (ImageView) findViewById(R.id.iv_location);
        edSearch = (EditText) findViewById(R.id.ed_search);
        recyScan = (RecyclerView) findViewById(R.id.recy_scan);
        ivLocationSend = (ImageView) findViewById(R.id.iv_location_send);
        if (!isShowCancelBtn) {
            tvNo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Wires the cancel, "no location", confirm and return-to-my-location buttons.
     */
    private void initListend() {
        ivCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // With the search list open, cancel only hides it and leaves the screen open.
                if (flagLocation) {
                    flagLocation = false;
                    recyScan.setVisibility(View.GONE);
                } else {
                    finish();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // An empty LocationInfo with ok false, serialised through toString, tells the
                // caller that no location was chosen; it is still sent as RESULT_OK.
                LocationInfo info = new LocationInfo();
                info.setOk(false);
                Intent intent = new Intent();
                intent.putExtra("location", info.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (flagLocation) {
                    flagLocation = false;
                    recyScan.setVisibility(View.GONE);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent intent = new Intent();
                // In isIssue mode index 0 is the blank placeholder, so the result carries an empty
                // title and location and zero coordinates instead of a place.
                if (mAdapter.mPosition == 0 && isIssue) {
                    intent.putExtra("title", "");
                    intent.putExtra("longitude", 0);
                    intent.putExtra("latitude", 0);
                    intent.putExtra("location", "");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // A list holding only the empty placeholder, as an empty first page leaves it, is
                // reported as having no choosable address. Nothing is returned while the list is
                // still empty.
                if (nearbyPois.size() == 1 && nearbyPois.get(0).getLatLonPoint() == null) {
                    ToastUtil.showToast(SelectMapLocaActivity.this, "无可选地址");
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                } else if (nearbyPois.size() < 1) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                //title，longitude，latitude， locationJson
                LocationInfo info = new LocationInfo();
                // Copies the selected entry's names, title and snippet, with its coordinates
                // turned into strings by concatenation; for example, with mPosition 2 the third
                // nearby entry is returned.
                info.setAdName(nearbyPois.get(mAdapter.mPosition).getAdName());
                info.setCityName(nearbyPois.get(mAdapter.mPosition).getCityName());
                info.setProvinceName(nearbyPois.get(mAdapter.mPosition).getProvinceName());
                info.setLocation(nearbyPois.get(mAdapter.mPosition).getTitle());
                info.setLatitude(nearbyPois.get(mAdapter.mPosition).getLatLonPoint().getLatitude() + "");
                info.setLongitude(nearbyPois.get(mAdapter.mPosition).getLatLonPoint().getLongitude() + "");
                info.setSnippet(nearbyPois.get(mAdapter.mPosition).getSnippet());
                info.setOk(true);
                intent.putExtra("location", info.toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ivLocationSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Without a fix there is nowhere to return to. Because reloadOnCameraStop is left
                // as it is, the camera stop after this move reloads the nearby list around the
                // device position.
                if (longitude == 0) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                setMyLocation(longitude, latitude);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        // Back behaves like the cancel button: it closes the search list if open, otherwise it
        // finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (flagLocation) {
                flagLocation = false;
                recyScan.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
        return false;
    }

    private void initEdit() {
        edSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts once per Enter press, on key-up only. It hides the keyboard, then searches
                // with the trimmed text, and blank text only shows a toast.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    searchKeyword = edSearch.getText().toString().trim();
                    if (TextUtils.isEmpty(searchKeyword)) {
                        ToastUtil.showToast(myContext, "请输入搜索内容");
                    } else {
                        // flagLocation must be set before the query is sent, because onPoiSearched
                        // decides where to put results by reading it when they arrive.
                        flagLocation = true;
                        mySendIndex = 0;
                        OnQuery(searchKeyword, mySendIndex);
                    }
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                return false;
            }
        });
    }

    /**
     * 初始化AMap对象
     */
    private void initView() {
        setTranslucentStatus();
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            // Initial view at a fixed coordinate and zoom 17 until the first fix moves the camera.
            LatLng latLng = new LatLng(40.006625, 116.484301);
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        }
        // Registering this as the location source and enabling the location layer makes the map
        // call activate, which starts the fix.
        aMap.setLocationSource(this);// 设置定位监听
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setLogoPosition(2);
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        aMap.setMyLocationStyle(myLocationStyle);

        // The nearby adapter is built one way in isIssue mode and with an extra true argument
        // otherwise; the search adapter below always uses the second form.
        if (isIssue) {
            mAdapter = new SelectLocationAdapter(this, nearbyPois, recyView);
        } else {
            mAdapter = new SelectLocationAdapter(this, nearbyPois, recyView, true);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyView.setLayoutManager(layoutManager);
        recyView.setAdapter(mAdapter);
        mAdapter.setOnListClickListener(new SelectLocationAdapter.onLitsClick() {
            @Override
            public void setonList(View view, int postion) {
                // Taps on the isIssue placeholder or on any entry without coordinates do nothing.
                // Other taps clear reloadOnCameraStop so that the camera move they cause keeps the
                // current list and selection.
                if ((postion == 0 && isIssue) || nearbyPois.get(postion).getLatLonPoint() == null) {
                    return;
                }
                reloadOnCameraStop = false;
                setMyLocation(nearbyPois.get(postion).getLatLonPoint().getLongitude(), nearbyPois.get(postion).getLatLonPoint().getLatitude());
            }
        });

        selectLocationAdapter = new SelectLocationAdapter(this, searchPois, recyScan, true);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyScan.setLayoutManager(layoutManager1);
        recyScan.setAdapter(selectLocationAdapter);
        selectLocationAdapter.setOnListClickListener(new SelectLocationAdapter.onLitsClick() {
            @Override
            public void setonList(View view, int postion) {
                // The "no results" placeholder in the search list cannot be picked.
                if (searchPois.get(postion).getLatLonPoint() == null) {
                    return;
                }
                setMyLocation(searchPois.get(postion).getLatLonPoint().getLongitude(), searchPois.get(postion).getLatLonPoint().getLatitude());
                flagLocation = false;
                reloadOnCameraStop = false;
                recyScan.setVisibility(View.GONE);
                // The picked search result goes to the top of the nearby list, after the empty
                // entry in issue mode, and is selected. Because reloadOnCameraStop is
                // false, the camera move that follows does not trigger a reload that would replace
                // it.
                if (!isIssue && nearbyPois.size() == 1 && nearbyPois.get(0).getLatLonPoint() == null) {
                    nearbyPois.clear();
                } else if (isIssue && nearbyPois.isEmpty()) {
                    nearbyPois.add(new PoiItem(null, null, null, null));
                }
                // Example: in isIssue mode, with [blank, A, B], picking S gives [blank, S, A, B]
                // and selects index 1. Otherwise, a list holding only the placeholder is cleared
                // first, giving [S] with index 0 selected.
                int insertAt = isIssue ? 1 : 0;
                nearbyPois.add(insertAt, searchPois.get(postion));
                mAdapter.mPosition = insertAt;
                mAdapter.notifyDataSetChanged();
            }
        });


        // Each load-more of the nearby list asks for the next page around the map centre as it is
        // at that moment; results are appended because myIndex is no longer 0.
        new RecyclerViewUtil(recyView).setRecyclerViewLoadMoreListener(new RecyclerViewUtil.RecyclerViewLoadMoreListener() {
            @Override
            public void onLoadMore() {
                myIndex++;
                seek(myIndex);
            }
        });

        new RecyclerViewUtil(recyScan).setRecyclerViewLoadMoreListener(new RecyclerViewUtil.RecyclerViewLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Next page for the last keyword kept in searchKeyword; mySendIndex goes back to 0 on each
                // new enter.
                mySendIndex++;
                OnQuery(searchKeyword, mySendIndex);
            }

        });

    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        // The MapView and any remaining location client are released together with the activity.
        super.onDestroy();
        mapView.onDestroy();
        if (mlocationClien != null) {
            mlocationClien.onDestroy();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // The MapView receives the same lifecycle calls as the activity (create, resume, pause,
        // save, destroy) so that it can manage its rendering.
        mapView.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map state goes into the bundle that onCreate later hands back to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * From API 21 the layout draws under a transparent status bar with a black navigation bar, and
     * the first content child is made to fit system windows so it is padded below the bar. On API
     * 19 and 20 only a translucent status flag is set, and older versions are left unchanged.
     */
    private void setTranslucentStatus() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT); // 设置透明
            window.setNavigationBarColor(Color.BLACK);   //导航栏颜色，也可以设置透明
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                //注意不是设置 ContentView 的 FitsSystemWindows, 而是设置 ContentView 的第一个子 View . 使其不为系统 View 预留空间.
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4到5.0
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 开始位置定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is replaced on each call, but a client is built only when none exists. It
        // is set up for a single high-accuracy fix with address data, which onLocationChanged
        // reads for the city. A failure while building it is only printed, and no fix starts.
        mListener = listener;
        if (mlocationClien == null) {
            try {
                mlocationClien = new AMapLocationClient(this);
                mLocationOption = new AMapLocationClientOption();
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置高精度定位模式
                mLocationOption.setOnceLocation(true);//仅用来定位一次
                mLocationOption.setNeedAddress(true);//反地理编码
                mlocationClien.setLocationOption(mLocationOption);//设置定位参数,位置设置给高德
                mlocationClien.setLocationListener(this);//定位监听给高德
                mlocationClien.startLocation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止位置定位
     */
    @Override
    public void deactivate() {
        // Stops and destroys the client and drops both references, so a later activate builds a
        // fresh client.
        mListener = null;
        if (mlocationClien != null) {
            mlocationClien.stopLocation();
            mlocationClien.onDestroy();
        }
        mlocationClien = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A fix arriving after deactivate, or a null fix, is ignored.
        if (mListener == null || aMapLocation == null) {
            return;
        }
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
            // The camera listener is attached only on a successful fix, so camera stops before the
            // first fix never query. Arming reloadOnCameraStop lets the camera stop that follows
            // load the nearby list.
            aMap.setOnCameraChangeListener(this);
            // The fix's city name is stored in shared preferences under "myLocation".
            PreferenceUtils.getInstance().putString("myLocation", aMapLocation.getCity());
            latitude = aMapLocation.getLatitude();
            longitude = aMapLocation.getLongitude();
            reloadOnCameraStop = true;
        } else if (aMapLocation != null) {
            // A failed fix starts location again and logs the error; this repeats on each failure
            // while the client exists.
            if (mlocationClien != null) {
                mlocationClien.startLocation();
            }
            Log.e("定位失败", aMapLocation.getErrorInfo() + "==" + aMapLocation.getErrorCode());
        }
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {
        // Results count as usable on the SDK success code or on 0. Any other code only shows a
        // toast with the code, and both lists keep their current contents.
        if (resultCode == AMapException.CODE_AMAP_SUCCESS || resultCode == 0) {
            // Both searches report here through one listener. Results are routed by flagLocation
            // when they arrive, not by which query was sent. False fills nearbyPois (nearby); true
            // fills searchPois (keyword results).
            if (poiResult != null && poiResult.getQuery() != null && !flagLocation) {
                // Page 0 replaces the list. In isIssue mode the placeholder comes first and stays
                // selected; otherwise the first place is selected. An empty result leaves only the
                // placeholder, with mPosition -1 so that nothing is highlighted.
                if (myIndex == 0) {//第一次加载
                    nearbyPois.clear();
                    if (isIssue) {//发布动态选择定位需要默认空地址
                        nearbyPois.add(new PoiItem(null, null, null, null));
                        nearbyPois.addAll(poiResult.getPois());
                        mAdapter.mPosition = 0;
                    } else {
                        if (poiResult.getPois() == null || poiResult.getPois().size() == 0) {
                            nearbyPois.add(new PoiItem(null, null, null, null));
                            mAdapter.mPosition = -1;
                        } else {
                            nearbyPois.addAll(poiResult.getPois());
                            mAdapter.mPosition = 0;
                        }
                    }

                } else {
                    // Later pages are appended, and a null page adds nothing.
                    if (poiResult.getPois() != null) {
                        nearbyPois.addAll(poiResult.getPois());
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else if (poiResult != null && poiResult.getQuery() != null) {
                // Any keyword result, even an empty one, opens the search list.
                recyScan.setVisibility(View.VISIBLE);
                if (mySendIndex == 0) {//第一次加载
                    searchPois.clear();
                    // When the first page is empty but the SDK suggests cities, the same keyword
                    // is searched again within 35 km of the map centre. Without suggestions, a
                    // single placeholder shows that nothing was found.
                    if (poiResult.getPois() == null || poiResult.getPois().size() == 0) {//无结果时在地图中心附近重新查询
                        if (poiResult.getSearchSuggestionCitys() != null && poiResult.getSearchSuggestionCitys().size() > 0) {
                            onQuery2(poiResult.getQuery().getQueryString(), mySendIndex);
                        } else {
                            searchPois.add(new PoiItem(null, null, null, null));
                        }

                    } else {
                        searchPois.addAll(poiResult.getPois());
                    }
                } else {
                    if (poiResult.getPois() != null) {
                        searchPois.addAll(poiResult.getPois());
                    }
                }
                // No search entry is shown as selected; picking one moves it into the nearby list
                // instead.
                selectLocationAdapter.mPosition = -1;
                selectLocationAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtil.showToast(myContext, "异常代码---" + resultCode);
        }

    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // reloadOnCameraStop skips one camera stop after a list tap, because the tap sets it false before
        // moving the camera. Picking an entry therefore does not reload the nearby list. Any later
        // stop re-queries around the new centre from page 0.
        if (!reloadOnCameraStop) {
            reloadOnCameraStop = true;
        } else {
            // Clearing flagLocation before seek makes the result fill the nearby list from page 0.
            flagLocation = false;
            myIndex = 0;
            seek(0);
        }
    }

    /**
     * Same keyword and category query as OnQuery, but bounded to a 35 km circle around the current
     * map centre; it is used as the fallback for an empty first keyword page.
     */
    private void onQuery2(String keyword, int indexNumber) {
        LatLng latLng = getMapCenterPoint();
        double longitude = latLng.longitude;
        double latitude = latLng.latitude;
        PoiSearch.Query query = new PoiSearch.Query(keyword, "170000|180000|190000|130000|120000|070000|050000|050300", "");
        query.setPageSize(30);
        query.setPageNum(indexNumber);
        PoiSearch poiSearch = new PoiSearch(this, query);
        PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 35000);
        poiSearch.setBound(searchBound);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();

    }

    //获取当前屏幕的中心点经纬度
    public LatLng getMapCenterPoint() {
        //地图View 的边界
        int left = mapView.getLeft();
        int top = mapView.getTop();
        int right = mapView.getRight();
        int bottom = mapView.getBottom();
        //地图中心点的坐标
        int x = (int) (mapView.getX() + (right - left) / 2);
        int y = (int) (mapView.getY() + (bottom - top) / 2);
        //地图中心点坐标转经纬度
        LatLng centerPoint = aMap.getProjection().fromScreenLocation(new Point(x, y));

        return centerPoint;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down, the keyboard is hidden if the focused view is an EditText and the
        // touch falls outside it; the event then dispatches normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go straight to the window, and fall back to onTouchEvent when the window
        // does not consume them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Compares the touch point with the field's bounds in window coordinates; the inequalities
        // are strict, so a touch exactly on an edge counts as outside. For example, a field at
        // (40, 200) of size 600 by 100 keeps the keyboard for a touch at (300, 250) but hides it
        // for a touch at (300, 400). A null or non-EditText focus returns false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void setMyLocation(double longitude, double latitude) {
        // The arguments come longitude first, but LatLng takes latitude first; each move also
        // resets the zoom to 17.
        LatLng latLng = new LatLng(latitude, longitude);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
    }


    /**
     * 搜索
     *
     * @param indexNumber
     */
    public void seek(int indexNumber) {
        // The nearby query has an empty keyword, the same category filter as the keyword queries,
        // 30 results per page and a 350 m circle around the map centre. Its results go to
        // whichever list flagLocation selects when they arrive.
        LatLng latLng = getMapCenterPoint();
        double longitude = latLng.longitude;
        double latitude = latLng.latitude;
        PoiSearch.Query query = new PoiSearch.Query("", "170000|180000|190000|130000|120000|070000|050000|050300", "");
        query.setPageSize(30);
        query.setPageNum(indexNumber);
        PoiSearch poiSearch = new PoiSearch(this, query);
        PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 350);
        poiSearch.setBound(searchBound);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    private void OnQuery(String keyword, int indexNumber) {
        // The keyword query uses the same categories and page size as seek, with an empty city. No
        // bound is set here, although the map centre is still computed.
        LatLng latLng = getMapCenterPoint();
        double longitude = latLng.longitude;
        double latitude = latLng.latitude;
        PoiSearch.Query query = new PoiSearch.Query(keyword, "170000|180000|190000|130000|120000|070000|050000|050300", "");// 设置查询关键字和POI分类，第三个参数则是用来指定查询某个城市。
        query.setPageSize(30);// 设置每页最多返回多少条poiitem
        query.setPageNum(indexNumber);// 设置查询页码
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();

    }

    @Override
    public void onRestart() {
    	NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

	/**
	 * The start, restart and stop hooks only wrap the superclass calls with the monitoring agent's
	 * begin and end notifications.
	 */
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
