// Stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location); the device's
// position is a setting here, read for every fix: the system property "amap.location"
// ("latitude,longitude"), else the file location.txt beside this class. The fix goes to the
// listener on the main thread with error code 0, and, when the option asks for an address (the
// default), the address of the nearest place of the search stand-in's places.json within 1 km;
// it is repeated every 2 s until stopLocation unless the option asks for one fix only. An
// unreadable setting gives a fix with error code 6 and no position.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AMapLocationClient {
    private static final int ERROR_LOCATION_FAILED = 6;
    private static final long INTERVAL = 2000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            AMapLocationListener current = listener;
            if (current == null) {
                return;
            }
            if (!option.onceLocation) {
                main.postDelayed(this, INTERVAL);
            }
            current.onLocationChanged(fix(option.needAddress));
        }
    };

    public AMapLocationClient(Context context) throws Exception {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        main.removeCallbacks(locate);
        main.post(locate);
    }

    public void stopLocation() {
        main.removeCallbacks(locate);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private static AMapLocation fix(boolean needAddress) {
        AMapLocation location = new AMapLocation("lbs");
        String[] parts = setting().trim().split(",");
        try {
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            location.errorCode = ERROR_LOCATION_FAILED;
            location.errorInfo = "定位失败: 没有设定位置";
            return location;
        }
        location.setAccuracy(30f);
        location.setTime(System.currentTimeMillis());
        Places.Place place = needAddress ? Places.nearest(location.getLatitude(), location.getLongitude(), 1000) : null;
        if (place != null) {
            location.address = place.formatAddress();
            location.province = place.province;
            location.city = place.city;
            location.district = place.district;
            location.street = place.address;
            location.adCode = place.adCode;
            Matcher number = Pattern.compile("\\d+号$").matcher(place.address);
            location.streetNum = number.find() ? number.group() : "";
        }
        return location;
    }

    private static String setting() {
        String value = System.getProperty("amap.location");
        if (value != null) {
            return value;
        }
        try (InputStream in = AMapLocationClient.class.getResourceAsStream("location.txt")) {
            if (in == null) {
                return "";
            }
            // lines starting with # describe the file
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^#.*\\R?", "");
        } catch (IOException e) {
            return "";
        }
    }
}
