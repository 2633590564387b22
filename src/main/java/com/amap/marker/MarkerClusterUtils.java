/*
 * Draws map markers for the on-screen subset of a fixed list, switching from individual markers to
 * grid clusters when more than clusterNum points are in view. resetMarks clears the map and posts
 * markTask to mHandler. markTask turns the screen corners into coordinates, sorts the visible
 * entries into four per-category lists, then either adds them one by one or passes each list
 * through setMarkerClusterView. The four in-view lists, zoomLv and the map are shared state that
 * each run rewrites. mHandler also shows and dismisses a progress dialog when mTimerTask or
 * resetMarks asks it to, and moveCameraToShowAllMarkers fits the camera to every entry.
 */
package com.amap.marker;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.evterio.network.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MarkerClusterUtils {

    private Activity activity;
    private AMap aMap;
    private ArrayList<MarkerOptionsExtern> markerOptionsList;
    /**
     * Cell size handed to every MarkerCluster built in setMarkerClusterView.
     */
    private int gridSize = 150;
    /**
     * Strict threshold on the in-view count: with 51 visible entries markTask clusters them, with
     * 50 it adds each one individually.
     */
    private int clusterNum = 50;
    private ArrayList<MarkerOptionsExtern> clueListInView = new ArrayList<>();
    private ArrayList<MarkerOptionsExtern> ycustomerListInView = new ArrayList<>();
    private ArrayList<MarkerOptionsExtern> ncustomerListInView = new ArrayList<>();
    private ArrayList<MarkerOptionsExtern> businessListInView = new ArrayList<>();
    /**
     * Zoom passed to resetMarks and read by markTask when that task later runs.
     */
    private float zoomLv = 0;
    /**
     * Display size in pixels, taken in the constructor; markTask converts (0,0), (width,0) and
     * (width,height) into coordinates to bound the visible area.
     */
    private int width, height;
    private Handler handler;

    public MarkerClusterUtils(Activity activity, AMap aMap, ArrayList<MarkerOptionsExtern> markerOptionsList) {
        this.activity = activity;
        this.aMap = aMap;
        this.markerOptionsList = markerOptionsList;
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels;
        height = metric.heightPixels;
    }


    /**
     * Background thread that each resetMarks call recreates, quitting the previous one first if it
     * is still alive.
     */
    HandlerThread handlerThread;

    /**
     * Empties the four in-view lists without touching markers already on the map.
     */
    public void clearListData() {
        if (clueListInView != null)
            clueListInView.clear();
        if (ncustomerListInView != null)
            ncustomerListInView.clear();
        if (ycustomerListInView != null)
            ycustomerListInView.clear();
        if (businessListInView != null)
            businessListInView.clear();
    }


    /**
     * 启动，刷新视图Mark
     *
     * @param refresh 是否需要刷新
     */
    public void resetMarks(float _zoomLv,boolean refresh) {
        Log.e("MYTAG","refresh:"+refresh);
        // Quits the earlier thread so repeated calls do not leave old loopers running.
        if(handlerThread!=null&&handlerThread.isAlive())handlerThread.quit();
        HandlerThread thread=handlerThread=new HandlerThread("time");
        thread.start();
        Looper looper=thread.getLooper();
        handler= new Handler(looper);
        // With refresh false, only the progress dialog is dismissed; the map and its markers stay
        // as they are.
        if (!refresh) {
            Message msg = new Message();
            msg.what = STOP_PROGRESSDIALOG;
            mHandler.sendMessage(msg);
            return;
        }

        // Drops a markTask still queued from an earlier call so at most one pass is pending, then
        // clears the map before the new pass adds markers.
        if(markTask!=null)
            mHandler.removeCallbacks(markTask);
        aMap.clear();
        mHandler.post(markTask);
        // markTask reads zoomLv when mHandler runs it; when resetMarks is called on the thread
        // that owns mHandler's looper, this assignment finishes before that run.
        zoomLv = _zoomLv;
    }


    /**
     * 计算每个视图内的点
     */
    Runnable markTask = new Runnable() {
        @Override
        public void run() {
            // Runs on mHandler's thread and rebuilds the in-view lists from scratch, so entries
            // from a previous viewport do not carry over.
            Log.e("MYTAG", "数据计算开始");
            Projection projection = aMap.getProjection();
            clearInViewList();
            Point topLeft = new Point();
            topLeft.set(0, 0);
            Point topRight = new Point();
            topRight.set(width, 0);
            Point bottomLeft = new Point();
            bottomLeft.set(0, height);
            Point bottomRight = new Point();
            bottomRight.set(width, height);
            LatLng topLeftLatLng = aMap.getProjection().fromScreenLocation(topLeft);
            LatLng topRightLatLng = aMap.getProjection().fromScreenLocation(topRight);
            LatLng bottomRightLatLng = aMap.getProjection().fromScreenLocation(bottomRight);

            for (MarkerOptionsExtern option : markerOptionsList) {
                // An entry is kept when its longitude lies between the top-left and top-right
                // corners and its latitude lies between the bottom-right and top-left corners,
                // bounds included; with corner longitudes 116.0 and 116.5 and latitudes 39.8 and
                // 40.0, a point at (39.9, 116.2) is kept and one at longitude 116.6 is skipped.
                if (option.getOption().getPosition().longitude < topLeftLatLng.longitude
                        || option.getOption().getPosition().longitude > topRightLatLng.longitude
                        || option.getOption().getPosition().latitude < bottomRightLatLng.latitude
                        || option.getOption().getPosition().latitude > topLeftLatLng.latitude
                        ) {

                } else {
                    setMarkerListInView(option);
                }
            }

            int viewCount = businessListInView.size() + ycustomerListInView.size() + ncustomerListInView.size() + clueListInView.size();
            Log.e("MYTAG", "viewCount:" + viewCount);
            Log.e("MYTAG", "数据计算结束");
            // The count covers all four categories together, so the choice between clustering and
            // individual markers applies to every category at once.
            if (viewCount > clusterNum) {
                Log.e("MYTAG", "添加聚合点开始");
                setMarkerClusterData(projection, zoomLv);
                Log.e("MYTAG", "添加聚合点结束");
            } else {
                Log.e("MYTAG", "添加散点开始");
                addMarksToMap(businessListInView);
                addMarksToMap(ycustomerListInView);
                addMarksToMap(ncustomerListInView);
                addMarksToMap(clueListInView);
                Log.e("MYTAG", "添加散点结束");
            }
        }

    };

    Timer mTimer = null;
    Handler mHandler = new MyHandler();
    protected static final int STOP_PROGRESSDIALOG = 0;
    protected static final int START_PROGRESSDIALOG = 1;
    ProgressDialog mProgressDialog;

    /**
     * Handles dialog messages on the thread whose looper mHandler was created on, which is also
     * where markTask and the delayed camera check run.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STOP_PROGRESSDIALOG:
                    // Dismisses only a dialog that is showing, so a stop message that arrives with
                    // no dialog open does nothing.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        Log.e("MyTAG", "结束进度条");
                    }
                    break;
                case START_PROGRESSDIALOG:
                    Log.e("MyTAG", "kaishi进度条");
                    // Each start message builds and shows a new dialog, replacing the stored
                    // reference.
                    mProgressDialog = ProgressDialog.createDialog(activity, null, false);
                    mProgressDialog.setMessage("计算点位数据");
                    mProgressDialog.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancels the timer and the task and nulls both; the null checks make a second call do
     * nothing.
     */
    public void StopShowLoadTimer() {
        Log.e("MYTAG", "TIME 控制：移除");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    //通知主线程显示加载进度框
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the timer's thread, so it only sends a message and leaves creating the
            // dialog to mHandler.
            Message message = new Message();
            message.what = START_PROGRESSDIALOG;
            mHandler.sendMessage(message);
        }
    };

    /**
     * Clears the map again, then clusters each category separately in the order clue, ycustomer,
     * ncustomer, business, so a cluster never mixes categories and each cluster carries its list's
     * type.
     */
    private void setMarkerClusterData(Projection projection, float zoomLv) {
        aMap.clear();
        Log.e("MYTAG", "第一组集合汇聚开始");
        Log.e("MYTAG", "大小为：" + clueListInView.size());
        setMarkerClusterView(clueListInView, projection, zoomLv, MarkerOptionsExtern.CLUE_TYPE);
        Log.e("MYTAG", "第一组集合汇聚结束");

        Log.e("MYTAG", "第2组集合汇聚开始");
        Log.e("MYTAG", "大小为：" + ycustomerListInView.size());
        setMarkerClusterView(ycustomerListInView, projection, zoomLv, MarkerOptionsExtern.YCUSTOMER_TYPE);
        Log.e("MYTAG", "第2组集合汇聚结束");


        Log.e("MYTAG", "第3组集合汇聚开始");
        Log.e("MYTAG", "大小为：" + ncustomerListInView.size());
        setMarkerClusterView(ncustomerListInView, projection, zoomLv, MarkerOptionsExtern.NCUSTOMER_TYPE);
        Log.e("MYTAG", "第3组集合汇聚结束");

        Log.e("MYTAG", "第4组集合汇聚开始");
        Log.e("MYTAG", "大小为：" + businessListInView.size());
        setMarkerClusterView(businessListInView, projection, zoomLv, MarkerOptionsExtern.BUSINESS_TYPE);
        Log.e("MYTAG", "第4组集合汇聚结束");
    }


    /**
     * Greedy single pass: each entry joins the first existing cluster, in creation order, whose
     * bounds contain its position, and otherwise starts a new cluster anchored on itself, so the
     * work grows with entries times clusters. If A starts cluster 1 and B falls inside its bounds,
     * B joins it; C, outside, starts cluster 2; a later D inside both goes to cluster 1.
     */
    private void setMarkerClusterView(ArrayList<MarkerOptionsExtern> list, Projection projection, float zoomLv, int type) {
        ArrayList<MarkerCluster> Clusterlist = new ArrayList<>();
        boolean isContain;
        for (MarkerOptionsExtern markerOptions : list) {
            // The first entry always starts a cluster; an empty list produces no clusters and adds
            // nothing.
            if (Clusterlist.size() == 0) {
                MarkerCluster mc = new MarkerCluster(activity, markerOptions.getOption(), projection, gridSize, type);
                mc.setJson(markerOptions.getJson());
                Clusterlist.add(mc);
                continue;
            }
            isContain = false;
            for (MarkerCluster mc : Clusterlist) {
                if (mc.getBounds().contains(markerOptions.getOption().getPosition())) {
                    // Passes the joining entry's JSON to the cluster along with its marker
                    // options.
                    mc.setJson(markerOptions.getJson());
                    mc.addMarker(markerOptions.getOption());
                    isContain = true;
                    break;
                }
            }

            if (!isContain) {
                MarkerCluster mc = new MarkerCluster(activity, markerOptions.getOption(), projection, gridSize, type);
                mc.setJson(markerOptions.getJson());
                Clusterlist.add(mc);
            }

        }


        //数据量很大的情况，再显示聚合点，其他直接展示散点
        if (businessListInView.size() + ycustomerListInView.size() + ncustomerListInView.size() + clueListInView.size() > clusterNum) {
            for (MarkerCluster mc : Clusterlist) {
                mc.setpositionAndIcon();
                // Stores the cluster's JSON as the marker's object so it can be read back from the
                // marker.
                aMap.addMarker(mc.getOptions()).setObject(mc.getJson());
            }
        } else {
            List<MarkerOptions> ml;
            for (MarkerCluster mc : Clusterlist) {
                ml = mc.splitMarker();

                for (MarkerOptions markerOptions : ml) {
                    aMap.addMarker(markerOptions).setObject(mc.getJson());
                    Log.e("markerOptions getTitle:",markerOptions.getTitle());
                    Log.e("markerOptions latitude:",markerOptions.getPosition().latitude+"");
                    Log.e("markerOptions longitude:",markerOptions.getPosition().longitude+"");
               }
            }
        }
    }


    public void addMarksToMap(ArrayList<MarkerOptionsExtern> list){
        // A null or empty list adds nothing; otherwise each entry becomes one marker carrying its
        // JSON as the marker object.
        if(list!=null&&list.size()!=0){
            for(MarkerOptionsExtern options:list){
                aMap.addMarker(options.option).setObject(options.getJson());
            }
        }
    }


    /**
     * 判断点类型存入不同集合
     */
    private void setMarkerListInView(MarkerOptionsExtern markerOptions) {
        // A type code outside the four constants matches no case, so that entry goes into no list
        // and is never drawn.
        switch (markerOptions.type) {
            case MarkerOptionsExtern.CLUE_TYPE:
                clueListInView.add(markerOptions);
                break;
            case MarkerOptionsExtern.YCUSTOMER_TYPE:
                ycustomerListInView.add(markerOptions);
                break;
            case MarkerOptionsExtern.NCUSTOMER_TYPE:
                ncustomerListInView.add(markerOptions);
                break;
            case MarkerOptionsExtern.BUSINESS_TYPE:
                businessListInView.add(markerOptions);
                break;
        }
    }

    /**
     * 清空所有集合
     */
    private void clearInViewList() {
        clueListInView.clear();
        ycustomerListInView.clear();
        ncustomerListInView.clear();
        businessListInView.clear();
    }


    /**
     * 移动地图使所有点可见
     */
    public void  moveCameraToShowAllMarkers() {

        // 存放所有点的经纬度
        LatLngBounds.Builder boundsBuild = LatLngBounds.builder();


        // The bounds cover every entry in the full list, not only those currently in view.
        for (MarkerOptionsExtern markerOptions:markerOptionsList) {
            boundsBuild.include(markerOptions.getOption().getPosition());
        }


        LatLngBounds bounds;
        // If build throws or returns null, the method returns and the camera does not move.
        try {
            bounds = boundsBuild.build();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (bounds == null) {
            return;
        }
        // 调整地图缩放级别和中心点使所有覆盖物均可见
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,5));

        // Waits 200 ms on mHandler before reading the visible region, giving the camera move time
        // to take effect.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 设置成功以后马上获取当前显示范围、地图中心点和缩放级别

                LatLngBounds curBounds = aMap.getProjection().getVisibleRegion().latLngBounds;
                if (checkMultipleMarkersBound(curBounds)) {
                    LatLng centerPoint = aMap.getCameraPosition().target;
                    float zoomLevel = aMap.getCameraPosition().zoom;
                }
            }
        }, 200);


    }


    /**
     * 检查范围
     */
    private boolean checkMultipleMarkersBound(LatLngBounds curBounds) {

        // Returns true as soon as any entry lies outside curBounds, and false when all entries are
        // inside or the list is empty.
        for (MarkerOptionsExtern marker : markerOptionsList) {
            if (!curBounds.contains(marker.getOption().getPosition())) {
                return true;
            }
        }

        return false;
    }


}
