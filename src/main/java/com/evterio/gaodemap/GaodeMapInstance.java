/*
 * Keeps one process-wide holder that opens the map screens and fetches a single address fix.
 * getLocationInfo either answers at once from the cached BLocation, or builds an
 * AMapLocationClient, gives it a one-shot high-accuracy option with this object as listener, and
 * starts it. onLocationChanged then fills the cache and reports through the LocationCallBack
 * stored by the latest call. getLoctionFromMap only stores its callback and opens the picker
 * screen, which reads that field from this singleton when it closes. Both callback fields and the
 * cache are shared, so a later call replaces the callback an earlier caller is still waiting on.
 */
package com.evterio.gaodemap;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evterio.gaodemap.activity.GaodeMapActivity;
import com.evterio.gaodemap.activity.GaodeMapPickerActivity;
import com.evterio.gaodemap.entity.BLocation;

public class GaodeMapInstance implements AMapLocationListener {
    private static GaodeMapInstance instance;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    public GetLoctionFromMapCallback getLoctionFromMapCallback;
    public LocationCallBack mLocationCallBack;
    /**
     * Cache handed to every LocationCallBack; it is the same object each time, so callers see
     * later field updates unless they copy it.
     */
    public BLocation mBLocation = new BLocation();

    private GaodeMapInstance() {
    }

    public static GaodeMapInstance getInstance() {
        if (instance == null) {
            synchronized (GaodeMapInstance.class) {
                if (instance == null) {
                    instance = new GaodeMapInstance();
                }
            }
        }
        return instance;
    }


    /**
     * Copies field by field into the existing cache object instead of replacing it, so references
     * already given to callers stay current. A non-empty addStrAll here makes later
     * getLocationInfo calls answer from the cache without locating.
     */
    public void setLocationInfo(BLocation bLocation) {
        mBLocation.lantitude = bLocation.lantitude;
        mBLocation.longitude = bLocation.longitude;
        mBLocation.addStrAll = bLocation.addStrAll;
        mBLocation.province = bLocation.province;
        mBLocation.city = bLocation.city;
        mBLocation.district = bLocation.district;
        mBLocation.street = bLocation.street;
        mBLocation.streetNumber = bLocation.streetNumber;
    }

    public void startLocation(Context ct, String titleTxt) {
        Intent it = new Intent(ct, GaodeMapActivity.class);
        it.putExtra("titleTxt", titleTxt);
        ct.startActivity(it);
    }

    /**
     * Nothing is returned; the answer comes through locationCallBack, either synchronously from
     * the cache or later from onLocationChanged.
     */
    public void getLocationInfo(Context ct, LocationCallBack locationCallBack) {
        this.mLocationCallBack = locationCallBack;
        if (isLocationCacheEmpty()) {
            if (locationClient == null) {
                try {
                    // Privacy consent is declared before the client is built; if construction
                    // throws, the caller gets false with the unchanged cache and no location
                    // starts.
                    AMapLocationClient.updatePrivacyShow(ct,true,true);
                    AMapLocationClient.updatePrivacyAgree(ct,true);
                    locationClient = new AMapLocationClient(ct);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(getClass().getName(), e.getMessage());
                    mLocationCallBack.result(false, mBLocation);
                    return;
                }
            }
            // A fresh option is built on each call, and building it also registers this object as
            // the client's listener.
            locationOption = getLocationClientOption();
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        } else {
            mLocationCallBack.result(true, mBLocation);
        }
    }

    /**
     * Only the full address decides: a fix with coordinates but an empty address still counts as
     * empty, so the next call locates again.
     */
    private boolean isLocationCacheEmpty() {
        if (TextUtils.isEmpty(mBLocation.addStrAll)) {
            return true;
        }
        return false;
    }

    private AMapLocationClientOption getLocationClientOption() {
        AMapLocationClientOption cOption = new AMapLocationClientOption();
        if (locationClient != null) {
            locationClient.setLocationListener(this);
        }
        cOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        // One-shot mode, so one success or failure callback is expected per startLocation.
        cOption.setOnceLocation(true); //设置为单次定位
        return cOption;
    }


    private void stopLocation(){
        // 停止定位
        locationClient.stopLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                mBLocation.lantitude = aMapLocation.getLatitude();
                mBLocation.longitude = aMapLocation.getLongitude();
                mBLocation.addStrAll = aMapLocation.getAddress();
                mBLocation.province = aMapLocation.getProvince();
                mBLocation.city = aMapLocation.getCity();
                mBLocation.district = aMapLocation.getDistrict();
                mBLocation.street = aMapLocation.getStreet();
                // streetNumber receives the street number from getStreetNum.
                mBLocation.streetNumber = aMapLocation.getStreetNum();
                // The callback runs before the client is stopped; the client object is kept and
                // reused by later getLocationInfo calls.
                mLocationCallBack.result(true, mBLocation);
                stopLocation();
            } else {
                // On an error code the cache keeps its previous values and the client is not
                // stopped here.
                Log.e("AMap", "errorCode= " + aMapLocation.getErrorCode() + " errorDetail " + aMapLocation.getLocationDetail());
                mLocationCallBack.result(false, mBLocation);
            }
        } else {
            mLocationCallBack.result(false, mBLocation);
        }
    }


    /**
     * 从地图选择位置
     */
    public void getLoctionFromMap(Context ct, GetLoctionFromMapCallback callback) {
        this.getLoctionFromMapCallback = callback;
        Intent it = new Intent(ct, GaodeMapPickerActivity.class);
        ct.startActivity(it);
    }

    public interface GetLoctionFromMapCallback {
        void result(String loc);

        void cancle();

    }

    public interface LocationCallBack {
        void result(boolean success, BLocation bLocation);
    }


}
