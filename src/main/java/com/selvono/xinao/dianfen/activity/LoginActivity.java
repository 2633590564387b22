/*
 * Runs the login screen. The user types a name and password, plus a captcha when the server asks
 * for one. getCookie posts the credentials, and a successful response leads to getUserInfo. Its
 * response fills DataCache, preferences and the account database. A worker thread then applies
 * module changes and sends mHandler a message that opens TabActivity. When the screen comes from
 * the splash screen with the right extras, it binds LoginService instead and waits for its
 * listener. mUserName, mUserPwd, isSavePwd, the one shared mProgressDialog and mRequestTask carry
 * state between these asynchronous steps. initView must run first because it assigns mContext.
 */
package com.selvono.xinao.dianfen.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.adapter.SelAdapter;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.AccountDao;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.data.db.UserDao;
import com.selvono.xinao.dianfen.entity.UASel;
import com.selvono.xinao.dianfen.entity.UsageFunc;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.service.LoginService;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.CodeUtils;
import com.selvono.xinao.dianfen.utils.CommonUtils;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.NetUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.RoleUtils;
import com.selvono.xinao.dianfen.utils.RouterUtil;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.dianfen.widget.PrivacyAgreementDialog;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evterio.gaodemap.GaodeMapInstance;
import com.evterio.gaodemap.entity.BLocation;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.utils.AsyncTask;
import com.evterio.network.widget.MessageDialog;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * 登录界面
 **/
public class LoginActivity extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * The last entry must stay the manual-input label, because showSelectHost treats index length
     * - 1 as "type a host". The static initializer reads a string through
     * AppContext.getInstance(), so the application object must exist before this class is loaded.
     */
    private static final String[] LOGIN_HOSTS = new String[]{"test.host.example:8230", "prod.host.example:30000",
            AppContext.getInstance().getResources().getString(R.string.txt_manual_input)};
    private EditText mNameEt, mPwdEt;
    private CheckBox mSavePwdBox;
    private RelativeLayout mNameLayout;
    /**
     * Holds the most recent login request. getCookie, getUserInfo and setLogin each replace it
     * with a new task.
     */
    private RequestTask mRequestTask = null;
    /**
     * One dialog is shared by the splash binding path, getCookie and getUserInfo. getCookie
     * creates it only when it is still null, and getUserInfo points it at its own task through
     * replaceTask.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * getCookie sets both values, trimmed, from the input fields. getUserInfo, setUserInfo,
     * initFunctionAndGoMain and the CLEAR_LOGIN_PWD receiver read them later.
     */
    private String mUserName, mUserPwd;
    private UserDao mUserDao = null;
    private AccountDao mAccountDao = null;
    /**
     * Follows the save-password checkbox through its listener. It decides whether save_pwd is kept
     * and whether the stored account entry carries the password.
     */
    private boolean isSavePwd;
    private PopupWindow mPopupWindow = null;
    private SelAdapter mSelAdapter = null;
    /**
     * This list is the same object handed to SelAdapter. selectAccount refills it in place and
     * then calls notifyDataSetChanged.
     */
    private List<UASel> mUASels = new ArrayList<>();
    private String upDate;
    private Thread mThread = null;
    private Button mLoginBT;
    private Context mContext;
    private PrivacyAgreementDialog privacyAgreementDialog;
    private TextView tvPolicy;
    /**
     * Comes from the isShowPolicy extra. Both onCreate and onResume check it before showing the
     * privacy dialog.
     */
    private boolean policyNeedShow = false;
    private boolean mPasswordVisible = false;
    private ImageView ivPwdStatus;
    private ImageView img_yzm;
    private LinearLayout ll_yanzhengma;
    private EditText et_yzm;
    /**
     * When true, getCookie skips its empty-name and empty-password check, so a login started by
     * initIcome can go out with an empty password.
     */
    private boolean isFromIcome;
    /**
     * Set from the return value of bindService. It is cleared before every unbindService call so
     * the connection is released at most once. Other threads may write it (the service callbacks,
     * onServiceDisconnected), which is why it is volatile.
     */
    private volatile boolean isBound;
    private LoginService.LoginBinder loginBinder;
    private LoginService loginService;
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends with activityCreateEndIns as the last
        // statement of this method.
        NBSTraceEngine.startTracing(this.getClass().getName());

       super.onCreate(savedInstanceState);
        Log.i("adjhfidjgdsjgb", "进入loginac");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);
        // The version is held in a final local so the accept callback can store it only after the
        // user agrees.
        final String tempPolicyVersion = getIntent().getStringExtra("policyVersion");
        policyNeedShow = getIntent().getBooleanExtra("isShowPolicy", false);
        privacyAgreementDialog = new PrivacyAgreementDialog(this);
        // On accept, the dialog closes, the policy version and agreement flag are stored, and
        // AppContext.initSdk runs. Only after that are the runtime permissions requested.
        privacyAgreementDialog.setOnClickListener(() -> {
            privacyAgreementDialog.dismiss();
            PreferenceUtils.getInstance().putString("policyVersion", tempPolicyVersion);
            PreferenceUtils.getInstance().putBoolen("isAgreePolicy", true);
            AppContext.getInstance().initSdk();
            requestAllPermissions();
        });
        // initView must come before any later step, because it assigns mContext. The bind branch
        // below, initData and the requests all use mContext.
        initView();
        boolean isRequestLogin = getIntent().getBooleanExtra("isRequestLogin", false);
        boolean fromWelcome = getIntent().getBooleanExtra("fromwelcome", false);
        // All three conditions must hold: fromwelcome is true, isLoginStatus is 0 (also its
        // default when the extra is absent), and isRequestLogin is true. Otherwise the privacy
        // dialog may be shown. onResume can still show it later in either case.
        if (fromWelcome && getIntent().getIntExtra("isLoginStatus", 0) == 0 && isRequestLogin) {//如果来自闪屏页，就显示网络加载loading
            Intent intent = new Intent(this, LoginService.class);
            // bindService returns false when no connection will be made. isBound then stays false
            // and onDestroy does not unbind.
            isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // The dialog is built with the current mRequestTask, which is still null at this
            // point. A later getUserInfo attaches its task with replaceTask.
            mProgressDialog = ProgressDialog.createDialog(mContext, mRequestTask, false);
            mProgressDialog.show();
        }else {
            if (policyNeedShow && !isFinishing() && !privacyAgreementDialog.isShowing()){//需要时弹出隐私条款提示
                privacyAgreementDialog.show();
            }
        }
        // The popup must exist before selectAccount can show it. initData creates the DAOs before
        // initIcome may start a login that reaches getUserInfo.
        initPopuWindow();
        initData();
        initReceiver();
        checkUpdate();
        location();
        initIcome();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 是否是icome登录
     */
    private void initIcome() {
        // For this entry, the name comes from the itCode extra and the password field is cleared.
        // The login starts at once, without the user pressing the button.
        isFromIcome = getIntent().getBooleanExtra("isFromIcome", false);
        Log.d("login", "initIcome: " + isFromIcome);
        if (isFromIcome) {
            String itcode = getIntent().getStringExtra("itCode");
            mNameEt.setText(itcode);
            mPwdEt.setText("");
            startLogin();
        }
    }

    /**
     * 显示dialog
     *
     * @param mContext
     * @param RequestTask
     * @param cancelable
     * @param message
     */
    private void showDialog(Context mContext, AsyncTask RequestTask, boolean cancelable, String message) {
        // Creates a new progress dialog around the given task, replacing the shared
        // mProgressDialog, and shows it with the logging-in text.
        mProgressDialog = ProgressDialog.createDialog(mContext, RequestTask, cancelable);
        mProgressDialog.setMessage(getString(R.string.txt_is_login));
        mProgressDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 555 with RESULT_OK closes the login screen. Every other result just goes on
        // to the default handling.
        if (requestCode == 555 && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initReceiver() {
        // Registered once in onCreate and unregistered in onDestroy. getUserInfo's device-state
        // dialogs also send CLEAR_LOGIN_PWD, and this receiver handles that broadcast too.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.CLEAR_LOGIN_PWD);
        intentFilter.addAction(PubConstant.REFRESH_LOGIN_PWD);
        registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A clear resets the version status, empties the password field and the checkbox, and
            // removes the saved-account flag and saved password from preferences. It also clears
            // the stored password for mUserName, the name captured by the last getCookie call.
            if (PubConstant.CLEAR_LOGIN_PWD.equals(action)) {
                AppManager.getAppManager().cleanVersionStatus();
                mPwdEt.setText("");
                mSavePwdBox.setChecked(false);
                PreferenceUtils.getInstance().remove("is_save_account");
                PreferenceUtils.getInstance().remove("save_pwd");
                mUserDao.clearPwd(mUserName);
            } else if (PubConstant.REFRESH_LOGIN_PWD.equals(action)) {
                // A refresh only puts the newPwd extra into the field; nothing is persisted here.
                String newPwd = intent.getStringExtra("newPwd");
                mPwdEt.setText(newPwd);
            }
        }
    };

    private void initData() {
        // Both DAOs are built on mContext, so this must run after initView.
        mUserDao = new UserDao(mContext);
        mAccountDao = new AccountDao(mContext);
    }

    /**
     * Every message gets the same handling. The no-argument Handler binds to the thread that
     * builds the activity, so the worker thread in initFunctionAndGoMain can post here and the UI
     * work runs on that thread. The login button is disabled so a second tap cannot start another
     * login while the screen is closing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mLoginBT.setEnabled(false);
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
            Intent intent = LoginActivity.this.getIntent();
            // The main screen receives isNotification and truePath copied from this activity's
            // intent, with fromwelcome forced to true. The service success path in mConnection
            // builds the same intent.
            AppManager.getAppManager().startActivity(mContext, new Intent(mContext, TabActivity.class).putExtra("isNotification", intent.getBooleanExtra("isNotification", false))
                    .putExtra("fromwelcome", true).putExtra("truePath", intent.getStringExtra("truePath")));
            PreferenceUtils.getInstance().putBoolen("is_login_key", true);
            AppManager.getAppManager().finishActivity(LoginActivity.this);
        }
    };

    /**
     * init布局
     */
    private void initView() {
        // mContext is assigned and the activity is registered with AppManager before anything
        // else, because later setup reads mContext.
        mContext = LoginActivity.this;
        AppManager.getAppManager().addActivity(this);
        mNameLayout = (RelativeLayout) findViewById(R.id.login_parent);
        img_yzm = (ImageView) findViewById(R.id.img_yzm);

        ll_yanzhengma = (LinearLayout) findViewById(R.id.ll_yanzhengma);
        et_yzm = (EditText) findViewById(R.id.et_yzm);
        tvPolicy = (TextView) findViewById(R.id.tv_policy);
        tvPolicy.setOnClickListener(this);
        mNameEt = (EditText) findViewById(R.id.login_username_et);
        mPwdEt = (EditText) findViewById(R.id.login_pwd_et);
        mSavePwdBox = (CheckBox) findViewById(R.id.is_save_pwd);
        ivPwdStatus = (ImageView) findViewById(R.id.ivPwdStatus);
        // The listener is attached before the checkbox is set from preferences further down. That
        // setChecked call fires it, so isSavePwd starts with the saved value.
        mSavePwdBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSavePwd = isChecked;
            }
        });
        // Each time the captcha field gains focus, a new captcha image is requested.
        et_yzm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getVerificationCode();
                }
            }
        });
        // onTextChanged stores the latest text before afterTextChanged runs. Once the name field
        // is emptied, the password field is cleared too, so a saved password is not left next to a
        // blank name.
        mNameEt.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (temp.length() == 0) {
                    mPwdEt.setText("");
                }
            }
        });
        findViewById(R.id.login_username_select).setOnClickListener(this);
        mLoginBT = (Button) findViewById(R.id.login_bt);
        mLoginBT.setOnClickListener(this);

        // getUserInfo's "device" branch writes clear_client after wiping preferences. On the next
        // start this dialog appears; OK closes the activity and Cancel only closes the dialog.
        boolean isClearClient = PreferenceUtils.getInstance().getBoolean("clear_client", false);
        if (isClearClient) {
            showDeviceStateDialog(getString(R.string.clearDevice_message), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.this.finish();
                }
            });

        }
        //初始化选框
        mSavePwdBox.setChecked(PreferenceUtils.getInstance().getBoolean("is_save_account", false));

        // getUserInfo writes save_name after each successful login. save_pwd is present only if
        // that login had save-password checked, so the password field is usually empty otherwise.
        mNameEt.setText(PreferenceUtils.getInstance().getString("save_name", ""));
        mPwdEt.setText(PreferenceUtils.getInstance().getString("save_pwd", ""));

        img_yzm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                getVerificationCode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ivPwdStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Each tap flips between plain and masked text and swaps the eye icon to match.
                mPasswordVisible = !mPasswordVisible;
                if (mPasswordVisible) {
                    mPwdEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivPwdStatus.setImageResource(R.mipmap.ic_login_visible);
                } else {
                    mPwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivPwdStatus.setImageResource(R.mipmap.ic_login_unvisible);
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // current text.
                mPwdEt.setSelection(mPwdEt.getText().toString().length());
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * 初始化弹出框
     */
    private void initPopuWindow() {
        // The inflated list shows the stored accounts from mUASels, which selectAccount refills
        // from UserDao.
        View mPopView = getLayoutInflater().inflate(R.layout.activity_select_account, null);
        ListView mSelListView = (ListView) mPopView.findViewById(R.id.login_account_list);
        mSelAdapter = new SelAdapter(this, mUASels, new SelAdapter.SelectUserCallback() {

            // SelAdapter calls this with the removed name. Only when it matches the name currently
            // typed are the popup, fields, checkbox and saved-account preferences cleared. Other
            // removals leave the form as it is.
            @Override
            public void removeUser(String userName) {
                mUserName = mNameEt.getText().toString();
                if (userName.equals(mUserName)) {

                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }

                    mNameEt.setText("");
                    mPwdEt.setText("");
                    mSavePwdBox.setChecked(false);

                    PreferenceUtils.getInstance().remove("is_save_account");
                    PreferenceUtils.getInstance().remove("save_name");
                    PreferenceUtils.getInstance().remove("save_pwd");
                }
            }
        });
        mSelListView.setAdapter(mSelAdapter);
        mSelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // A chosen entry fills the name, password and checkbox. The password is empty for
                // accounts saved without save-password, because initFunctionAndGoMain stores "" in
                // that case.
                UASel mUASel = (UASel) parent.getItemAtPosition(position);
                mNameEt.setText(mUASel.getLoginName());
                mPwdEt.setText(mUASel.getLoginPwd());
                mPwdEt.setSelection(mPwdEt.getText().toString().length());
                mSavePwdBox.setChecked(mUASel.isSavePwd());
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        // The popup is as wide as the screen and as tall as its content. The empty BitmapDrawable
        // background lets outside touches dismiss it on older platform versions.
        mPopupWindow = new PopupWindow(mPopView, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 设置PopupWindow可获得焦点   
        mPopupWindow.setFocusable(true);
        // 设置PopupWindow可触摸   
        mPopupWindow.setTouchable(true);
        // 设置非PopupWindow区域可触摸
        mPopupWindow.setOutsideTouchable(true);
        // 设置PopupWindow背景  
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        // Only tv_policy, login_username_select and login_bt register this activity as their click
        // listener, so these three cases cover every caller.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tv_policy://隐私政策
                // When no policy URL has been stored in preferences, the user gets a toast instead
                // of a page.
                String privacyUrl = PreferenceUtils.getInstance().getString("policyUrl", "");
                LogUtils.i("隐私政策" + privacyUrl);
                if (!TextUtils.isEmpty(privacyUrl)) {
                    RouterUtil.toWebTitle(this, privacyUrl, "示例公司隐私政策");
                } else {
                    Toast.makeText(this, "您点的文件不存在，稍后您再试试", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.login_username_select://账号选择
                selectAccount();
                break;
            case R.id.login_bt://登录
                // The click is tracked even when startLogin returns early because of the
                // double-click guard or a missing network.
                startLogin();
                ZhuGeUtil.track(this, "icrm-点击登录");
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void selectAccount() {
        // 防止快速重复点击
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        // The database read runs off the main thread, and the popup is updated and shown through
        // runOnUiThread. If the read throws, the list stays cleared or partly filled and the popup
        // still opens.
        mThread = new Thread() {
            public void run() {
                try {
                    mUASels.clear();
                    mUASels.addAll(mUserDao.findAllUA());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSelAdapter.notifyDataSetChanged();// 通知界面更新数据
                        mPopupWindow.update();
                        // The popup is anchored directly under the name row, with no offset.
                        mPopupWindow.showAsDropDown(mNameLayout, 0, 0);
                    }
                });
            }
        };
        mThread.start();
    }

    /**
     * 登录方法 收集用户输入信息 开始网络请求，获取用户信息cookie
     */
    private void startLogin() {
        // 防止快速重复点击
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        // Without a network, a dialog offers to open Wi-Fi settings on OK. Its Cancel button has
        // no listener, so it only closes the dialog.
        boolean isConnected = NetUtils.isConnected(mContext);
        if (isConnected) {
            getCookie();
        } else {
            showTitleDialog(getString(R.string.net_unavailable_prompt), true, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppManager.getAppManager()
                            .startActivity(mContext, new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }, null);
        }

    }

    private void getCookie() {
        // A captcha is required only while the captcha row is visible. The row becomes visible
        // when a getCookie response carries a non-empty data value.
        if (ll_yanzhengma.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(et_yzm.getText().toString())) {
                ToastUtil.showToast(this, "请输入验证码");
                return;
            }
        }
        mUserName = mNameEt.getText().toString().trim();
        mUserPwd = mPwdEt.getText().toString().trim();
        if (!isFromIcome) {
            if (TextUtils.isEmpty(mUserName) || TextUtils.isEmpty(mUserPwd)) {
                showTitleDialog(getString(R.string.txt_username_not_null), false, null, null);
                return;
            }
        }

        // The eqid header comes from AndroidUtil.getAesData. ycode is sent on every attempt, as an
        // empty string when no captcha was typed.
        final PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.LoginActivity_getCookie.url.getValue());
        Map<String, String> header = new HashMap<>();
        header.put("eqid", AndroidUtil.getAesData(LoginActivity.this));
        pubURL.setHerderData(header);
        Map<String, String> map = new HashMap<>();
        map.put(RequestConfig.LoginActivity_getCookie.user.toString(), mUserName);
        map.put(RequestConfig.LoginActivity_getCookie.password.toString(), mUserPwd);
        map.put(RequestConfig.LoginActivity_getCookie.remember.toString(), RequestConfig.LoginActivity_getCookie.remember.getValue());
        map.put("ycode", et_yzm.getText().toString());
        pubURL.setPostData(map);
        mRequestTask = new RequestTask(mContext, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                Log.d("login", "登录页请求getCookie+responseResult: ");
                try {
                    // data carries the captcha string. The login goes on only when status is true
                    // and data is empty. For example, status true with data "" calls getUserInfo.
                    // Status false with data "" hides the row and shows errorMessage. Any
                    // non-empty data shows the row and a new captcha image. If a key is missing,
                    // the exception is only logged.
                    String ycode = result.getString("data");
                    boolean status = result.getBoolean("status");
                    if (status && TextUtils.isEmpty(ycode)) {
                        // The progress dialog stays open here; getUserInfo keeps it and attaches
                        // its own task.
                        getUserInfo();
                    } else {
                        //显示验证码
                        boolean b = !TextUtils.isEmpty(ycode);
                        ll_yanzhengma.setVisibility(b ? View.VISIBLE : View.GONE);
                        et_yzm.setText("");
                        String errorMessage = result.getString("errorMessage");
                        ZhuGeUtil.track(LoginActivity.this, "登录失败", "errorMessage", errorMessage);
                        ToastUtil.showToast(LoginActivity.this, result.getString("errorMessage"));
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                        img_yzm.setImageBitmap(CodeUtils.getInstance().createBitmap(ycode));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void responseException(String error) {
                LogUtils.d("LoginError", "getCookie:" + error);
                // checkLanguage turns a JSON error body into a readable message before it is
                // tracked and shown.
                error = checkLanguage(error);
                ZhuGeUtil.track(LoginActivity.this, "登录失败", "errorMessage", error);
                MessageDialog messageDialog = new MessageDialog(mContext);
                messageDialog.show(error, 2);
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        }, false, "", "login");
        // The dialog is created only if none exists yet, bound to the task just started. An
        // existing dialog, for example from the splash binding path, is reused with a new message.
        mRequestTask.execute(pubURL);
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.createDialog(mContext, mRequestTask, false);
        }
        mProgressDialog.setMessage(getString(R.string.txt_is_login));
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void setLogin() {
        // Posts the saved name and save_html_pwd, which getUserInfo writes after each successful
        // login, to ConstantConfig.loginUrl. Success shows a toast and errors are ignored.
        PubURL pubURL = new PubURL();
        pubURL.setUrl(ConstantConfig.loginUrl);
        Map<String, String> map = new HashMap<>();
        map.put("username", PreferenceUtils.getInstance().getString("save_name", ""));
        map.put(RequestConfig.LoginActivity_getCookie.password.toString(), PreferenceUtils.getInstance().getString("save_html_pwd", ""));
        pubURL.setPostData(map);
        mRequestTask = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void responseException(String error) {

            }
        }, false, "", "");
        mRequestTask.execute(pubURL);
    }

    private void getUserInfo() {
        // The form mixes fixed values from RequestConfig with per-device values: the device id as
        // token, the phone value from Util.getPhone, and the name captured in getCookie.
        final PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.LoginActivity_getUserInfo.url.getValue());
        Map<String, String> map = new HashMap<>();
        map.put(RequestConfig.LoginActivity_getUserInfo.key.toString(), RequestConfig.LoginActivity_getUserInfo.key.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.token.toString(), AndroidUtil.getDevId(mContext));
        map.put(RequestConfig.LoginActivity_getUserInfo.plat.toString(), RequestConfig.LoginActivity_getUserInfo.plat.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.ver.toString(), RequestConfig.LoginActivity_getUserInfo.ver.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.tname.toString(), RequestConfig.LoginActivity_getUserInfo.tname.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.vtype.toString(), RequestConfig.LoginActivity_getUserInfo.vtype.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.phone.toString(), Util.getPhone(mContext));
        map.put(RequestConfig.LoginActivity_getUserInfo.from.toString(), RequestConfig.LoginActivity_getUserInfo.from.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.login.toString(), mUserName);
        map.put(RequestConfig.LoginActivity_getUserInfo.equver.toString(), RequestConfig.LoginActivity_getUserInfo.equver.getValue());
        map.put(RequestConfig.LoginActivity_getUserInfo.equmod.toString(), RequestConfig.LoginActivity_getUserInfo.equmod.getValue());
        // The locally stored modules are sent as JSON text, with escaped slashes undone. For
        // example, the text ["a\/b"] becomes ["a/b"] before it goes into the modules field.
        JSONArray oldData = mAccountDao.findOldData();
        String modules = oldData instanceof JSONArray ? NBSJSONArrayInstrumentation.toString(oldData) : oldData.toString();
        modules = modules.replaceAll("\\\\/", "/");
        map.put(RequestConfig.LoginActivity_getUserInfo.modules.toString(), modules);
        // The push registration id is sent along with the login so the server gets this device's
        // current push id.
        String registrationID = JPushInterface.getRegistrationID(this);
        Log.d("login", "推送id: " + registrationID);
        map.put(RequestConfig.LoginActivity_getUserInfo.registrationID.toString(), registrationID);
        pubURL.setPostData(map);
        mRequestTask = new RequestTask(mContext, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject result) {
                Log.d("login", "登录页请求getUserInfo+responseResult: ");
                // The dialog is dismissed for every response, before the status is checked.
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
                try {
                    // For status false, optString yields "" when errorMessage is missing, and the
                    // toast shows that text.
                    if (!result.getBoolean("status")) {
                        String errorMessage = result.optString("errorMessage");
                        ZhuGeUtil.track(LoginActivity.this, "登录失败", "获取用户信息失败errorMessage", errorMessage);
                        ToastUtil.showToast(LoginActivity.this, errorMessage);
                        return;
                    }
                    String deviceType = result.optString("deviceType");
                    // For "device", a background thread drops the database, clears all preferences
                    // and deletes cached files. OK exits the app through AppExit with true; Cancel
                    // only closes the dialog, and the login goes no further.
                    if (deviceType.equals("device")) {
                        new Thread() {
                            @Override
                            public void run() {
                                DbOpenHelper.getInstance(mContext).removeDB();
                                PreferenceUtils.getInstance().clear();
                                FilePathUtils.deleteAllCacel();
                                //清除客户端标识，已经被删除
                                PreferenceUtils.getInstance().putBoolen("clear_client", true);

                            }
                        }.start();
                        showDeviceStateDialog(mContext.getString(R.string.clearDevice_message), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppManager.getAppManager().AppExit(mContext, true);
                            }
                        });
                        return;
                    } else if (deviceType.equals("dodelete")
                            || deviceType.equals("account")
                            || deviceType.equals("isdelete")) {
                        // For these three values, OK sends CLEAR_LOGIN_PWD, which this activity's
                        // receiver handles, then exits through AppExit with false.
                        showDeviceStateDialog(mContext.getString(R.string.clearDevice_message), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mContext.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
                                AppManager.getAppManager().AppExit(mContext, false);
                            }
                        });
                        return;
                    } else if (deviceType.equals("OFFLINE")) {
                        // The offline message is formatted from the time and dName fields. An
                        // exception anywhere in this try block is only logged, and the code goes
                        // on to the success handling below.
                        String time = result.getString("time");
                        String dName = result.getString("dName");
                        String message = mContext.getResources().getString(R.string.txt_mdm_offline, time, dName);
                        showDeviceStateDialog(message, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mContext.sendBroadcast(new Intent(PubConstant.CLEAR_LOGIN_PWD));
                                AppManager.getAppManager().AppExit(mContext, false);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The upgrade URL and type are kept in static fields on AppContext; optString
                // stores "" when a key is missing.
                AppContext.UpgradeUrl = result.optString("url");
                AppContext.UpgradeType = result.optString("vf");


                // setUserInfo fills DataCache before the worker thread in initFunctionAndGoMain
                // can open the main screen.
                setUserInfo(result);
                ZhuGeUtil.trackEvent(mContext, "iCRM_登录", "一级分类名称", "SASS");
                String kimDomain = result.optString("kimDomain");
                String kimHost = result.optString("kimHost");
                String kndCloudUrl = result.optString("kndCloudUrl");
                JSONArray moduleInfos = result.optJSONArray(RequestConfig.LoginActivity_getUserInfo.modules.toString());
                JSONArray moduleSorts = result.optJSONArray("smodules");
                // Module data comes from the modules key and the sort order from smodules. Without
                // smodules, initFunctionAndGoMain shows a toast and does not navigate.
                initFunctionAndGoMain(moduleInfos, moduleSorts);
                JSONObject appfuns = result.optJSONObject("appFuns");
                initAppFuns(appfuns);
                // save_name and save_html_pwd are written on every successful login. save_pwd is
                // kept only while save-password is checked, which is why the form is prefilled
                // with a password only in that case.
                PreferenceUtils.getInstance().putBoolen("is_save_account", isSavePwd);
                PreferenceUtils.getInstance().putString("save_name", mUserName);
                PreferenceUtils.getInstance().putString("save_html_pwd", mUserPwd);
                if (isSavePwd) {
                    PreferenceUtils.getInstance().putString("save_pwd", mUserPwd);
                } else {
                    PreferenceUtils.getInstance().remove("save_pwd");
                }
                // The userfuncs string is parsed by Gson into a list of UsageFunc and cached under
                // usage_funcs.
                String perms = result.optString("userfuncs");
                Gson gson = new Gson();
                Type type = new TypeToken<List<UsageFunc>>() {
                }.getType();
                List<UsageFunc> fromJson = NBSGsonInstrumentation.fromJson(gson, perms, type);
                DataCache.getInstance().put("usage_funcs", fromJson);
            }

            @Override
            public void responseException(String error) {
                LogUtils.d("LoginError", "getUserInfo:" + error);
                try {
                    // A JSON error body is reduced to its errorMessage. Any other text is shown as
                    // it is.
                    JSONObject jsonObject = new JSONObject(error);
                    error = jsonObject.getString("errorMessage");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ZhuGeUtil.track(LoginActivity.this, "登录失败", "获取用户信息失败errorMessage", error);
                MessageDialog messageDialog = new MessageDialog(mContext);
                messageDialog.show(error, 2);
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        }, false, getResources().getString(R.string.txt_is_login), "获取用户信息功能模块");
        // replaceTask needs mProgressDialog to exist. getUserInfo is called only from getCookie's
        // success callback, after getCookie has made sure the dialog exists.
        mRequestTask.execute(pubURL);
        mProgressDialog.replaceTask(mRequestTask);
        mProgressDialog.setMessage(getString(R.string.txt_is_login));
    }

    /**
     * 初始化应用功能数据
     *
     * @param result
     */
    protected void initAppFuns(JSONObject result) {
        // Each key of appFuns is cached under its own name. optJSONObject gives null for values
        // that are not objects. For example, {"a":{...},"b":1} caches a as an object and b as
        // null.
        if (result == null) {
            return;
        }
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = result.optJSONObject(key);
            DataCache.getInstance().put(key, value);
        }
    }

    /**
     * 核心用户信息
     *
     * @param result
     */
    protected void setUserInfo(JSONObject result) {
        // The name and password are cached before the try block, so they are stored even if
        // parsing emp fails.
        DataCache.getInstance().put("login_name_key", mUserName);
        DataCache.getInstance().put("login_pwd_key", mUserPwd);
        try {
            JSONObject emp = result.optJSONObject("emp");

            UserInfo user = new UserInfo();
            user.id = emp.optString("id");
            String loginName = emp.optString("loginName");
            // The login name is lowercased both in UserInfo and in the emp JSON, so the cached
            // user_info text matches. For example, "ABC" becomes "abc" in both. Fields missing
            // from emp become "".
            user.loginName = loginName.toLowerCase();
            emp.put("loginName", loginName.toLowerCase());
            user.userName = emp.optString("userName");
            user.email = emp.optString("email");
            user.address = emp.optString("address");
            user.sex = emp.optString("sex");
            user.phone = emp.optString("phone");
            user.telephone = emp.optString("telephone");
            user.imageAddress = emp.optString("imageAddress");
            user.signature = emp.optString("signature");
            user.orgName = emp.optString("orgName");
            user.post = emp.optString("post");
            user.userId = emp.optString("userId");
            user.parentOrgName = emp.optString("parentOrgName");
            user.userSystem = emp.optString("userSystem");
            user.userType = emp.optString("userType");
            user.regionCode = emp.optString("regionCode");
            user.regionName = emp.optString("regionName");
            user.manageCompanyCode = emp.optString("manageCompanyCode");
            user.manageCompanyName = emp.optString("manageCompanyName");
            user.companyName = emp.optString("companyName");
            user.companyId = emp.optString("companyId");
            user.companyCode = emp.optString("companyCode");
            user.orgCode = emp.optString("orgCode");
            user.code = emp.optString("code");
            user.corpCode = emp.optString("corpCode");
            user.corpName = emp.optString("corpName");
            String path = emp.optString("path");
            // The flag is written through SPStaticUtils, not PreferenceUtils. It is true only when
            // path is non-empty and starts with the fixed prefix.
            if (!TextUtils.isEmpty(path) && path.startsWith("77688.77696")) {
                SPStaticUtils.put("xinaoSourceFlag", true);
            } else {
                SPStaticUtils.put("xinaoSourceFlag", false);
            }
            // The push alias uses the numeric user id as its sequence and the upper-cased name as
            // the alias. A non-numeric id throws here, and the catch then shows a toast and skips
            // the role and caching steps below.
            JPushInterface.setAlias(this, Integer.parseInt(user.id), mUserName.toUpperCase());
            JSONArray authOrgs = emp.optJSONArray("authOrgs");
            Gson gson = new Gson();
            // authOrgs is optional; when it is absent, UserInfo keeps whatever the UserInfo class
            // gives it by default.
            if (authOrgs != null) {
                String authOrgStr = authOrgs instanceof JSONArray ? NBSJSONArrayInstrumentation.toString(authOrgs) : authOrgs.toString();
                Type authOrgType = new TypeToken<List<UserInfo.AuthOrg>>() {
                }.getType();
                List<UserInfo.AuthOrg> authOrg = NBSGsonInstrumentation.fromJson(gson, authOrgStr, authOrgType);
                user.setAuthOrgs(authOrg);
            }
            // Roles are embedded in emp and also parsed. ROLE_NAVIGATION gets the highest role's
            // value only when the list is non-empty, while ROLE_MANAGER is always written.
            JSONArray roles = result.optJSONArray("roles");
            emp.put("roles", roles);
            String rolesStr = roles instanceof JSONArray ? NBSJSONArrayInstrumentation.toString(roles) : roles.toString();
            Type roleListType = new TypeToken<List<UserInfo.Role>>() {
            }.getType();
            List<UserInfo.Role> parsedRoles = NBSGsonInstrumentation.fromJson(gson, rolesStr, roleListType);
            user.setRoles(parsedRoles);
            List<String> roleList = RoleUtils.getRoleList(parsedRoles);
            if (roleList != null && roleList.size() > 0) {
                RoleUtils.Role maxRole = RoleUtils.getMaxRole(roleList);
                PreferenceUtils.getInstance().putInt(ConstantConfig.ROLE_NAVIGATION, maxRole.value);
            }
            boolean manager = RoleUtils.isManager(roleList);
            PreferenceUtils.getInstance().putBoolen(ConstantConfig.ROLE_MANAGER, manager);
            // basicData is added to emp before emp is turned into the cached user_info string. The
            // typed UserInfo is cached as well and saved to preferences.
            JSONObject basicData = result.optJSONObject("basicData");
            emp.put("basicData", basicData);
            String userInfo = emp instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(emp) : emp.toString();
            DataCache.getInstance().put("user_info", userInfo);
            DataCache.getInstance().put("user_info_object", user);
            PreferenceUtils.getInstance().saveUserInfo(user);
        } catch (Exception e) {
            // The toast shows the exception message, then the login goes on in getUserInfo.
            ToastUtil.showToast(this, "异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置显示的功能模块
     *
     * @param moduleInfos 功能模块信息
     * @param moduleSorts 功能模块排序
     */
    protected void initFunctionAndGoMain(final JSONArray moduleInfos,
                                         final JSONArray moduleSorts) {
        // The worker applies module changes, updates the sort order and finds the work modules.
        // Then it posts to mHandler and stores the account entry. A null moduleInfos counts as
        // zero entries.
        if (moduleSorts != null) {
            mThread = new Thread() {
                public void run() {
                    int length = moduleInfos == null ? 0 : moduleInfos.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = moduleInfos.optJSONObject(i);
                        // k1 chooses the action, ignoring case. For example, "ADD" adds, "Update"
                        // updates, "del" deletes, and any other value skips the entry.
                        String k1 = jsonObject.optString("k1");
                        if ("add".equalsIgnoreCase(k1)) {// 新增
                            mAccountDao.addModule(jsonObject);
                        } else if ("update".equalsIgnoreCase(k1)) {// 更新
                            mAccountDao.updateModule(jsonObject);
                        } else if ("del".equalsIgnoreCase(k1)) {// 删除
                            mAccountDao.deleteModule(jsonObject);
                        }
                    }
                    mAccountDao.initSort(moduleSorts);// 初始化排序
                    mAccountDao.findWorkModule();
                    // 进入主页面
                    Message message = mHandler.obtainMessage();
                    mHandler.sendMessage(message);

                    // The password is stored with the account only when save-password is checked.
                    // Otherwise "" is stored, which later prefills an empty password in the popup.
                    UASel mUASel = new UASel(mUserName, isSavePwd ? mUserPwd : "", isSavePwd);
                    mUserDao.insertOrUpdateUA(mUASel);
                }
            };
            mThread.start();
        } else {
            ToastUtil.showToast(mContext, "请分配该账号的功能模块！");
        }
    }

    private String checkLanguage(String error) {
        // The error is rewritten only for a "zh" locale, based on errorCode: "unknown" gives user
        // not found, "disabled" gives user disabled, and anything else gives wrong user or
        // password. For other languages the server's errorMessage is kept. For
        // {"errorMessage":"x"} with no errorCode, getString throws after error is already "x", so
        // "x" is returned.
        String language = mContext.getResources().getConfiguration().locale.getLanguage();
        try {
            JSONObject jsonObject = new JSONObject(error);
            error = jsonObject.getString("errorMessage");
            String errorCode = jsonObject.getString("errorCode");
            if ("zh".equals(language)) {
                if ("unknown".equals(errorCode)) {
                    error = "用户不存在";
                } else if ("disabled".equals(errorCode)) {
                    error = "用户已被禁用";
                } else {
                    error = "用户或密码错误";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return error;
    }


    private void showTitleDialog(String message,
                                 boolean negativeButtonEnable,
                                 DialogInterface.OnClickListener onPositiveClickListener,
                                 DialogInterface.OnClickListener onNegativeClickListener) {
        // The Cancel button is added only when negativeButtonEnable is true. Both buttons close
        // the dialog after calling their listener, which may be null.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onPositiveClickListener);
        if (negativeButtonEnable) {
            builder.setNegativeButton(android.R.string.cancel,
                    onNegativeClickListener);
        }
        builder.create().show();
    }

    /**
     * This dialog cannot be dismissed by Back or an outside touch, so the user must press OK,
     * which runs the given action, or Cancel, which only closes it.
     */
    private void showDeviceStateDialog(String message, DialogInterface.OnClickListener onPositiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.clear_title));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onPositiveClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showSelectHost() {
        // 防止快速重复点击
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        String oldHost = AppContext.getInstance().getAppHost();
        View view = View.inflate(this, R.layout.view_switch_account,
                null);
        TextView tv_title = (TextView) view.findViewById(R.id.about_dalog_title);
        tv_title.setText(getResources().getString(R.string.txt_the_address) + oldHost.replace("http://", ""));
        new AlertDialog.Builder(this)
                .setCustomTitle(view)
                .setItems(LOGIN_HOSTS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last item opens a text input; an empty entry shows a toast and keeps
                        // the old host_key. Any other item stores its host string directly. The
                        // outer list closes at once either way.
                        if (which == LOGIN_HOSTS.length - 1) {// 手动输入
                            final EditText editText = new EditText(LoginActivity.this);
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(getResources().getString(R.string.txt_please_input))
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setView(editText)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    String input = editText.getText()
                                                            .toString();
                                                    if (!TextUtils.isEmpty(input)) {
                                                        PreferenceUtils.getInstance().putString("host_key", input);
                                                    } else {
                                                        Toast.makeText(
                                                                LoginActivity.this,
                                                                getResources().getString(R.string.txt_address_not_null),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, null).create().show();

                        } else {
                            String host = LOGIN_HOSTS[which];
                            PreferenceUtils.getInstance().putString("host_key", host);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // The old captcha text is cleared on every resume. A new image is fetched only while the
        // captcha row is visible.
        et_yzm.setText("");
        if (ll_yanzhengma.getVisibility() == View.VISIBLE) {
            getVerificationCode();
        } else {
            ll_yanzhengma.setVisibility(View.GONE);
        }
        // The button is enabled again here because mHandler disables it when it leaves for the
        // main screen.
        mLoginBT.setEnabled(true);
        // The privacy dialog shows again on resume until isAgreePolicy is stored, but only if this
        // launch asked for it.
        if (!PreferenceUtils.getInstance().getBoolean("isAgreePolicy", false) && policyNeedShow && !isFinishing() && !privacyAgreementDialog.isShowing()){
            privacyAgreementDialog.show();
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onDestroy() {
        // The connection is released here only if no listener callback or disconnect has already
        // released it.
        if (isBound) {
            isBound = false;
            unbindService(mConnection);
        }
        // The privacy dialog is dismissed so it does not outlive the activity's window.
        if (privacyAgreementDialog != null) {
            privacyAgreementDialog.dismiss();
        }
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself, meaning no child view consumed them, hide the
        // soft keyboard.
        hindInput();
        return super.onTouchEvent(event);
    }

    /**
     * 收起键盘
     */
    public void hindInput() {
        try {
            // Nothing is hidden when no view has focus. Any exception is only logged.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 　检查是否有更新版本
     */
    private void checkUpdate() {
        final PubURL pubURL = new PubURL();
        // The update check runs on every launch of this screen. Only a non-empty url replaces
        // AppContext.UpgradeUrl, and errors are ignored.
        pubURL.setUrl(RequestConfig.SettingFragment_checkUodate.url.getValue());
        Map<String, String> map = new HashMap<String, String>();
        map.put(RequestConfig.SettingFragment_checkUodate.key.toString(), RequestConfig.SettingFragment_checkUodate.key.getValue());
        map.put(RequestConfig.SettingFragment_checkUodate.plat.toString(), RequestConfig.SettingFragment_checkUodate.plat.getValue());
        map.put(RequestConfig.SettingFragment_checkUodate.ver.toString(), RequestConfig.SettingFragment_checkUodate.ver.getValue());
        map.put(RequestConfig.SettingFragment_checkUodate.vtype.toString(), RequestConfig.SettingFragment_checkUodate.vtype.getValue());

        pubURL.setPostData(map);
        RequestTask mCheckTask = new RequestTask(mContext, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                Object result1 = result instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(result) : result.toString();
                LogUtils.i(result1);
                String url = result.optString("url");
                try {
                    if (!TextUtils.isEmpty(url)) {
                        AppContext.UpgradeUrl = url;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String error) {
            }
        }, false, "请稍后", "update");
        mCheckTask.execute(pubURL);
    }

    private void location() {
        // The citys preference is always rewritten. It holds {"userCity": city} on success and {}
        // on failure.
        GaodeMapInstance.getInstance().getLocationInfo(mContext, new GaodeMapInstance.LocationCallBack() {
            @Override
            public void result(boolean isSuccess, BLocation location) {
                try {
                    JSONObject object = new JSONObject();
                    if (isSuccess) {
                        object.put("userCity", location.city);
                    }
                    PreferenceUtils.getInstance().putString("citys", object instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(object) : object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions turns the raw result into the onPermissionsGranted and
        // onPermissionsDenied callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 动态权限申请
     */
    private void requestAllPermissions() {
        // All six permissions are requested together under request code 0. Both callbacks are
        // empty, so the results are not acted on in this class.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION};
        EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 0, perms).setRationale("权限申请")
                .setPositiveButtonText(R.string.yes).setNegativeButtonText(R.string.no).build());

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * 获取验证码
     */
    private void getVerificationCode() {
        final PubURL pubURL = new PubURL();
        // The captcha URL is built from the current app host. The response's yzm string is drawn
        // into img_yzm through CodeUtils; errors are shown as a toast.
        pubURL.setUrl(RequestConfig.getAppHost() + "/api/getVerificationCode");
        Map<String, String> headerData = new HashMap<>();
        headerData.put("Content-Type", "application/json;charset=UTF-8");
        headerData.put("eqid", AndroidUtil.getAesData(LoginActivity.this));
        pubURL.setHerderData(headerData);
        RequestTask requestTask=new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                try {
                    String yzm = result.getString("yzm");
                    img_yzm.setImageBitmap(CodeUtils.getInstance().createBitmap(yzm));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String error) {
                ToastUtil.showToast(LoginActivity.this, error);
            }
        }, false, "", "yzm");
        requestTask.execute(pubURL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key press is recorded for instrumentation, then handled by the default behavior.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 绑定service并连接
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LoginService.LoginBinder to get the service and attach the
            // listener. This happens only for the bind started by onCreate's splash branch.
            loginBinder = (LoginService.LoginBinder) service;
            Log.d("login", "登录onServiceConnected: " + service);
            loginService = loginBinder.getService();
            loginService.setLoginListener(new LoginService.LoginListener() {

                @Override
                public void requestLoginSuccess(String userName) {
                    Log.d("login", "服务收到返回了requestLoginSuccess: "+userName);
                    // A non-empty name starts the normal login flow with an empty password. An
                    // empty name goes straight to the main screen with the same extras that
                    // mHandler uses.
                    if (!TextUtils.isEmpty(userName)) {
                        mNameEt.setText(userName);
                        mPwdEt.setText("");
                        startLogin();
                    } else {
                        PreferenceUtils.getInstance().putBoolen("is_login_key", true);
                        String truePath = LoginActivity.this.getIntent().getStringExtra("truePath");
                        boolean isNotification = LoginActivity.this.getIntent().getBooleanExtra("isNotification", false);
                        AppManager.getAppManager().startActivity(mContext, new Intent(LoginActivity.this, TabActivity.class).putExtra("isNotification",isNotification).putExtra("fromwelcome", true).putExtra("truePath",truePath));
                        AppManager.getAppManager().finishActivity(LoginActivity.this);
                        mProgressDialog.dismiss();
                    }
                    // Success, and failure below, both unbind once and clear isBound, so onDestroy
                    // does not unbind again.
                    if (isBound) {
                        isBound = false;
                        unbindService(mConnection);
                    }
                }

                @Override
                public void requestLoginFailure(String message) {
                    mProgressDialog.dismiss();
                    if (isBound) {
                        isBound = false;
                        unbindService(mConnection);
                    }
                }

                @Override
                public void dismissLoading() {

                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The references are dropped and isBound is cleared, so onDestroy skips unbindService
            // after the service is lost.
            loginService = null;
            loginBinder = null;
            isBound = false;

        }
    };

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        // Each lifecycle override reports the activity's start or stop to instrumentation around
        // the default handling.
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
