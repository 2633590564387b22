/*
 * Main screen hosting the home fragment and running the session's startup network calls. On
 * creation it sets a transparent status bar, adds HomeFragment with arguments from the launching
 * intent, and registers the user's push alias. It then checks for an app update, posts a login
 * click record on a worker thread and requests open-screen data, which can chain into a guide-map
 * flag request and an image dialog. Each resume clears notifications and the badge and starts a
 * log-upload thread unless one is already flagged as running. Back and Home presses post a message
 * to the handler, which refreshes the badge count 1.5 seconds later. AppContext.logined is set
 * true in onCreate and false in onDestroy.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.garmefen.androidpn.NotificationService;

import com.blankj.utilcode.util.LogUtils;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.fragment.HomeFragment;
import com.selvono.xinao.dianfen.adapter.SaleClickRequest;
import com.selvono.xinao.dianfen.badgenumber.BadgeUtil;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.AppUpdateBean;
import com.selvono.xinao.dianfen.entity.ScreenDataBean;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.receiver.HomeListen;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.LogUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.evterio.access.activity.ImageDialog;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.manager.Upload;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    public NBSTraceUnit _nbs_trace;
    private Context mContext;
    private RelativeLayout guide_re;
    private String turnPath;
    private int stopNum;
    private ProgressDialog progressDialog;
    NotificationManager notificationManager;
    HomeListen mHomeListen;
    /**
     * Guards against starting a second UploadThread. It is volatile because onResume writes it on
     * the main thread and the upload thread clears it.
     */
    private volatile boolean uploading = false;
    /**
     * Any message sent here, whatever its content, triggers a fetch of the unread count. Back and
     * Home presses send these messages with a 1500 ms delay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getNoReadCounts_KHGZ(MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setStatusBarTransparent();
        setContentView(R.layout.main_activity);
        initView();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initHomeListen();
        //注册群组别名
        UserInfo mUserInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
        if (mUserInfo != null) {
            JPushInterface.setAlias(MainActivity.this,Integer.parseInt(mUserInfo.id),mUserInfo.loginName.toUpperCase());
        }
        // Every call here starts a network request. Their results arrive through callbacks, so
        // their dialogs may appear in any order.
        checkUpdate();
        AppContext.logined = true;
        // The login click record is built and sent on a separate thread. Any exception is printed
        // rather than allowed to stop the thread. The user code comes from the saved "save_name"
        // preference, or is empty if none is stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    addSaleClick("登录", PreferenceUtils.getInstance().getString("save_name", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Exceptions raised while the open-screen request is set up are swallowed, so creation
        // still finishes.
        try {
            getUpdateImage();
        }catch (Exception e){

        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Starts NotificationService at once and then schedules it to repeat. With ELAPSED_REALTIME
     * and an interval of 300000 ms, the service is restarted every 5 minutes from now and the
     * device is not woken. FLAG_UPDATE_CURRENT reuses the same pending intent, so a second call
     * replaces the schedule instead of adding another.
     */
    private void startService() {
        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);

        // Schedule notification checks
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent alarmPendingIntent = PendingIntent.getService(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime(),
                300000L, alarmPendingIntent);
    }

    private void stopService() {
        Intent intent = new Intent(this, NotificationService.class);

        // Stop the service
        stopService(intent);
    }

    /**
     * Posts the four update-check parameters from RequestConfig. Only a non-empty "url" in the
     * reply counts as an available update.
     */
    private void checkUpdate() {
        PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.SettingFragment_checkUodate.url.getValue());
        Map<String,String> param = new HashMap<String,String>();
        param.put(RequestConfig.SettingFragment_checkUodate.key.toString(),RequestConfig.SettingFragment_checkUodate.key.getValue());
        param.put(RequestConfig.SettingFragment_checkUodate.plat.toString(),RequestConfig.SettingFragment_checkUodate.plat.getValue());
        param.put(RequestConfig.SettingFragment_checkUodate.ver.toString(),RequestConfig.SettingFragment_checkUodate.ver.getValue());
        param.put(RequestConfig.SettingFragment_checkUodate.vtype.toString(),RequestConfig.SettingFragment_checkUodate.vtype.getValue());
        pubURL.setPostData(param);
        new RequestTask(MainActivity.this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                LogUtils.i(result instanceof JSONObject? NBSJSONObjectInstrumentation.toString( result):result.toString());
                String url = result.optString("url");
                if (!TextUtils.isEmpty(url)){
                    try {
                        // The URL is stored globally before the dialog is shown. The whole reply
                        // is then parsed as AppUpdateBean to get the version, remark and the vf
                        // value passed to the dialog. Any parsing or dialog error is printed and
                        // the update prompt is skipped.
                        AppContext.UpgradeUrl = url;
                        Gson gson = new Gson();
                        String json = result instanceof JSONObject? NBSJSONObjectInstrumentation.toString( result):result.toString();
                        AppUpdateBean appUpdateBean = (gson instanceof Gson? NBSGsonInstrumentation.fromJson(gson, json, AppUpdateBean.class):gson.fromJson(json, AppUpdateBean.class));
                        Util.showUpdateDialog(MainActivity.this, AppContext.UpgradeUrl, appUpdateBean.getVer(), appUpdateBean.getRemark(), appUpdateBean.getVf(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void responseException(String message) {

            }
        },false, "请稍后","update").execute(pubURL);
    }

    /**
     * "isNotification" defaults to false when the extra is missing, and turnPath is null without
     * the "truePath" extra. Both are passed on to HomeFragment under the keys "isNotification" and
     * "path".
     */
    private void initView() {
        mContext = this;
        HomeFragment homeFragment = new HomeFragment();
        boolean isNotification = getIntent().getBooleanExtra("isNotification", false);
        turnPath = getIntent().getStringExtra("truePath");
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNotification", isNotification);
        bundle.putString("path", turnPath);
        homeFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment,homeFragment).show(homeFragment).commit();
        findViewById(R.id.ic_user).setOnClickListener(this);
        findViewById(R.id.guide_user_icon).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        // Clears every notification of this app each time the screen comes to the foreground.
        if (notificationManager != null)
            notificationManager.cancelAll();
        if (mHomeListen != null){
            mHomeListen.start();
        }
        BadgeUtil.clear(this);
        // The flag is set here on the main thread before the thread starts. Two resumes in quick
        // succession therefore start only one upload. UploadThread clears the flag when it
        // finishes.
        if(!uploading) {
            uploading = true;
            new UploadThread().start();
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContext.logined = false;
    }

    /**
     * Builds a new dialog on every call and stores it in progressDialog. stopPro dismisses only
     * the most recent one.
     */
    public void startPro(){
        progressDialog = ProgressDialog.createDialog(this, null, true);
        progressDialog.setMessage("");
        if (progressDialog != null){
            progressDialog.show();
        }
    }

    public void stopPro(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on any view other than ic_user reach only the enter and exit instrumentation
        // calls.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int vid = view.getId();
        if (vid == R.id.ic_user) {
            AppManager.getAppManager().startActivity(this,new Intent(this,SettingActivity.class));
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // Pressing Back first stores the "is_frist_use" preference as true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PreferenceUtils.getInstance().putBoolen("is_frist_use", true);
        }
            // Back does not finish the activity. It schedules the badge refresh, sends the home
            // launcher to the front with CLEAR_TOP and returns true so the default Back handling
            // is skipped. The activity stays alive in the background.
            if( keyCode == KeyEvent.KEYCODE_BACK){
                Message message = Message.obtain();
                handler.sendMessageDelayed(message,1500);
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
                return true;
            }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Shows server update notes once per installed version. If "last_version" already equals the
     * current version, no request is made. The current version is saved only after non-empty notes
     * have been shown, so an empty reply leaves it unsaved and the request runs again on the next
     * call.
     */
    private void UpdateData() {

        String str = PreferenceUtils.getInstance().getString("last_version", "0");
        if (str.equals(Util.getSoftVersion())) {
            return;
        }

        PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.UodateData.url.getValue());

        Map<String, String> param = new HashMap<String, String>();
        param.put(RequestConfig.UodateData.type.toString(), RequestConfig.UodateData.type.getValue());
        param.put(RequestConfig.UodateData.versionNum.toString(), RequestConfig.UodateData.versionNum.getValue());
        pubURL.setPostData(param);

        new RequestTask(mContext, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                LogUtils.i(result instanceof JSONObject? NBSJSONObjectInstrumentation.toString( result):result.toString());
                String updateInfo = result.optString("updateInfo");
                if (!TextUtils.isEmpty(updateInfo)) {
                    UpdateDialog(updateInfo);
                    PreferenceUtils.getInstance().putString("last_version",Util.getSoftVersion());
                }
            }

            @Override
            public void responseException(String message) {
                // A request failure is shown to the user as a toast.
                ToastUtil.showToast(mContext, message);
            }
        }, false, "请稍后", "").execute(pubURL);
    }

    /**
     * A plain informational dialog whose OK button only dismisses it.
     */
    public void UpdateDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.update_title));
        builder.setMessage(msg);
        builder.setIcon(R.color.bg_color);
        builder.setPositiveButton(mContext.getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        builder.create().show();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        // Stops the Home-key listener while the activity is not visible. onResume starts it again.
        if (mHomeListen != null){
            mHomeListen.stop();
        }
    }

    private void initHomeListen() {
        // HomeListen
        mHomeListen = new HomeListen(this);
        mHomeListen.setOnHomeBtnPressListener(new HomeListen.OnHomeBtnPressLitener() {

            @Override
            public void onHomeBtnLongPress() {
                LogUtil.d("TabActivity.class", "按下Home按键！");
            }

            @Override
            public void onHomeBtnPress() {
                Message message = Message.obtain();
                handler.sendMessageDelayed(message,1500);
                LogUtil.d("TabActivity.class", "按下Home按键！");
            }
        });
    }

    /**
     * Fetches the unread count with a GET request. The paging and status values are fixed in the
     * query string, and the user code comes from the "save_name" preference.
     */
    private void getNoReadCounts_KHGZ(final Context context) {
        PubURL pubUrl = new PubURL();
        String itcode = PreferenceUtils.getInstance().getString("save_name", "");
        pubUrl.setRequestType("GET");
        pubUrl.setUrl(RequestConfig.GetNoReadCounts_KHGZ.url.getValue()+"?pageNum=1&pageSize=10&statusId=10014&itcode="+itcode);
        new RequestTask(context,new RequestTask.RequestListener(){

            @Override
            public void responseResult(JSONObject result) {
                if (result != null){
                    // A missing "result" field defaults to "0", which leaves the badge unchanged.
                    // For example, "5" sets a badge of 5. The value must be a decimal integer
                    // string for parseInt to accept it.
                    String num = result.optString("result", "0");
                    int number = Integer.parseInt(num);
                    if (number > 0){
                        BadgeUtil.setBadge(context, number, "销售管理平台",false);
                    }
                }
            }

            @Override
            public void responseException(String message) {
                Log.e("failue" , message.toString());
            }
        },false, "请稍候", "bubble").execute(pubUrl);
    }

    /**
     * On Lollipop and later the layout extends under the status bar and the bar is drawn
     * transparent. On KitKat only the translucent-status flag is available. Older versions keep
     * the default bar.
     */
    private void setStatusBarTransparent(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Uploads and deletes past log files from the default log directory.
     */
    class UploadThread extends Thread {
        @Override
        public void run() {
            uploading = true;
            Context context = MainActivity.this;
            String logDir = FilePathUtils.getDefaultLogPath();
            File logDirFile = new File(logDir);
            // Each file is handled one at a time on this thread, so the uploads run one after
            // another.
            File[] files = logDirFile.listFiles();
            // Today's date as a six-digit year, month and day string. Any file whose name contains
            // it is left in place, so only logs from other days are uploaded.
            SimpleDateFormat format = new SimpleDateFormat("yyMMdd");

            Date date = new Date();
            String dateString = format.format(date);

            // listFiles() returns null when the log directory does not exist
            if (files != null) {
                for (File file : files) {
                    String fileName = file.getName();
                    if (!fileName.contains(dateString)) {

                        String filePath = logDir + "/" + fileName;
                        // Files whose names start with "2014" are first renamed to the package
                        // name, the original name and the device id, joined with hyphens and
                        // ending in .txt. The new path is then uploaded. Other files are uploaded
                        // under their current path.
                        if (fileName.startsWith("2014")) {
                            filePath = logDir + "/" + context.getPackageName() + "-" + fileName + "-" + AndroidUtil.getDevId(context) + ".txt";
                            File newFile = new File(filePath);
                            file.renameTo(newFile);
                        }

                        // A local file is deleted only when the upload returns a non-null result.
                        // Files that fail to upload stay and are tried again on a later resume.
                        if (Upload.uploadFile(filePath, "https://c.vendor.example/cloud/client/mobileFileManager") != null) {
                            new File(filePath).delete();
                        }
                    }
                }
            }
            // This thread has no Runnable target, so Thread.run does nothing here.
            super.run();
            // Clearing the flag lets the next onResume start a new upload pass.
            uploading = false;
        }
    }

    /**
     * Sends one click record as a JSON body with a UTF-8 JSON content type. The platform field is
     * "harmony" on HarmonyOS and "Android" otherwise, and the project is always "ICRM".
     */
    private void addSaleClick(final String clickModule,final String userCode) {
        PubURL pubURL = new PubURL();
        Gson gson=new Gson();
        SaleClickRequest saleClickRequest=new SaleClickRequest();
        saleClickRequest.setClickModule(clickModule);
        saleClickRequest.setPlat(CommonUtils.isHarmonyOs()?"harmony":"Android");
        saleClickRequest.setProject("ICRM");
        saleClickRequest.setUserCode(userCode);
        pubURL.setBodyStr(gson instanceof Gson?NBSGsonInstrumentation.toJson(gson,saleClickRequest):gson.toJson(saleClickRequest));
        pubURL.setUrl("http://sale-apm.ipaas.customer.example:80/clickData/addSaleClick");
        Map<String, String> heder = new HashMap<String, String>();
        heder.put("Content-Type", "application/json;charset=UTF-8");
        pubURL.setHerderData(heder);
        new RequestTask(MainActivity.this,new RequestTask.RequestListener(){
            @Override
            public void responseResult(JSONObject result) {
                Gson gson=new Gson();
                    if(result!=null){
                        String json = result instanceof JSONObject? NBSJSONObjectInstrumentation.toString( result):result.toString();
                        int length = json.length();
                    }

            }

            @Override
            public void responseException(String message) {
                Log.d("llllll",message);
            }
        },false, "","bubble").execute(pubURL);
    }

    /**
     * Called only after the open-screen data reports status true. It asks whether the guide image
     * should be shown for this version. The version is sent with an "S" prefix, so version "3" is
     * sent as "S3". The user id is sent in an "openId" header.
     */
    private void getGuideMapFlagOffline(final String imagePath,String versionNum) {
            UserInfo mUserInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
            String openId = mUserInfo.id;
            Gson gson=new Gson();
            PubURL pubUrl = new PubURL();
            pubUrl.setRequestType("POST");
            Map<String , String> header = new HashMap<String,String>();
            header.put("openId",openId);
            header.put("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            pubUrl.setHerderData(header);
            Map<String,String> param = new HashMap<String,String>();
            param.put("applicationType","S");
            param.put("versionNum","S"+versionNum);
            pubUrl.setPostData(param);
            pubUrl.setUrl("https://cmwx.customer.example/crmgas/portal/user/getGuideMapFlagOffline");
            new RequestTask(this, new RequestTask.RequestListener() {
                @Override
                public void responseResult(JSONObject result) {
                    try {
                        // A reply without a "body" object throws and is printed. A missing or
                        // non-boolean "data" field counts as false, and then no dialog is shown.
                        JSONObject body = result.getJSONObject("body");
                        boolean data = body.optBoolean("data");
                        if (data){
                            showSplashImageDialog(imagePath);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void responseException(String message) {
                    Log.e("failue",message.toString());
                }
            },false, "请稍候","bubble").execute(pubUrl);
    }

    private void showSplashImageDialog(String imagePath){
       ImageDialog dialog = new ImageDialog(this,imagePath);
       dialog.show();
    }

    /**
     * First step of the splash-image chain. A true status passes the image path and version on to
     * getGuideMapFlagOffline. Parse errors are printed and end the chain.
     */
    private void getUpdateImage(){
        PubURL pubUrl = new PubURL();
        pubUrl.setUrl(RequestConfig.OPENSCREEN.url.getValue());
        pubUrl.setRequestType(RequestConfig.OPENSCREEN.requestType.getValue());
        new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                try {
                    Gson gson=new Gson();
                    String json = result instanceof JSONObject? NBSJSONObjectInstrumentation.toString( result):result.toString();
                    ScreenDataBean screenDataBean = (gson instanceof Gson? NBSGsonInstrumentation.fromJson(gson, json, ScreenDataBean.class):gson.fromJson(json, ScreenDataBean.class));
                    boolean status = screenDataBean.getStatus();
                    if (status) {
                        getGuideMapFlagOffline(screenDataBean.getDetail().getImages(),screenDataBean.getDetail().getVersion());
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String message) {
                // A failure here shows a toast, unlike the other requests in this class.
                Toast.makeText(MainActivity.this,message,Toast.LENGTH_SHORT).show();

            }
        },true,null,"bubble").execute(pubUrl);
    }


    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
}
