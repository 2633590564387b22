/*
 * Base activity for the app's screens. onCreate sends a restored activity back to WelcomeActivity
 * with the task cleared, fixes portrait orientation, hides the soft keyboard and registers the
 * activity with AppManager. While resumed, it listens for "loginOut" and "LoginInvalid"
 * broadcasts. On each restart it asks the server for this device's status, with the static
 * deviceStatusPending flag allowing only one request at a time. The reply leads to an upgrade
 * broadcast, a data wipe or an account or other-device dialog, and the dialogs end the app through
 * AppExit. It also sets the status bar and title bar colours and passes activity results to a file
 * selector.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ViewDataUtils;
import com.selvono.xinao.icrm.R;
import com.enn.builtincamera.util.LogUtil;
import com.gyf.immersionbar.ImmersionBar;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    protected static final String TAG = "BaseActivity";
    protected Activity mContext;
    /**
     * Static, so it is shared by all activities. It is true from the moment a status request
     * starts until its response or exception arrives.
     */
    private static boolean deviceStatusPending = false;
    private RelativeLayout rlNavBar;
    /**
     * Registered in onResume and unregistered in onPause, so only the resumed activity reacts to
     * these actions.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtil.i("BroadcastReceiver: "+action);
            if ("loginOut".equals(action)) {
                // The dialog shows the broadcast's "msg" extra.
                String msg = intent.getStringExtra("msg");
                showLoginOtherDevices(msg);
            } else if("LoginInvalid".equals(action)){
                //="登录失效，请重新登录"  这里的失效表示登录密码已过期 需要用户重新重新再登录
                PreferenceUtils.getInstance().remove("is_login_key");
                // The stored login flag is removed before exiting, so it no longer holds a value
                // on the next start.
                AppManager.getAppManager().AppExit(mContext, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("onCreate", "savedInstanceState:" + savedInstanceState);
        // A non-null state means the system recreated this activity. WelcomeActivity is started
        // with NEW_TASK|CLEAR_TASK, which clears the existing task, though this onCreate still
        // runs to the end.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        mContext = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Paired with finishActivity in onDestroy.
        AppManager.getAppManager().addActivity(this);
        LogUtil.i("执行concreate");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Skips the request while one is still in flight, for example when the user switches
        // quickly between screens.
        if (!deviceStatusPending){
            getDeviceStatus();
        }
    }

    /**
     * 获取当前设备状态
     */
    public void getDeviceStatus() {
        // Set before the request is sent, so restarts that happen meanwhile skip it.
        deviceStatusPending=true;
        com.evterio.network.entity.PubURL url = new com.evterio.network.entity.PubURL();
        url.setUrl(RequestConfig.BaseActivity_getDeviceStatus.url.getValue());

        Map<String, String> map = new HashMap<>();
        // Each RequestConfig entry supplies the parameter name through toString(). Key, plat and
        // from take their value from getValue(), and token carries the device id.
        map.put(RequestConfig.BaseActivity_getDeviceStatus.key.toString(), RequestConfig.BaseActivity_getDeviceStatus.key.getValue());
        map.put(RequestConfig.BaseActivity_getDeviceStatus.token.toString(), AndroidUtil.getDevId(mContext));
        Log.d(TAG,"设备id"+ AndroidUtil.getDevId(mContext));
        map.put(RequestConfig.BaseActivity_getDeviceStatus.plat.toString(), RequestConfig.BaseActivity_getDeviceStatus.plat.getValue());
        map.put(RequestConfig.BaseActivity_getDeviceStatus.from.toString(), RequestConfig.BaseActivity_getDeviceStatus.from.getValue());
        url.setPostData(map);
        RequestTask task = new RequestTask(mContext, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject object) {
                Log.d(TAG,"设备掉线"+NBSJSONObjectInstrumentation.toString(object));
                String type="";
                try {
                    // optString returns an empty string for a missing key, so a reply without
                    // "type" matches no case below. The catch only logs.
                    type = object.optString("type");
                    AppContext.UpgradeUrl = object.optString("url");
                    AppContext.UpgradeType = object.optString("vf");
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // A pending upgrade URL wins over any account or device status: the type switch is
                // skipped, and deviceStatusPending is reset before returning.
                if (!TextUtils.isEmpty(AppContext.UpgradeUrl)) {
                    mContext.sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
                    deviceStatusPending = false;
                    return;
                }
                /**
                 * dodelete：废弃
                 * account：停用
                 device：清除
                 isdelete：废弃
                 OFFLINE：登录其他设备
                 */
                switch (type) {
                    // The match is case-sensitive: "offline" or an empty type does nothing, and
                    // only the flag is reset.
                    case "device":
                        banedDevice();
                        break;
                    case "isdelete":
                    case "dodelete":
                    case "account":
                        banedSoftware();
                        break;
                    case "OFFLINE":
                        loginOnOtherDevice(object);//提示在其他设备登录
                        break;
                }
                // Reset only after the dialogs are requested, so a restart during handling cannot
                // start a second request.
                deviceStatusPending = false;

            }

            @Override
            public void responseException(String msg) {
                // On failure only the flag is reset, so the next onRestart tries again.
                deviceStatusPending = false;

            }
        }, false, "","onRestart请求");
        task.execute(url);
    }


    /**
     * 设备状态提示框
     *
     * @param msg
     * @param changer
     */
    private static void showDeviceStateDialog(String msg, DialogInterface.OnClickListener changer) {
        // The builder uses the application instance, not an activity. OK runs changer, and Cancel
        // has no listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getInstance());
        // 设置标题与文字提示
        builder.setTitle(AppContext.getInstance().getString(R.string.clear_title));
        builder.setMessage(msg);
        // 添加选择按钮并注册监听
        builder.setPositiveButton(android.R.string.ok, changer);
        builder.setNegativeButton(android.R.string.cancel, null);
        // 显示对话框
        AlertDialog dialog = builder.create();
        // Neither back nor an outside touch closes it; one of the two buttons must be pressed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("loginOut");
        filter.addAction("LoginInvalid");
        // Registered again on every resume; onPause unregisters it, so each registration is
        // matched.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws; the catch keeps onPause from
        // failing and only prints the trace.
        try {
            if (null != receiver) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the activity from AppManager's list on every destroy, whether it finishes itself
        // or is closed by AppExit.
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public Resources getResources() {
        // Every call overwrites the Resources configuration with a default one, whose font scale
        // is 1.0, so text size ignores the system setting on every resource lookup.
        Resources res = super.getResources();
        //字体不跟随系统调整
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * 违规操作
     */
    private void banedDevice() {
        // The wipe runs off the UI thread. clear_client is written after the preferences are
        // cleared, otherwise the clear would erase it.
        new Thread() {
            @Override
            public void run() {
                //清除数据库
                DbOpenHelper.getInstance(mContext).removeDB();
                //清除用户偏好数据
                PreferenceUtils.getInstance().clear();
                //删除与本地相关的任何数据
                FilePathUtils.deleteAllCacel();
                PreferenceUtils.getInstance().putBoolen("clear_client", true);
            }
        }.start();

        // The dialog is shown at once while the wipe may still be running. Only OK exits, with
        // AppExit(mContext, true).
        CommonUtils.showDeviceStateDialog(mContext, mContext.getString(R.string.clearDevice_message), (dialog, which) -> {
            AppManager.getAppManager().AppExit(mContext, true);
        });
    }

    /**
     * 软件停用
     *
     */
    private void banedSoftware() {
        // Uses the same message as banedDevice but wipes nothing. OK broadcasts CLEAR_LOGIN_PWD,
        // then exits with false.
        CommonUtils.showDeviceStateDialog(this, getString(R.string.clearDevice_message), (dialog, which) -> {

            mContext.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
            AppManager.getAppManager().AppExit(mContext,false);
        });
    }


    /**
     * Per-activity guard, so a "loginOut" broadcast and an OFFLINE reply do not stack two dialogs.
     * It is reset only when OK is pressed.
     */
    private boolean alreadyShow = false;
    /**
     * 其他设备登录 提示框
     * @param object
     */
    private void loginOnOtherDevice(JSONObject object) {
        // The message is fixed; nothing from the reply is used.
        showLoginOtherDevices("您的账号在其他设备登录");
    }

    private void showLoginOtherDevices(String msg) {
        if (alreadyShow){return;}
        alreadyShow=true;
        CommonUtils.showDeviceStateDialog(BaseActivity.this, msg, (dialogInterface, which) -> {
            BaseActivity.this.alreadyShow = false;
            mContext.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
            dialogInterface.dismiss();
            AppManager.getAppManager().AppExit(BaseActivity.this.mContext, false);
        });
    }

    public void setSystemBarColor(String color) {
        // A null or empty colour falls back to white for both bars.
        if (!TextUtils.isEmpty(color)) {//颜色
            try {
                LogUtil.i("调用setSystemBarColor: "+color);
                // Both bars take the URL-decoded colour.
                String decodedColor = URLDecoder.decode(color, "UTF-8");
                // The int from HextoColor feeds the title bar, while the status bar takes the
                // decoded string; for example "%23FF0000" decodes to "#FF0000".
                int colorInt = ViewDataUtils.getInstance().HextoColor(decodedColor);
                setSystemBarTintDrawable(decodedColor);
                setTitleBarCole(colorInt);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // The int overload passes its argument to ImmersionBar's statusBarColor, which takes a
            // colour resource id, so R.color.white is passed rather than a colour value.
            setSystemBarTintDrawable(R.color.white);
            setTitleBarCole(getResources().getColor(R.color.white));
        }
    }

    protected void setSystemBarTintDrawable(int colorId) {
        ImmersionBar.with(this).statusBarColor(colorId).statusBarDarkFont(true).init();

    }

    /**
     * 设置状态栏颜色
     * @param color
     */
    protected void setSystemBarTintDrawable(String color) {
        LogUtil.i("设置状态栏栏颜色 color: "+color);
        ImmersionBar.with(this).statusBarColor(color).statusBarDarkFont(true).init();

    }

    /**
     * Only an exact Color.WHITE gets black text and the gray back icon. Any other value, even a
     * near-white one such as 0xFFFEFEFE, gets white text and the white back icon.
     */
    public void setTitleBarCole(int color) {
        LogUtil.i("设置标题栏颜色 color: "+color);
        // The views are looked up on each call, and any a layout lacks are skipped, so the call is
        // harmless on screens without this nav bar.
        RelativeLayout rlNavBar = findViewById(R.id.rl_navbar);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_title_right = findViewById(R.id.tv_title_right);
        ImageView iv_back = findViewById(R.id.iv_back);
        if (color == Color.WHITE) {
            if (tv_title != null) {
                tv_title.setTextColor(getResources().getColor(R.color.black));
            }
            if (tv_title_right != null) {
                tv_title_right.setTextColor(getResources().getColor(R.color.black));
            }
            if (iv_back != null) {
                iv_back.setImageResource(R.drawable.ic_navbar_back_gray);
            }
        } else {
            if (tv_title != null) {
                tv_title.setTextColor(getResources().getColor(R.color.white));
            }
            if (tv_title_right != null) {
                tv_title_right.setTextColor(getResources().getColor(R.color.white));
            }
            if (iv_back != null) {
                iv_back.setImageResource(R.drawable.ic_navbar_back);
            }
        }
        if (rlNavBar != null) {
            rlNavBar.setBackgroundColor(color);
        }
    }

    private ando.file.selector.FileSelector fileSelector;

    /** The file selector a page's bridge call opened (CaptureFunc.fromFileLibrary); it gets the picker's result. */
    public void setFileSelector(ando.file.selector.FileSelector fileSelector) {
        this.fileSelector = fileSelector;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on whatever the requestCode; nothing is passed until
        // setFileSelector has been called.
        if (fileSelector != null) {
            fileSelector.obtainResult(requestCode, resultCode, data);
        }
    }
}
