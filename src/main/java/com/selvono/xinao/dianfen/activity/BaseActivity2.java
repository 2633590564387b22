/*
 * Base activity that locks portrait orientation, keeps the soft keyboard hidden at start, and
 * registers each instance with AppManager on create and removes it on destroy. Whenever an
 * activity restarts, it posts the device id to the device-status endpoint unless a check is
 * already in flight. The static flag deviceStatusPending is shared by every subclass. The response
 * either triggers an upgrade broadcast or, by its type value, wipes local data, disables the
 * account or reports a login elsewhere, and each of these ends in a dialog whose confirm button
 * exits the app. While resumed, the activity also listens for loginOut and LoginInvalid
 * broadcasts.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.RequestConfig.BaseActivity_getDeviceStatus;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity2 extends AppCompatActivity {
    protected static final String TAG = "BaseActivity2";
    protected Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that the anonymous listeners, the lambdas and the background thread below can
        // reach this activity.
        this.mContext = this;
        // 禁止弹出软键盘,软键盘只通过控件触发
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏显示
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Skips the request while an earlier one, from this or any other subclass instance, has
        // not answered yet, so quick restarts don't stack calls.
        if (!deviceStatusPending) {
            getDeviceStatus();
        }
    }

    /**
     * Static, so there is one flag for all activities built on this class. Every response path
     * clears it, or no later restart would check the status again.
     */
    private static boolean deviceStatusPending = false;

    /**
     * 获取设备当前的状态,每次重新启动activity的时候调用
     */
    public void getDeviceStatus() {
        deviceStatusPending = true;
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.BaseActivity_getDeviceStatus.url.getValue());
        Map<String, String> params = new HashMap<String, String>();
        params.put(BaseActivity_getDeviceStatus.key.toString(), BaseActivity_getDeviceStatus.key.getValue());
        // The token sent is the device id. The key, plat and from values come from fixed config
        // entries.
        params.put(BaseActivity_getDeviceStatus.token.toString(), AndroidUtil.getDevId(mContext));
        Log.d("BaseActivity2", "设备id" + AndroidUtil.getDevId(mContext));
        params.put(BaseActivity_getDeviceStatus.plat.toString(), BaseActivity_getDeviceStatus.plat.getValue());
        params.put(BaseActivity_getDeviceStatus.from.toString(), BaseActivity_getDeviceStatus.from.getValue());
        url.setPostData(params);
        new RequestTask(mContext, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject res) {
                Log.d("BaseActivity2", "设备掉线" + (!(res instanceof JSONObject) ? res.toString() :
                        NBSJSONObjectInstrumentation.toString(res)));
                String type = "";
                try {
                    type = res.optString("type");
                    // UpgradeUrl and UpgradeType are app-wide static fields overwritten by each
                    // response. optString leaves them empty when the response lacks these keys.
                    AppContext.UpgradeUrl = res.optString("url");
                    AppContext.UpgradeType = res.optString("vf");
                } catch (Exception e) {
                    Log.e("BaseActivity2", e.toString());
                }
                // 有升级地址时,通知显示升级
                if (!TextUtils.isEmpty(AppContext.UpgradeUrl)) {
                    mContext.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
                    deviceStatusPending = false;
                    return;
                }
                // optString returns an empty string, never null, for a missing key, so the switch
                // gets a string and an empty or unknown type does nothing.
                switch (type) {
                    case "device":
                        banedDevice();
                        break;
                    case "account":
                    case "isdelete":
                    case "dodelete":
                        banedSoftware();
                        break;
                    case "OFFLINE":
                        loginOnOtherDevice(res);
                        break;
                }
                deviceStatusPending = false;
            }

            @Override
            public void responseException(String state) {
                // A failed request only clears the flag, so the next restart retries.
                deviceStatusPending = false;
            }
        }, false, "", "onRestart请求").execute(url);
    }

    // 是否已显示下线提示框
    private boolean alreadyShow = false;

    private void loginOnOtherDevice(JSONObject res) {
        // The response body is not read; the message shown is fixed.
        showLoginOtherDevices("您的账号在其他设备登录");
    }

    // 设备被禁,需要删除所有的本地化数据库
    private void banedDevice() {
        new Thread() {
            @Override
            public void run() {
                // The wipe runs off the main thread. clear_client is written after the preference
                // clear, so the flag survives it.
                DbOpenHelper.getInstance(mContext).removeDB();
                PreferenceUtils.getInstance().clear();
                FilePathUtils.deleteAllCacel();
                PreferenceUtils.getInstance().putBoolen("clear_client",true);
            }
        }.start();
        // The dialog appears at once, not after the wipe finishes. Confirming exits with true,
        // while every other exit path in this class passes false.
        CommonUtils.showDeviceStateDialog(mContext, mContext.getString(R.string.clearDevice_message), (dialog, which) -> AppManager.getAppManager().AppExit(mContext,true));


    }

    // 软件被禁,不需要删除数据
    private void banedSoftware() {
        CommonUtils.showDeviceStateDialog(this, getString(R.string.clearDevice_message), (dialog, which) -> {
            // Tells listeners to clear the saved password before exiting; local data is left in
            // place.
            mContext.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
            AppManager.getAppManager().AppExit(mContext,false);
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("loginOut".equals(action)) {
                String msg = intent.getStringExtra("msg");
                showLoginOtherDevices(msg);
            } else if ("LoginInvalid".equals(action)) {
                // LoginInvalid drops the stored login flag and exits straight away, with no
                // dialog.
                PreferenceUtils.getInstance().remove("is_login_key");
                AppManager.getAppManager().AppExit(mContext,false);

            }

        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("loginOut");
        intentFilter.addAction("LoginInvalid");
        // Registered here and unregistered in onPause, so these broadcasts only reach the activity
        // while it is in the foreground.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, and the catch keeps a pause
        // from crashing in that case.
        try {
            if (this.receiver != null)
                this.unregisterReceiver(this.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        // Each resource lookup resets the configuration to defaults, which sets the font scale to
        // 1, so text size ignores the system font setting.
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private void showLoginOtherDevices(String msg) {
        // Prevents duplicate dialogs when several loginOut broadcasts or OFFLINE responses arrive.
        // The flag resets only when the dialog is confirmed.
        if (alreadyShow)
            return;
        alreadyShow = true;
        CommonUtils.showDeviceStateDialog(this, msg, (dialog, id) -> {
            alreadyShow = false;
            sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
            dialog.dismiss();
            AppManager.getAppManager().AppExit(mContext,false);
        });
    }
}
