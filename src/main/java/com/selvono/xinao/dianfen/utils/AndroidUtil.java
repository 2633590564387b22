/*
 * Collects device identifiers and build details for the app. getDevId and getPhoneSign each try
 * telephony identifiers first, then fall back to a random UUID that getUUID keeps in the private
 * "uuid" preferences file. getDevId also stores its first accepted result under "devicesID"
 * through PreferenceUtils, so later calls skip the lookups. getAesData encrypts the phone sign
 * with the key and offset held in the static fields.
 */
package com.selvono.xinao.dianfen.utils;

import android.Manifest.permission;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Android 系统工具类
 */
public class AndroidUtil {
    private static final String TAG = AndroidUtil.class.getSimpleName();
    private static String AES_SECRET_KEY = "<AES_SECRET_KEY>";         /// 16位
    private static String AES_OFFSET = "<AES_OFFSET_16B>";             /// 偏移量，16位
    /**
     * Holds the last value read or generated by getUUID, shared by every caller; each getUUID call
     * reassigns it from the preferences file before use.
     */
    private static String uuid;

    /**
     * 获取mac地址
     */
    public static String getMacAddress(Context context) {
        String macAddress;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        macAddress = wifiInfo.getMacAddress();
        Log.i(TAG, " MAC：" + macAddress);
        return macAddress;
    }

    /**
     * 打印系统信息
     */
    public static String printSystemInfo() {
        Date curDate = new Date(System.currentTimeMillis());
        // The header carries the current local time with a 24-hour clock; the method only builds
        // and returns the text and prints nothing itself.
        String str = "--------------------  系统信息  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(curDate) + "  --------------------";
        String BOARD = "\nBOARD        :" + Build.BOARD;
        String DEVICE = "\nDEVICE       :" + Build.DEVICE;
        String PRODUCT = "\nPRODUCT      :" + Build.PRODUCT;
        String MANUFACTURER = "\nMANUFACTURER :" + Build.MANUFACTURER;
        String CODENAME = "\nCODENAME     :" + Build.VERSION.CODENAME;
        String RELEASE = "\nRELEASE      :" + Build.VERSION.RELEASE;
        // Each label is padded to the same width, so the values line up one per line after the
        // header.
        String content = str + BOARD + DEVICE + PRODUCT + MANUFACTURER + CODENAME + RELEASE;

        return content;
    }

    /**
     * 收集设备信息
     */
    public static String collectDeviceInfo(Context context) {
        // A HashMap holds the entries, so the order of the key=value lines in the output is not
        // fixed.
        Map<String, String> infoMap = new HashMap<String, String>();
        try {
            PackageManager pm = context.getPackageManager(); // 获得包管理器

            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);// 得到该应用的信息
            if (pi != null) {
                // A missing versionName is stored as the literal text null, and versionCode is
                // turned into text by string concatenation.
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infoMap.put("versionName", versionName);
                infoMap.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Every declared field of Build is read by reflection; get ignores its argument for static
        // fields, and a field whose name matches an earlier key replaces that entry.
        Field[] fields = Build.class.getDeclaredFields();// 反射机制
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                infoMap.put(field.getName(), field.get("").toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        StringBuffer infoBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Each entry becomes one key=value line ended by CRLF.
            infoBuffer.append(key + "=" + value + "\r\n");
        }
        // A blank line and a starred user line follow the entries, holding whatever DataCache
        // returns for login_name_key.
        infoBuffer.append("\r\n").append("*********user=" + DataCache.getInstance().get("login_name_key")).append("*********\r\n");

        return infoBuffer.toString();
    }

    /**
     * 获取设备id
     */
    public static String getDevId(Context context) {
        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance();
        String localDevicesID = preferenceUtils.getString("devicesID", "");

        // A stored id that is empty or the text unknown counts as absent, so the whole lookup
        // chain runs again.
        if (!TextUtils.isEmpty(localDevicesID) && !localDevicesID.equals("unknown")) {
            return localDevicesID;
        }

        String deviceID = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony identifiers are tried only when READ_PHONE_STATE is granted, in the order
        // device id, SIM serial, line number; a SecurityException from any of them is swallowed
        // and the search moves on.
        if (ActivityCompat.checkSelfPermission(context, permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                deviceID = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(deviceID) && !deviceID.equals("unknown")) {
                    preferenceUtils.putString("devicesID", deviceID);
                    return deviceID;
                }

                deviceID = telephonyManager.getSimSerialNumber();
                if (!TextUtils.isEmpty(deviceID) && !deviceID.equals("unknown")) {
                    preferenceUtils.putString("devicesID", deviceID);
                    return deviceID;
                }

                deviceID = telephonyManager.getLine1Number();
                if (!TextUtils.isEmpty(deviceID) && !deviceID.equals("unknown")) {
                    preferenceUtils.putString("devicesID", deviceID);
                    return deviceID;
                }
            } catch (SecurityException ignored) {
            }
        }

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The ro.serialno property is read through reflection on the SystemProperties class,
            // defaulting to unknown so that a missing property falls through to the UUID.
            deviceID = (String) get.invoke(c, "ro.serialno", "unknown");
            if (!TextUtils.isEmpty(deviceID) && !deviceID.equals("unknown")) {
                preferenceUtils.putString("devicesID", deviceID);
                return deviceID;
            }
        } catch (Exception ignored) {
        }

        // As a last resort the persisted random UUID is stored and returned as the device id.
        deviceID = getUUID(context);
        preferenceUtils.putString("devicesID", deviceID);
        return deviceID;
    }

    /**
     * 获取手机标识签名
     */
    public static String getPhoneSign(Context context) {
        StringBuilder phoneSign = new StringBuilder();
        // The result is the letter a, then a source tag, then the value, e.g. device id 35 gives
        // aimei35, SIM serial 89 gives asn89, otherwise aid followed by the UUID; unlike getDevId
        // there is no permission check and no filtering of unknown.
        phoneSign.append("a");
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String str = tm.getDeviceId();
            if (!TextUtils.isEmpty(str)) {
                phoneSign.append("imei");
                phoneSign.append(str);
                return phoneSign.toString();
            }
            str = tm.getSimSerialNumber();
            if (!TextUtils.isEmpty(str)) {
                phoneSign.append("sn");
                phoneSign.append(str);
                return phoneSign.toString();
            }
            str = getUUID(context);
            if (!TextUtils.isEmpty(str)) {
                phoneSign.append("id");
                phoneSign.append(str);
                return phoneSign.toString();
            }
        } catch (Exception e) {
            // Any exception raised on the way, such as from a denied telephony call, falls back to
            // the UUID form.
            e.printStackTrace();
            phoneSign.append("id");
            phoneSign.append(getUUID(context));
        }
        return phoneSign.toString();
    }

    public static String getUUID(Context context) {
        // The UUID lives in its own private preferences file named uuid, separate from the store
        // used by PreferenceUtils.
        SharedPreferences sharedPrefs = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            uuid = sharedPrefs.getString("uuid", "");
        }

        if (TextUtils.isEmpty(uuid)) {
            // A new random UUID is made only when none is stored, and commit writes it
            // synchronously so that later calls read the same value back.
            uuid = java.util.UUID.randomUUID().toString();
            sharedPrefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }


    /*
     * 获取接口加密字段
     * **/
    public static String getAesData(Context context) {
        // The phone sign gets a fixed suffix before encryption; only the plaintext length is
        // logged, while the encrypted result is logged in full.
        String aesStr = getPhoneSign(context) + "_<SIGN_SALT>";
        LogUtil.d("dbg", "原始数据 ： " + aesStr.length());
        // A new EncryptManager is built on each call from the static key and offset.
        String encryptStr = new EncryptManager.Builder()
                .key(AES_SECRET_KEY).offset(AES_OFFSET).build().encrypt(aesStr);
        LogUtil.d("dbg", "加密后数据 ： " + encryptStr);

        return encryptStr;
    }

}
