package com.selvono.xinao.dianfen;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.Utils;
import com.hjq.toast.ToastUtils;
import com.kingja.loadsir.core.LoadSir;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The Application. It is reachable through getInstance() from attachBaseContext on, before any
 * other class of the app is loaded, because several static initialisers read it.
 */
public class AppContext extends Application {

    private static AppContext instance;

    /**
     * Download url and update type (vf) of the newest app version, from the last answer that
     * carried them.
     */
    public static String UpgradeUrl;
    public static String UpgradeType;
    /**
     * Page and account of a deep link that started the app.
     */
    public static String schemeUrl;
    public static String schemeItCode;
    public static boolean logined = false;
    public static boolean isShowReceiptDialog = false;
    public static boolean isInitZHUge = false;
    /**
     * Preference key: true when the app was left by a crash and the next logout exits at once.
     */
    public static final String IS_CRASH_EXIT = "is_crash_exit";

    /**
     * Update remarks of the functions whose package changed at the last login, by fid.
     */
    private final Map<String, String> updateModuleRemarkMap = new HashMap<>();

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        ToastUtils.init(this);
        registerActivityLifecycleCallbacks(ActivityUtil.getInstance());
        LoadSir.beginBuilder()
                .addCallback(new NoNetCallback())
                .commit();
        // The SDKs start only once the user has agreed to the privacy policy.
        if (PreferenceUtils.getInstance().getBoolean(PubConstant.POLICY_IS_AGREE, false)) {
            initSdk();
        }
    }

    /**
     * "http://" plus the host the user picked (bare host:port), else the build's default host.
     * No trailing slash.
     */
    public String getAppHost() {
        String host = PreferenceUtils.getInstance().getString(PubConstant.HOST_KEY, "");
        if (TextUtils.isEmpty(host)) {
            host = getString(R.string.default_app_host);
        }
        return "http://" + host;
    }

    public Map<String, String> getUpdateModuleRemarkMap() {
        return updateModuleRemarkMap;
    }

    /**
     * Starts the push and analytics SDKs; called after the privacy consent.
     */
    public void initSdk() {
        JPushInterface.init(this);
        ZhugeSDK.getInstance().init(this);
        isInitZHUge = true;
    }
}
