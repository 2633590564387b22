/*
 * Hosts the app's four bottom tabs, swapping their fragments in one container by hiding and
 * showing them, and picks the starting tab from a saved role value and the launch intent. At
 * creation it reads cached module lists, downloads each module archive whose unpacked folder is
 * missing or is flagged in preferences, unzips it, and shows the modules' remarks in a dialog. Two
 * receivers and a main-thread Handler tie outside events to the UI: they restart downloads, jump
 * to a tab, force logout, re-run the update check, refresh the message count, and show or hide the
 * title and tab bars. It also runs the camera or gallery, clip and decode flow for the avatar, and
 * sends analytics and click-report requests.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.BaseActivity;
import com.selvono.xinao.dianfen.activity.SettingActivity;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.adapter.SaleClickRequest;
import com.selvono.xinao.dianfen.badgenumber.BadgeUtil;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.AccountDao;
import com.selvono.xinao.dianfen.entity.AppUpdateBean;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.entity.ScreenDataBean;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.receiver.HomeListen;
import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.LogUtil;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.RoleUtils;
import com.selvono.xinao.dianfen.utils.RouterUtil;
import com.selvono.xinao.dianfen.utils.StatusBarUtils;
import com.selvono.xinao.dianfen.utils.TypeConversionUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.dianfen.utils.ZipUtil;
import com.selvono.xinao.dianfen.widget.CircleImageView;
import com.selvono.xinao.dianfen.widget.ClipImageActivity;
import com.selvono.xinao.dianfen.widget.UpLoadCircleImageView;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.activity.ImageDialog;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.DownloadFileManager;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.widget.ProgressDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.view.listener.OnCreateBodyViewListener;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tab layouts, the avatar and the settings icon all route their clicks to onClick. setScreen
 * is the callback that shows the tab bar again after a web page leaves full screen.
 */
public class TabActivity extends BaseActivity implements View.OnClickListener, ProjectFragment.OnFragmentListener {

    private ImageView firstImage, secondImage, thirdImage, myImage;
    private TextView firstText, secondText, thirdText, myText;
    private TextView tvNum;
    private TextView titleTv;
    CircleImageView ic_user;
    private LinearLayout firstLayout, secondLayout, thirdLayout, fourLayout;
    private MessageFragment messageFragment;
    private ProjectFragment projectFragment;
    private HomeFragment homeFragment;
    private MyFragment myFragment;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white. clearChioce uses it as the
     * background of every unselected tab.
     */
    private int white = -1;
    private FragmentManager fragmentManager;

    private UpLoadCircleImageView circle_hand_img;
    private FrameLayout hand_img_framelayout;

    private RelativeLayout top_title_relative;
    private LinearLayout buttom_linear_layout;


    /**
     * Page path taken from the "truePath" extra of the launch intent or of a "turnaction"
     * broadcast. Tab 1 opens it in WebViewActivity, and tab 2 passes it to HomeFragment, but only
     * when the notification flag is set.
     */
    private String turnPath;

    /**
     * Set by getIntentDate from the launch intent. onCreate reads it to decide whether the first
     * tab is opened as a notification jump.
     */
    private boolean isNotification;
    /**
     * Holds only the request started by setLogin. Other requests use local task variables.
     */
    private RequestTask mRequestTask = null;
    HomeListen mHomeListen;

    /**
     * Handler code that fetches the unread count and sets the launcher badge. It shares one switch
     * with the WEBVIEW_* codes 1 to 4, so the values must stay distinct.
     */
    private static final int UPDATE_JIAOBIAO = 5;

    NotificationManager notificationManager;
    private AccountDao mAccountDao = null;

    /**
     * Filled once by initData from the "function_key" cache entry. Its archives are downloaded
     * with each function's fid as the cache key.
     */
    private List<com.selvono.xinao.dianfen.entity.Module> mModuleList = new ArrayList<>();
    /**
     * Shared remark buffer. initData appends first and showModuleRemark appends after it, so the
     * remarks dialog holds both groups. Nothing in this class clears it.
     */
    private StringBuilder remarkSB = new StringBuilder();


    /**
     * Result of the camera capture. onActivityResult forwards tempFile to the clipping screen.
     */
    public static final int REQUEST_CAPTURE = 100;

    /**
     * Result of the gallery pick. The picked uri goes to the clipping screen.
     */
    public static final int REQUEST_PICK = 101;

    /**
     * Result of ClipImageActivity. Its uri is resolved to a file path and decoded into the avatar
     * view.
     */
    public static final int REQUEST_CROP_PHOTO = 102;

    public static final int REQUEST_READ_EXTERNAL_STORAGE = 103;

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 104;

    public static final int REQUEST_RECORD_AUDIO = 105;

    public static final int REQUEST_READ_SMS = 106;

    public static final int REQUEST_SEND_SMS = 107;

    public static final int REQUEST_READ_CONTACTS = 108;

    public static final int REQUEST_ACCESS_COARSE_LOCATION = 109;

    /**
     * Target file for the camera photo. onSaveInstanceState stores it under "tempFile" and
     * createCameraTempFile restores it, so a capture that returns after the activity is recreated
     * still finds the same path.
     */
    private File tempFile;

    private static final String TAG = "TabActivity";


    /**
     * Created fresh by each startPro call. stopPro dismisses it, and so does the download
     * bookkeeping once every counted download has ended.
     */
    private ProgressDialog progressDialog;


    /**
     * Set by checkUpdate to the server version when the update is forced (vf == 1), otherwise
     * null. An "updateFailure" broadcast runs the check again only while this is non-empty.
     */
    private String forceUpdateVer;

    /**
     * Handler codes from setScreen, onClick and SetScreenRecevicer. Full screen hides both the
     * title bar and the tab bar, not-full hides the title and shows the tab bar, and the other two
     * toggle only the title bar.
     */
    private static final int WEBVIEW_FULL_SCREEN = 1;
    private static final int WEBVIEW_NOTFULL_SCREEN = 2;
    private static final int WEBVIEW_VISIBLE_TOP = 3;
    private static final int WEBVIEW_GONE_TOP = 4;

    /**
     * Kept in a field so the dialog's own buttons can dismiss it from inside their listeners.
     */
    private DialogFragment dialogFragment;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent would keep returning the first launch intent without this, so getIntentDate
        // has to run after it. Only turnPath and isNotification are refreshed here; the current
        // tab is not changed.
        setIntent(intent);
        getIntentDate();
    }

    @Override
    public void setScreen() {
        Message message = new Message();
        message.what = WEBVIEW_NOTFULL_SCREEN;
        handler.sendMessage(message);
        // Hides the keyboard only when the window's mode equals STATE_VISIBLE.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Created during field initialisation on the main thread, so it runs on the main looper and
     * may touch views directly. onDestroy clears its queue and nulls it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WEBVIEW_FULL_SCREEN:
                    top_title_relative.setVisibility(View.GONE);
                    buttom_linear_layout.setVisibility(View.GONE);
                    break;
                case WEBVIEW_NOTFULL_SCREEN:
                    top_title_relative.setVisibility(View.GONE);
                    buttom_linear_layout.setVisibility(View.VISIBLE);
                    break;
                case WEBVIEW_VISIBLE_TOP:
                    top_title_relative.setVisibility(View.VISIBLE);
                    break;
                case WEBVIEW_GONE_TOP:
                    top_title_relative.setVisibility(View.GONE);
                    break;
                case UPDATE_JIAOBIAO:
                    // refresh the launcher badge count
                    getNoReadCounts_KHGZ(TabActivity.this);
                    break;
            }
        }
    };
    private String url = "http://10.36.134.66:8090/selvono_xsimple/login";
    /**
     * Posts the saved user name and the saved page password to a fixed login address. A success
     * shows a toast only while the activity is alive, and errors are ignored.
     */
    private void setLogin() {
        PubURL mPubURL = new PubURL();
        mPubURL.setUrl(url);
        
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("username",PreferenceUtils.getInstance().getString("save_name", ""));
        // The password field name comes from the enum constant's toString, so renaming that
        // constant changes the posted key.
        postData.put(RequestConfig.LoginActivity_getCookie.password.toString(), PreferenceUtils.getInstance().getString("save_html_pwd", ""));
        mPubURL.setPostData(postData);
        
        mRequestTask = new RequestTask(TabActivity.this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject jObject) {
                // The response can arrive after the activity has started finishing, and a toast on
                // a dead context would fail.
                if (TabActivity.this.isFinishing() || mContext == null) {
                    return;
                }
                Toast.makeText(mContext, "登录成功", android.widget.Toast.LENGTH_SHORT).show();
            }

            @Override
            public void responseException(String error) {

            }
        }, true, "", "");
        mRequestTask.execute(mPubURL);
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so that the whole creation is measured. It is
        // closed by activityCreateEndIns at the end of this method.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the layout is drawn under the transparent status bar.
        setStatusBarTransparent();
        setContentView(R.layout.show_main_lay);

         notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AppManager.getAppManager().addActivity(this);

        fragmentManager = getSupportFragmentManager();
        // Binds every view and registers the screen receiver. setChioceItem below depends on these
        // views, so this must come first.
        initView();


        // Read before the role branch because isNotification decides how the first tab opens.
        getIntentDate();

        top_title_relative.setVisibility(View.GONE);

        // The role is stored as an int, default 0, and converted by trans2Role. ALL_MODEL shows
        // every tab. NO_MAIN_MODEL hides the second tab and opens the first. Any other role hides
        // the first two tabs and opens the third.
        RoleUtils.Role role = RoleUtils.Role.trans2Role(PreferenceUtils.getInstance().getInt(ConstantConfig.ROLE_NAVIGATION, 0));
        
        if (RoleUtils.Role.ALL_MODEL == role) {
            secondLayout.setVisibility(View.VISIBLE);
            firstLayout.setVisibility(View.VISIBLE);
            // setChioceItem's case 0 never reads the flag, so true and false open the message tab
            // the same way.
            if (isNotification) setChioceItem(0, true);
            else setChioceItem(1);
        } else if (RoleUtils.Role.NO_MAIN_MODEL == role) {
            secondLayout.setVisibility(View.GONE);
            setChioceItem(0);
        }else {

            secondLayout.setVisibility(View.GONE);
            firstLayout.setVisibility(View.GONE);
            setChioceItem(2);
        }
        // Uses savedInstanceState to recover a pending camera file after recreation.
        createCameraTempFile(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        // Registered before the downloads start so a refresh broadcast sent during them reaches
        // the receiver.
        initReceiver();
        startDownOtaFuncZip();

        // Appends remarks for single modules and starts their downloads. It has to run before
        // showModuleRemark so those remarks are in the dialog.
        initData();

        initHomeListen();

        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
        // The push alias is the upper-cased login name. The numeric user id is parsed with
        // parseInt and passed as the call's sequence number, so a non-numeric id throws here.
        if (userInfo != null) {
            JPushInterface.setAlias(this, Integer.parseInt(userInfo.id), userInfo.loginName.toUpperCase());
        }

        showModuleRemark();

        // The login click report runs on its own thread, and any exception is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    addSaleClick("登录",PreferenceUtils.getInstance().getString("save_name", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Any failure in the splash image chain is swallowed so it cannot stop the rest of
        // startup.
        try{
            getUpdateImage();
        }catch (Exception e){}
        // identify and the super properties are set before this event is tracked, so the event
        // carries the user and page properties.
        initZhuge();
        ZhuGeUtil.track(this,"登录icrm");
        NBSAppInstrumentation.activityCreateEndIns();
    }


    /**
     * Collects the remarks of modules that are missing or pending an update and shows them in a dialog.
     */
    private void showModuleRemark() {
        // Reads the "public_function_key" cache entry. A null or empty list leaves remarkSB as
        // initData left it.
        List<com.selvono.xinao.dianfen.entity.Module> publicModuleList = (List<com.selvono.xinao.dianfen.entity.Module>) DataCache.getInstance().get("public_function_key");

        final String remarkList;

        if (publicModuleList != null && publicModuleList.size() > 0) {
            for (com.selvono.xinao.dianfen.entity.Module module : publicModuleList) {
                List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
                for (ModuleFunc moduleFunc : moduleFuncs) {
                    String zip = moduleFunc.getZip();
                    if (!TextUtils.isEmpty(zip)) {
                        // The folder name lies between the last '_' and the last '.', e.g.
                        // "pkg/crm_report.zip" gives "report". The name must contain '.' after its
                        // last '_', or substring throws.
                        String moduleFile = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
                        File file = new File(FilePathUtils.getDefaultUnzipFile(), moduleFile);

                        // A missing folder means the module was never installed. An existing
                        // folder is still treated as outdated while the preferences hold its zip
                        // path as a key; downloadPublicZip removes that key after a successful
                        // unzip.
                        if (!file.exists()) {

                            if (!TextUtils.isEmpty(moduleFunc.getRemark())) {
                                remarkSB.append(moduleFunc.getRemark()).append("\n");
                            }

                        } else {
                            if (PreferenceUtils.getInstance().isContains(zip)) {

                                if (!TextUtils.isEmpty(moduleFunc.getRemark())) {
                                    remarkSB.append(moduleFunc.getRemark()).append("\n");
                                }
                            }
                        }

                    }
                }
            }
        }
        // Includes what initData appended earlier, so remarks appear even when the public list is
        // empty.
        remarkList = remarkSB.toString();
        if (!TextUtils.isEmpty(remarkList)) {
            dialogFragment = new CircleDialog.Builder()
                    .setBodyView(R.layout.dialog_update, new OnCreateBodyViewListener() {
                        @Override
                        public void onCreateBodyView(View view) {
                            TextView desc = (TextView) view.findViewById(ando.file.R.id.content);
                            desc.setText(remarkList);
                            view.findViewById(R.id.ll_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    dialogFragment.dismiss();
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                            view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    dialogFragment.dismiss();
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                        }
                    })
                    .setRadius(100)
                    .create();
            // The dialog is built either way but shown only while the activity is alive.
            if (!TabActivity.this.isFinishing() && this.mContext != null) dialogFragment.show(getSupportFragmentManager(), TAG);
        }
    }

    private void checkHasHome() {
        // Looks for a "home_page" folder in the unpack directory and, if it exists, switches to
        // tab 1.
        File file = new File(FilePathUtils.getDefaultUnzipFile(), "home_page");
        if (file.exists()) {
            setChioceItem(1);
        }
    }

    private void initData() {
        // Created here, so it is null until onCreate reaches this call.
        mAccountDao = new AccountDao(this);

        List<com.selvono.xinao.dianfen.entity.Module> singleModules = (List<com.selvono.xinao.dianfen.entity.Module>) DataCache.getInstance().get("function_key");
        if (singleModules != null) {
            mModuleList.addAll(singleModules);
        }

        // Same missing-or-flagged rule as showModuleRemark, but each archive is downloaded with
        // the function's fid as its cache key. startDownOtaFuncZip uses the module's id instead.
        for (com.selvono.xinao.dianfen.entity.Module module : mModuleList) {
            List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
            for (ModuleFunc moduleFunc : moduleFuncs) {
                String zip = moduleFunc.getZip();
                if (!TextUtils.isEmpty(zip)) {
                    String moduleFile = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
                    File file = new File(FilePathUtils.getDefaultUnzipFile(), moduleFile);

                    if (!file.exists()) {
                        if (!TextUtils.isEmpty(moduleFunc.getRemark())) {
                            remarkSB.append(moduleFunc.getRemark()).append("\n");
                        }
                        downloadPublicZip(moduleFunc.getFid(), zip);
                    } else {
                        if (PreferenceUtils.getInstance().isContains(moduleFunc.getZip())) {

                            if (!TextUtils.isEmpty(moduleFunc.getRemark())) {
                                remarkSB.append(moduleFunc.getRemark()).append("\n");
                            }

                            downloadPublicZip(moduleFunc.getFid(), zip);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // The "fromwelcome" extra stays on the intent, so every resume of such a launch runs the
        // update check again until onNewIntent replaces the intent.
        if (getIntent().getBooleanExtra("fromwelcome", false)) {
            checkUpdate();
        }
        if (notificationManager != null) {
            // Clears all of the app's shown notifications each time the activity comes to the
            // front.
            notificationManager.cancelAll();
        }
        if (mHomeListen != null) {
            // Paired with stop in onPause, so home-key presses are tracked only while this screen
            // is in front.
            mHomeListen.start();
        }
        getMsgNum();
        // The badge is cleared here. The Handler sets it again after the user leaves through Home
        // or Back.
        BadgeUtil.clear(this);
        setTitleBarCole(getResources().getColor(R.color.white));
        NBSAppInstrumentation.activityResumeEndIns();
    }


    /**
     * Handles the actions that initReceiver registers, with intents carrying their own extras.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP.equals(action)) {
                // The counters are reset before the downloads restart so the done == started check
                // counts only this round.
                downloadsStarted = 0;
                downloadsDone = 0;
                if (!isFinishing()) {
                    startDownOtaFuncZip();
                }
            } else if ("turnaction".equals(action)) {
                boolean isNoti = intent.getBooleanExtra("isNotification", false);
                turnPath = intent.getStringExtra("truePath");
                // Jumps to the message tab with the broadcast's path. Case 0 of setChioceItem
                // ignores both the path and the flag.
                setChioceItem(0, isNoti);
            } else if ("loginOut".equals(action)) {
                String msg = intent.getStringExtra("msg");
                // The logout dialog's button broadcasts the clear-password action first and then
                // exits the app through AppManager.
                CommonUtils.showDeviceStateDialog(TabActivity.this, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
                        AppManager.getAppManager().AppExit(TabActivity.this, false);
                    }
                });
            }else if("updateFailure".equals(action)){

                // Only a forced version is checked again after a failed update; an optional one is
                // not re-offered.
                if(!TextUtils.isEmpty(forceUpdateVer)){
                    checkUpdate();
                }
            }else if("updateMsgNum".equals(action)){
                getMsgNum();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (mHomeListen != null) {
            mHomeListen.stop();
        }
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing queued messages stops a delayed badge refresh from running on a destroyed
            // activity. Nulling the field drops its reference to this activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        try {
            // Both receivers are unregistered in one try, and an exception is only printed.
            unregisterReceiver(setscreenrecevicer);
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppManager.getAppManager().finishActivity(this);
        try {
            UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
            // With no cached user the id is "" and is passed through stringToInt before the alias
            // is deleted.
            String userId = userInfo == null ? "" : userInfo.id;
            JPushInterface.deleteAlias(this, TypeConversionUtil.stringToInt(userId));
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void startPro() {
        // A new dialog replaces any earlier one in the field. The message is set before the
        // finishing check.
        progressDialog = ProgressDialog.createDialog(this, null, true);
        progressDialog.setMessage("");
        if (progressDialog != null && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void stopPro() {
        // Dismisses only a dialog that is showing, on a live activity, so it is harmless when
        // there is nothing to close.
        if (progressDialog != null && !isFinishing() && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Set to the function count of the last module found with a missing archive.
     */
    private int fristLoadSize;

    /**
     * Downloads the public module packages that are missing or marked for update.
     */
    private void startDownOtaFuncZip() {
        // Uses the module's id as the cache key for every function in that module, so they all
        // share one key.
        List<com.selvono.xinao.dianfen.entity.Module> publicModuleList = (List<com.selvono.xinao.dianfen.entity.Module>) DataCache.getInstance().get("public_function_key");

        if (publicModuleList != null && publicModuleList.size() > 0) {
            for (com.selvono.xinao.dianfen.entity.Module module : publicModuleList) {
                List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
                for (ModuleFunc moduleFunc : moduleFuncs) {
                    String zip = moduleFunc.getZip();

                    if (!TextUtils.isEmpty(zip)) {
                        String moduleFile = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
                        File file = new File(FilePathUtils.getDefaultUnzipFile(), moduleFile);
                        if (!file.exists()) {
                            downloadPublicZip(module.getmId(), zip);
                            fristLoadSize = moduleFuncs.size();

                        } else {
                            if (PreferenceUtils.getInstance().isContains(zip)) {
                                downloadPublicZip(module.getmId(), zip);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Counts downloadBegin calls across every download in this activity, from both initData and
     * startDownOtaFuncZip. Only the refresh broadcast resets it.
     */
    private int downloadsStarted;

    /**
     * Counts finished and failed downloads. All work is taken as done when this equals
     * downloadsStarted; for example three begins, two finishes and one error give 3 == 3.
     */
    private int downloadsDone;

    private void downloadPublicZip(final String mid, final String zip) {
        String url = AppContext.getInstance().getAppHost() + zip;
        LogUtil.d("ceshigongzuoye", "1----------------" + url);
        // Skipped on a finishing or destroyed activity, so nothing is counted for that archive.
        if (!isFinishing() && !isDestroyed()) {
            DownloadFileManager.downloadFile(this, url, new DownloadFileManager.DownloadListenner() {
                @Override
                public void downloadBegin(String url, int num) {
                    downloadsStarted++;
                    // Only the first download since the last reset marks its key true in the
                    // cache, so the keys of later downloads are never set here.
                    if (downloadsStarted == 1) {
                        DataCache.getInstance().put(mid, true);
                    }
                }

                @Override
                public void downloadProgress(String url, int prociess) {
                }

                @Override
                public void downloadFinish(String url, final File file) {
                    if (isFinishing() || isDestroyed()) return;

                    try {
                        // Unzips into the shared unpack directory. Only a successful unzip deletes
                        // the archive and removes its zip key from preferences, so a failed unzip
                        // leaves the package flagged for the next run.
                        if (ZipUtil.unzip(file.getAbsolutePath(), FilePathUtils.getDefaultUnzipFile() + "/")) {
                            if (file.exists()) {
                                file.delete();
                            }
                            PreferenceUtils.getInstance().remove(zip);
                            
                        }
                        // The home page package changes what ProjectFragment shows, so that
                        // fragment reloads as soon as the package is unpacked.
                        if(zip.contains("home_page") && projectFragment != null) {
                            stopPro();
                            projectFragment.reLoad();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Counted even when the unzip throws. The cache key removed is the one for
                    // whichever download happens to finish last.
                    downloadsDone++;
                    if (downloadsDone == downloadsStarted) {
                        stopPro();
                        DataCache.getInstance().remove(mid);
                    }
                }

                @Override
                public void downloadError(String msg) {
                    // A failure also counts as done. If it is the last to end, its key is marked
                    // false instead of removed.
                    downloadsDone++;
                    if (downloadsDone == downloadsStarted) {
                        stopPro();
                        DataCache.getInstance().put(mid, false);
                    }
                }

                @Override
                public void downloadErrorMsg(Object obj) {
                }
            });
        }
    }



    private void initView() {

        // The CircleImageView opens settings and the frame around the avatar opens the photo
        // picker, both handled by onClick.
        ic_user = (CircleImageView) findViewById(R.id.img_user);
        ic_user.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.tv_title);
        circle_hand_img = (UpLoadCircleImageView) findViewById(R.id.circle_hand_img);
        firstImage = (ImageView) findViewById(R.id.first_image);
        secondImage = (ImageView) findViewById(R.id.second_image);
        thirdImage = (ImageView) findViewById(R.id.third_image);
        myImage = (ImageView) findViewById(R.id.my_image);
        firstText = (TextView) findViewById(R.id.first_text);
        secondText = (TextView) findViewById(R.id.second_text);
        thirdText = (TextView) findViewById(R.id.third_text);
        myText = (TextView) findViewById(R.id.my_text);
        firstLayout = (LinearLayout) findViewById(R.id.first_layout);
        secondLayout = (LinearLayout) findViewById(R.id.second_layout);
        thirdLayout = (LinearLayout) findViewById(R.id.third_layout);
        fourLayout = (LinearLayout) findViewById(R.id.four_layout);
        tvNum = findViewById(R.id.tv_num);
        hand_img_framelayout = (FrameLayout) findViewById(R.id.hand_img_framelayout);
        hand_img_framelayout.setOnClickListener(this);

        top_title_relative = (RelativeLayout) findViewById(R.id.rl_navbar);
        buttom_linear_layout = (LinearLayout) findViewById(R.id.buttom_linear_layout);
        firstLayout.setOnClickListener(this);
        secondLayout.setOnClickListener(this);
        thirdLayout.setOnClickListener(this);
        fourLayout.setOnClickListener(this);

        setscreenrecevicer = new SetScreenRecevicer();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.SET_SCREEN_BROADCAST");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. onDestroy unregisters
        // it.
        ContextCompat.registerReceiver(this, setscreenrecevicer, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Restores the camera temp file or creates a new one.
     */
    private void createCameraTempFile(Bundle savedInstanceState) {
        // The key matches the one written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempFile")) {
            tempFile = (File) savedInstanceState.getSerializable("tempFile");
        } else {
            // A new name from the millisecond clock under an "image" folder in external storage.
            // checkDirPath creates that folder first.
            tempFile = new File(checkDirPath(Environment.getExternalStorageDirectory().getPath() + "/image/"), System.currentTimeMillis() + ".jpg");
        }
    }

    /**
     * Creates the directory if it does not exist.
     *
     * @param dirPath
     * @return
     */
    private static String checkDirPath(String dirPath) {
        // For an empty path it returns "" and creates nothing. Otherwise it returns the path it
        // was given, whether or not mkdirs succeeds.
        if (TextUtils.isEmpty(dirPath)) {
            return "";
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Sent for every click. For the avatar and settings views what stays 0, which matches no
        // Handler case, so nothing changes.
        Message msg = new Message();
        switch (v.getId()) {
            case R.id.img_user:

                AppManager.getAppManager().startActivity(this, new Intent(this, SettingActivity.class));
                break;
            case R.id.hand_img_framelayout:
                uploadHeadImage();
                break;
            case R.id.first_layout:
                ic_user.setVisibility(View.VISIBLE);
                msg.what = WEBVIEW_GONE_TOP;
                setChioceItem(0);
                // The transaction is committed later, so isVisible still shows the state from
                // before the switch. The reload therefore happens only when the tab was already
                // showing and is tapped again.
                if(messageFragment!=null&&messageFragment.isVisible()) {
                    messageFragment.reLoad();
                    getMsgNum();
                }
                submitClick("消息");
                // Each tab sends a click report through submitClick and an analytics event naming
                // the tab.
                ZhuGeUtil.trackEvent(mContext,"iCRM_首页","底部tab名称","工作台");
                break;
            case R.id.second_layout:
                ic_user.setVisibility(View.VISIBLE);
                msg.what = WEBVIEW_GONE_TOP;
                setChioceItem(1);
                if(projectFragment !=null && projectFragment.isVisible()) {
                    projectFragment.reLoad();
                }
                submitClick("首页");
                ZhuGeUtil.trackEvent(mContext,"iCRM_首页","底部tab名称","主页");
                break;
            case R.id.third_layout:
                ic_user.setVisibility(View.VISIBLE);
                msg.what = WEBVIEW_GONE_TOP;
                setChioceItem(2);
                submitClick("工作");
                ZhuGeUtil.trackEvent(mContext,"iCRM_首页","底部tab名称","应用中心");

                break;

            case R.id.four_layout:
                ic_user.setVisibility(View.VISIBLE);
                msg.what = WEBVIEW_GONE_TOP;
                setChioceItem(3);
                submitClick("我的");
                ZhuGeUtil.trackEvent(mContext,"iCRM_首页","底部tab名称","我的");

                break;
            default:
                break;

        }
        handler.sendMessage(msg);
        NBSActionInstrumentation.onClickEventExit();
    }

    private void getMsgNum() {
        PubURL mPubURL = new PubURL();
        mPubURL.setUrl(RequestConfig.getMsgNum.url.getValue());
        RequestTask task = new RequestTask(this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject jObject) {

                try {
                    // A missing "data" key throws, and the handler then hides the count. A value
                    // above 99 shows as "99+", e.g. 120 gives "99+", 5 gives "5" and 0 hides the
                    // view.
                    int data = jObject.getInt("data");
                    tvNum.setVisibility(data > 0? View.VISIBLE : View.GONE);
                    String num = data > 99? "99+" : "" + data;
                    tvNum.setText(num);
                } catch (JSONException e) {
                    e.printStackTrace();
                    tvNum.setVisibility(View.GONE);
                }
            }

            @Override
            public void responseException(String error) {
                // A failed request hides the count instead of leaving an old number on screen.
                tvNum.setVisibility(View.GONE);
            }
        }, false, null, "");
        task.execute(mPubURL);
    }

    private void uploadHeadImage() {

        View view = LayoutInflater.from(this).inflate(R.layout.layout_popupwindow, null, false);
        TextView btn_camera = (TextView) view.findViewById(R.id.btn_camera);
        TextView btn_photo = (TextView) view.findViewById(R.id.btn_photo);
        TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        // Not focusable, with a transparent background and outside touches allowed, so a tap
        // outside dismisses it.
        final PopupWindow popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setOutsideTouchable(true);

        View root = getWindow().getDecorView();
        popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);

        // dim the window while the popup is shown
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window stays dimmed while the popup is open. The same params object gets alpha 1
        // again in onDismiss.
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The camera or gallery flow is started before the popup closes. Each button then
                // dismisses it, which restores the window's alpha.
                gotoCarema();
                popupWindow.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                gotoPhoto();
                popupWindow.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                popupWindow.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera file path so a capture result can still find it after the activity is
        // recreated.
        outState.putSerializable("tempFile", tempFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // The camera wrote its image to tempFile through EXTRA_OUTPUT, so that file's
                    // uri is passed on.
                    gotoClipActivity(Uri.fromFile(tempFile));

                }
                break;
            case REQUEST_PICK:
                if (resultCode == RESULT_OK) {
                    gotoClipActivity(data.getData());
                }
                break;
            case REQUEST_CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    // A null uri from the clip screen ends the method without touching the avatar.
                    Uri uri = data.getData();
                    if (uri == null) {
                        return;
                    }
                    Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(getRealFilePathFromUri(getApplicationContext(), uri));
                    circle_hand_img.setImageBitmap(bitmap);
                }
                break;
            case WebViewActivity.REQUEST_CODE_SELECTED_LOCATION:
                // The message fragment is preferred when it is visible, then the project fragment.
                // If neither is visible the result is dropped.
                BaseFragment web = messageFragment != null && messageFragment.isVisible() ? messageFragment : projectFragment != null && projectFragment.isVisible() ? projectFragment : null;
                if (resultCode == RESULT_OK && web != null && web.getView() != null) {
                    ((android.webkit.WebView) web.getView().findViewById(R.id.webview)).loadUrl("javascript:ft.enn.nsAddress("
                            + JSONObject.quote(data == null ? "" : data.getStringExtra("location")) + ")");
                }
                break;
        }
    }

    /**
     * Opens the image clipping screen.
     *
     * @param uri
     */
    public void gotoClipActivity(Uri uri) {
        // A null uri, such as a pick that returned no data, ends the flow here.
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, ClipImageActivity.class);
        // The clip screen is started with a type extra of 1. Its result comes back as
        // REQUEST_CROP_PHOTO.
        intent.putExtra("type", 1);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /**
     * Resolves the file path of a uri.
     *
     * @param context
     * @param uri
     * @return the file path, or null if it cannot be resolved
     */
    public static String getRealFilePathFromUri(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        String scheme = uri.getScheme();
        String data = null;
        // A uri with no scheme or a file scheme is used as a plain path. A content uri is looked
        // up in the media DATA column of its first row. Any other scheme, or a lookup that finds
        // nothing, returns null.
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row or column was found.
                cursor.close();
            }
        }
        return data;
    }

    private SetScreenRecevicer setscreenrecevicer;

    /**
     * Picks an image from the gallery.
     */
    private void gotoPhoto() {
        // Opens the picker directly when the storage group is already granted. Otherwise it asks
        // for it and calls itself again only if every permission in the group is granted.
        if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            Intent intentToPickPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent wrapperIntent = Intent.createChooser(intentToPickPic, "请选择图片");
            startActivityForResult(wrapperIntent, REQUEST_PICK);
        } else {
            // The request is made through whatever activity ActivityUtil reports as current, which
            // may not be this one.
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity()).permission(Permission.Group.STORAGE).request(new OnPermission() {

                @Override
                public void hasPermission(List<String> granted, boolean isAll) {
                    if (isAll) {
                        gotoPhoto();
                    }
                }

                @Override
                public void noPermission(List<String> denied, boolean quick) {
                    ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                }
            });

        }
    }

    /**
     * Takes a photo with the camera.
     */
    private void gotoCarema() {
        // The capture writes into tempFile, which must exist as a field before this runs.
        if (XXPermissions.isHasPermission(mContext, Permission.CAMERA)) {
            Intent intentToTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentToTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(intentToTakePhoto, REQUEST_CAPTURE);
        } else {
            XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity()).permission(Permission.CAMERA).request(new OnPermission() {

                @Override
                public void hasPermission(List<String> granted, boolean isAll) {
                    // Runs again after any grant callback, even a partial one. The second pass
                    // only proceeds if the camera permission is really held.
                    gotoCarema();
                }

                @Override
                public void noPermission(List<String> denied, boolean quick) {
                    ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                }
            });

        }

    }

    /**
     * Index of the current tab, from 0 to 3. onKeyDown uses it to decide who handles Back.
     */
    private int chioceItemInt = 0;


    /**
     * Switches to the given bottom tab.
     */
    private void setChioceItem(int index) {

        setChioceItem(index, false);
    }

    private void setChioceItem(int index, boolean isNotification) {
        // The order matters: icons are reset and all fragments hidden before the target tab is
        // marked and shown, all in one transaction.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        clearChioce();
        hideFragments(fragmentTransaction);
        switch (index) {
            case 0:
                chioceItemInt = 0;
                titleTv.setText("消息中心");
                StatusBarUtils.setStatusBarColor(TabActivity.this, Color.parseColor("#FFFFFF"));
                StatusBarUtils.setStatusBarDarkFont(TabActivity.this, true);
                firstImage.setImageResource(R.drawable.menu_msg_on);
                firstText.setTextColor(getResources().getColor(R.color.app_bg_blue));
                // Each fragment is created and added once, then only hidden and shown, so its
                // state survives tab switches.
                if (messageFragment == null) {
                    messageFragment = new MessageFragment();
                    fragmentTransaction.add(ando.file.R.id.content, messageFragment);
                } else {
                    fragmentTransaction.show(messageFragment);
                }
                break;
            case 1:
                chioceItemInt = 1;
                titleTv.setText("销售赋能");
                StatusBarUtils.setStatusBarColor(TabActivity.this, Color.parseColor("#FFFFFF"));
                StatusBarUtils.setStatusBarDarkFont(TabActivity.this, true);
                secondImage.setImageResource(R.drawable.menu_home_on);
                secondText.setTextColor(getResources().getColor(R.color.app_bg_blue));
                if (projectFragment == null) {
                    // The heights are 0 until the views are laid out, so a first call from
                    // onCreate builds the fragment with 0 + 0.
                    int titleBarHeight = top_title_relative.getHeight();
                    int tabBarHeight = buttom_linear_layout.getHeight();
                    projectFragment = new ProjectFragment(titleBarHeight + tabBarHeight);
                    fragmentTransaction.add(ando.file.R.id.content, projectFragment);
                } else {
                    fragmentTransaction.show(projectFragment);
                }
                // A notification jump to tab 1 opens the stored path in WebViewActivity on top of
                // the tab.
                if (isNotification && !TextUtils.isEmpty(turnPath)) {
                    FilePathUtils.getDefaultUnzipFile();
                    Intent intent = new Intent(TabActivity.this, WebViewActivity.class);
                    intent.putExtra("htmlPath", turnPath);
                    AppManager.getAppManager().startActivity(TabActivity.this, intent);

                }
                break;
            case 2:
                chioceItemInt = 2;
                StatusBarUtils.setStatusBarColor(TabActivity.this, Color.parseColor("#FFFFFF"));
                StatusBarUtils.setStatusBarDarkFont(TabActivity.this, true);
                thirdImage.setImageResource(R.drawable.menu_work_on);
                thirdText.setTextColor(getResources().getColor(R.color.app_bg_blue));
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    Bundle bundle = new Bundle();
                    // The flag and path are given as arguments only when the fragment is first
                    // made. Later switches call onUserVisible and, for a notification with a path,
                    // turnToMoudle.
                    bundle.putBoolean("isNotification", isNotification);
                    bundle.putString("path", turnPath);
                    homeFragment.setArguments(bundle);
                    fragmentTransaction.add(ando.file.R.id.content, homeFragment);
                } else {
                    fragmentTransaction.show(homeFragment);
                    homeFragment.onUserVisible();
                    if (!TextUtils.isEmpty(turnPath)) {
                        if (isNotification) {
                            homeFragment.turnToMoudle(turnPath);
                        }
                    }
                }
                break;
            case 3:
                chioceItemInt = 3;
                titleTv.setText("我的");
                StatusBarUtils.setStatusBarColor(TabActivity.this, Color.parseColor("#FFFFFF"));
                StatusBarUtils.setStatusBarDarkFont(TabActivity.this, true);
                myImage.setImageResource(R.drawable.menu_my_on);
                myText.setTextColor(getResources().getColor(R.color.app_bg_blue));
                if (myFragment == null) {
                    myFragment = new MyFragment();
                    fragmentTransaction.add(ando.file.R.id.content, myFragment);
                } else {
                    fragmentTransaction.show(myFragment);
                }
                break;
        }
        // open a pending scheme link when it belongs to the logged-in user
        String saveScheme = AppContext.schemeUrl;
        String itCode = AppContext.schemeItCode;
        String name = PreferenceUtils.getInstance().getString("save_name", "");
        // The saved name is compared without regard to case, e.g. "abc" matches "ABC".
        if (!TextUtils.isEmpty(saveScheme) && name.equalsIgnoreCase(itCode)) {
            RouterUtil.toWebNoTitle(this,saveScheme);
        }
        // Both fields are cleared even when the link was not opened, so a link for another user is
        // dropped.
        AppContext.schemeUrl = "";
        AppContext.schemeItCode = "";
        // Allowing state loss lets a broadcast switch tabs after the state has been saved without
        // throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void submitClick(String clickModule) {
        // Each click report runs on its own thread, and errors are only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    addSaleClick(clickModule,PreferenceUtils.getInstance().getString("save_name", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Resets all bottom tabs to their unselected state.
     */
    private void clearChioce() {
        // The fourth tab's "off" icon is menu_my, not a *_off resource.
        firstImage.setImageResource(R.drawable.menu_msg_off);
        firstText.setTextColor(getResources().getColor(R.color.app_text_gray));
        firstLayout.setBackgroundColor(white);
        secondImage.setImageResource(R.drawable.menu_home_off);
        secondText.setTextColor(getResources().getColor(R.color.app_text_gray));
        secondLayout.setBackgroundColor(white);
        thirdImage.setImageResource(R.drawable.menu_work_off);
        thirdText.setTextColor(getResources().getColor(R.color.app_text_gray));
        thirdLayout.setBackgroundColor(white);
        myImage.setImageResource(R.drawable.menu_my);
        myText.setTextColor(getResources().getColor(R.color.app_text_gray));
        fourLayout.setBackgroundColor(white);
    }

    /**
     * Hides all fragments that have been added.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        // Only fragments already created are hidden; a null one has never been added.
        if (messageFragment != null) {
            fragmentTransaction.hide(messageFragment);
        }
        if (projectFragment != null) {
            fragmentTransaction.hide(projectFragment);
        }
        if (homeFragment != null) {
            fragmentTransaction.hide(homeFragment);
        }
        if (myFragment != null) {
            fragmentTransaction.hide(myFragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        // Back is always consumed here. Tabs 0 and 1 pass it to their fragment, and the other tabs
        // send the app to the home screen instead of finishing it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            switch (chioceItemInt) {
                case 0:

                    if(messageFragment!=null) {
                        messageFragment.onKeyDown();
                    }
                    break;
                case 1:

                    if(projectFragment!=null) {
                        projectFragment.onKeyDown();
                    }
                    break;
                default:
                    // go to the home screen instead of closing the activity
                    Message msg = Message.obtain();
                    // The badge refresh is queued 1.5 s ahead so it runs after the activity has
                    // left the screen and after onResume has cleared the badge.
                    msg.what = UPDATE_JIAOBIAO;
                    handler.sendMessageDelayed(msg, 1500);
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    // CATEGORY_HOME opens the launcher and leaves this task in the background.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addCategory(Intent.CATEGORY_HOME);
                    startActivity(i);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        // Does not call super, so the default back handling never finishes the activity.
        LogUtil.d("pppppppppppp", "onBackPressed");
    }

    private void getNoReadCounts_KHGZ(final Context context) {
        PubURL mPubURL = new PubURL();
        String itcode = PreferenceUtils.getInstance().getString("save_name", "");
        mPubURL.setRequestType("GET");
        // A GET with fixed page, size and status parameters plus the saved user code.
        mPubURL.setUrl(RequestConfig.GetNoReadCounts_KHGZ.url.getValue() + "?pageNum=1&pageSize=10&statusId=10014" + "&" + "itcode=" + itcode);
        RequestTask mRequestTask = new RequestTask(context, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jObject) {
                if (jObject != null) {
                    // "result" is read as a string, default "0", and parsed with parseInt. Only a
                    // positive count sets the launcher badge.
                    int count = Integer.parseInt(jObject.optString("result", "0"));
                    if (count > 0) {
                        BadgeUtil.setBadge(context, count, "销售管理平台", false);
                    }
                }
            }

            @Override
            public void responseException(String error) {
                Log.e("failue", error.toString() + "");
            }
        }, false, "请稍候", "bubble");
        mRequestTask.execute(mPubURL);
    }

    private void initHomeListen() {

        mHomeListen = new HomeListen(this);
        mHomeListen.setOnHomeBtnPressListener(new HomeListen.OnHomeBtnPressLitener() {
            @Override
            public void onHomeBtnPress() {
                Message msg = Message.obtain();
                msg.what = UPDATE_JIAOBIAO;
                // Home presses queue the same 1.5 s badge refresh as Back on tabs 2 and 3. Long
                // presses only log.
                handler.sendMessageDelayed(msg, 1500);
                LogUtil.d("TabActivity.class", "按下Home按键！");

            }

            @Override
            public void onHomeBtnLongPress() {
                LogUtil.d("TabActivity.class", "按下Home按键！");

            }
        });

    }

    private void initReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(PubConstant.REFRESH_DWONLOAD_PUBLIC_ZIP);
        mIntentFilter.addAction(PubConstant.REFRESH_QIPAO);
        mIntentFilter.addAction("turnaction");
        mIntentFilter.addAction("updateFailure");
        mIntentFilter.addAction("updateMsgNum");
        // Not exported, so only broadcasts from this app are delivered. Actions that match no
        // branch in the receiver do nothing.
        ContextCompat.registerReceiver(this, receiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public View getBottomView() {
        // Returns the bottom tab bar layout.
        return buttom_linear_layout;
    }

    public class SetScreenRecevicer extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two "msg" values are mapped, to full screen or not-full. Any other value is
            // ignored.
            String msg = intent.getStringExtra("msg");
            if ("webviewFullScreen".equals(msg)) {
                Message msg1 = new Message();
                msg1.what = WEBVIEW_FULL_SCREEN;
                handler.sendMessage(msg1);
            } else if ("webviewNotFullScreen".equals(msg)) {
                Message msg1 = new Message();
                msg1.what = WEBVIEW_NOTFULL_SCREEN;
                handler.sendMessage(msg1);
            }
        }
    }

    private void getIntentDate() {

        // Both values are overwritten together, so a missing extra resets the path to null and the
        // flag to false.
        turnPath = getIntent().getStringExtra("truePath");
        isNotification = getIntent().getBooleanExtra("isNotification", false);
    }

    /**
     * Checks the server for a new app version and shows the update dialog.
     */
    private void checkUpdate() {
        PubURL mPubURL = new PubURL();
        mPubURL.setUrl(RequestConfig.SettingFragment_checkUodate.url.getValue());
        Map<String, String> mParams = new HashMap<String, String>();
        // The key, platform, version and version type come from fixed RequestConfig values.
        mParams.put(RequestConfig.SettingFragment_checkUodate.key.toString(), RequestConfig.SettingFragment_checkUodate.key.getValue());
        mParams.put(RequestConfig.SettingFragment_checkUodate.plat.toString(), RequestConfig.SettingFragment_checkUodate.plat.getValue());
        mParams.put(RequestConfig.SettingFragment_checkUodate.ver.toString(), RequestConfig.SettingFragment_checkUodate.ver.getValue());
        mParams.put(RequestConfig.SettingFragment_checkUodate.vtype.toString(), RequestConfig.SettingFragment_checkUodate.vtype.getValue());
        mPubURL.setPostData(mParams);
        RequestTask task = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jObject) {
                Log.i("TabActivity","检测更新结果： " + (jObject instanceof JSONObject ? jObject.toString() : jObject.toString()));

                AppUpdateBean appUpdateBean = null;
                try {
                    Gson gson = new Gson();
                    appUpdateBean = gson.fromJson(jObject instanceof JSONObject ? jObject.toString() : jObject.toString(), AppUpdateBean.class);
                } catch (Exception e) {
                    Log.e("TabActivity",e.toString());
                    return;
                }
                if(appUpdateBean == null) return;
                // A response without a download url means there is nothing to offer.
                if(StringUtils.isEmpty(appUpdateBean.getUrl())) return;
                String newVer = appUpdateBean.getVer();
                // A version the user chose to skip is stored as a true boolean preference keyed by
                // the version string.
                if (PreferenceUtils.getInstance().getBoolean(newVer,false)) {
                    Log.d("TabActivity","This ver update is ignore by user!");
                    return;
                }
                forceUpdateVer = appUpdateBean.getVf() == 1 ? newVer : null;

                // Stored app-wide so other code can read the download address.
                AppContext.UpgradeUrl = appUpdateBean.getUrl();
                if (!TabActivity.this.isFinishing() && !TabActivity.this.isDestroyed()) {
                    Util.showUpdateDialog(TabActivity.this, appUpdateBean.getUrl(), appUpdateBean.getVer(), appUpdateBean.getRemark(), appUpdateBean.getVf(), false, null);
                }


            }

            @Override
            public void responseException(String error) {

            }
        }, false, "请稍后", "update");
        task.execute(mPubURL);
    }

    /**
     * Makes the status bar transparent and lays the content out behind it.
     */
    private void setStatusBarTransparent() {
        // From API 21 the status bar is made fully transparent with the layout running under it.
        // On API 19 and 20 only the translucent flag is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void UpdateData() {
        // Runs at most once per app version. The version is saved only after a non-empty
        // updateInfo is shown, so an empty or failed response is retried on the next call.
        if (PreferenceUtils.getInstance().getString("last_version", "0").equals(Util.getSoftVersion())) {
            return;
        }
        String url = RequestConfig.UodateData.url.getValue();
        PubURL pu = new PubURL();
        pu.setUrl(url);
        Map<String, String> map = new HashMap<>();
        map.put(RequestConfig.UodateData.type.toString(), RequestConfig.UodateData.type.getValue());
        map.put(RequestConfig.UodateData.versionNum.toString(), RequestConfig.UodateData.versionNum.getValue());
        pu.setPostData(map);
        RequestTask rt = new RequestTask(this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject obj) {
                String updateInfo = obj.optString("updateInfo");
                if (!TextUtils.isEmpty(updateInfo)) {
                    UpdateDialog(updateInfo);
                    PreferenceUtils.getInstance().putString("last_version", Util.getSoftVersion());
                }
            }

            @Override
            public void responseException(String error) {

            }
        }, false, "请稍后", "");
        rt.execute(pu);
    }

    public void UpdateDialog(String updateInfo) {
        // Skipped on a finishing activity so the builder does not attach a dialog to a dead
        // window.
        if (TabActivity.this.isFinishing() || mContext == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(TabActivity.this);
        builder.setTitle(getString(R.string.update_title));
        builder.setMessage(updateInfo);
        builder.setIcon(R.color.bg_color);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog update = builder.create();
        update.show();
    }

    private void addSaleClick(String clickModule,String userCode) {
        PubURL pu = new PubURL();
        Gson gson = new Gson();
        SaleClickRequest req = new SaleClickRequest();
        req.setClickModule(clickModule);
        // The platform is "harmony" on HarmonyOS and "Android" otherwise, and the project is the
        // fixed "ICRM".
        req.setPlat(CommonUtils.isHarmonyOs()?"harmony":"Android");
        req.setProject("ICRM");
        req.setUserCode(userCode);
        // gson is a non-null Gson here, so the plain toJson branch is always the one taken.
        String bodyJson = gson instanceof Gson? gson.toJson(req):NBSGsonInstrumentation.toJson(gson, req);
        pu.setBodyStr(bodyJson);
        pu.setUrl("http://sale-apm.example:80/clickData/addSaleClick");

        Map<String,String> headerData = new HashMap<String,String>();
        headerData.put("Content-Type", "application/json;charset=UTF-8");
        // The body is sent as JSON text, so the header names that content type.
        pu.setHerderData(headerData);
        RequestTask rt = new RequestTask(this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject obj) {
            }

            @Override
            public void responseException(String error) {
                Log.d("llllll",error);
            }
        }, false, "", "bubble");
        rt.execute(pu);
    }

    private void getGuideMapFlagOffline(final String imagePath,String version) {
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
        // The user id goes in an "openId" header, or "" when no user is cached.
        String openId = userInfo == null? "" : userInfo.id;
        PubURL pu = new PubURL();
        pu.setRequestType("POST");
        Map<String, String> headerData = new HashMap<String, String>();
        headerData.put("openId", openId);
        headerData.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        pu.setHerderData(headerData);

        Map<String, String> postData = new HashMap<>();
        postData.put("applicationType", "S");
        // The version is prefixed with "S", e.g. "3" becomes "S3".
        postData.put("versionNum", "S" + version);
        pu.setPostData(postData);
        pu.setUrl("https://cmwx.example/crmgas/portal/user/getGuideMapFlagOffline");

        RequestTask task = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jObject) {
                try {
                    JSONObject body = jObject.getJSONObject("body");
                    // optBoolean returns false when "data" is absent. A missing "body" object
                    // throws and is only printed.
                    boolean isShow = body.optBoolean("data");
                    if (isShow) {
                        showSplashImageDialog(imagePath);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void responseException(String error) {
                Log.e("failue", error.toString() + "");
            }
        }, false, "请稍候", "bubble");
        task.execute(pu);
    }

    private void showSplashImageDialog(String imagePath) {
        ImageDialog dialog = new ImageDialog(TabActivity.this, imagePath);
        // The dialog is constructed either way but shown only while the activity is alive.
        if (!TabActivity.this.isFinishing() && this.mContext != null) {
            dialog.show();
        }
    }

    private void getUpdateImage() {
        PubURL mPubURL = new PubURL();
        mPubURL.setUrl(RequestConfig.OPENSCREEN.url.getValue());
        mPubURL.setRequestType(RequestConfig.OPENSCREEN.requestType.getValue());
        Map<String, String> postData = new HashMap<String, String>();
        // Asks for the splash data of user type "1".
        postData.put(RequestConfig.OPENSCREEN.userType.toString(), "1");
        mPubURL.setPostData(postData);

        RequestTask req = new RequestTask(TabActivity.this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject obj) {
                try {
                    Gson gson = new Gson();
                    ScreenDataBean dt = gson.fromJson(obj instanceof JSONObject ? obj.toString() : obj.toString(), ScreenDataBean.class);
                    // Only a true status leads to the guide-flag request, with the image path and
                    // version from the detail.
                    if (dt.getStatus()) {
                        getGuideMapFlagOffline(dt.getDetail().getImages(),dt.getDetail().getVersion());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void responseException(String error) {
                if (TabActivity.this.isFinishing() || mContext == null) {
                    return;
                }
                // Network errors are shown as a toast, unless the activity is already finishing.
                Toast.makeText(TabActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }, true, null, "bubble");
        req.execute(mPubURL);
    }

    private void initZhuge(){
        UserInfo userInfo = (UserInfo) DataCache.getInstance().get("user_info_object");
        if(userInfo!=null){
            try{
                StringBuilder strRoles = new StringBuilder();
                List<UserInfo.Role> roles = userInfo.getRoles();
                for (UserInfo.Role role : roles) {
                    // Role names are joined with a trailing slash, e.g. roles A and B give "A/B/".
                    strRoles.append(role.getRoleName()).append("/");
                }
                JSONObject userProps = new JSONObject();
                userProps.put("LOGIN_NAME","icrm_"+userInfo.loginName);
                userProps.put("username",userInfo.userName);
                userProps.put("orgCode",userInfo.orgName);
                userProps.put("roles",strRoles.toString());
                userProps.put("idcode",userInfo.code);
                userProps.put("companyCode",userInfo.orgCode);
                userProps.put("manageCompanyCode",userInfo.manageCompanyCode);
                userProps.put("manageCompanyName",userInfo.manageCompanyName);
                userProps.put("regionName",userInfo.regionName);
                userProps.put("corpCode",userInfo.corpCode);
                userProps.put("corpName",userInfo.corpName);
                userProps.put("产业集团名称",userInfo.corpName);

                // identify ties later analytics events to "iCRM_" plus the login name. Any
                // exception from the user fields is caught below, a null role list included.
                ZhugeSDK.getInstance().identify(this,"iCRM_"+userInfo.loginName, userProps);

                JSONObject eventProps = new JSONObject();
                eventProps.put("当前页面名称","首页");
                eventProps.put("来源页面名称","首页");
                eventProps.put("产品名称","ICRM");

                // Super properties are attached to every later event, so they are set before
                // onCreate tracks its login event.
                ZhugeSDK.getInstance().setSuperProperty(eventProps);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRestart() {
        // These instrumentation calls wrap super so the restart is timed.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        // The start is reported before super, and the end mark after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    public NBSTraceUnit _nbs_trace;
}
