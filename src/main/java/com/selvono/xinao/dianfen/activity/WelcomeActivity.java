/*
 * Shows a splash screen with a three-second skip countdown, then sends the user to the login page
 * or to the tabbed main screen, depending on a login attempt made in the meantime. onCreate loads
 * the cached splash image, requests a fresh one, and reads notification extras and any deep-link
 * URL. On a cold start it also asks the server for the policy page. That reply either forces the
 * login page, when the policy version changed, or calls routerHandle, which binds LoginService
 * according to the link scheme. The service listener writes the shared loginStatus, and whichever
 * of the countdown, the skip button or the policy branch reaches skipToLoginOrMain first decides
 * the target from that field.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.ScreenDataBean;
import com.selvono.xinao.dianfen.service.LoginService;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.RouterUtil;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.utils.AsyncTask;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tencent.smtt.sdk.CacheManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The login result is read only when skipToLoginOrMain runs. A login slower than the countdown
 * therefore leaves loginStatus at 0, which goes to the login page like a failure.
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Trace handle for the tracing hooks; nothing in this class reads it.
     */
    public NBSTraceUnit _nbs_trace;

    private LoginService loginService;

    private String scheme = null;
    /**
     * Set only in onCreate's non-notification branch. routerHandle reads it and is reached only
     * from the policy request started in that same branch, so it is set by then.
     */
    private Intent intent;
    /**
     * Query parameter "ticket" of an icom link. When it is non-empty, the service runs
     * getIcomToken instead of getCookie, and a successful login goes to LoginActivity rather than
     * TabActivity.
     */
    private String ticket;
    /**
     * Starts as the saved account name. An xinao.icrm link's allLoginMsg or the account returned
     * by a successful login can replace it. It is passed to getCookie and forwarded to
     * LoginActivity.
     */
    private String itCode;
    /**
     * The new version stays null if the policy reply fails or is never requested, and that null is
     * what gets forwarded.
     */
    private String newPolicyVersion, mOldPolicyVersion;
    /**
     * The "what" code the countdown handler posts to itself.
     */
    private final int UPDATE_TEAY_TIME = 103;
    private TextView mCountDownTextView;
    private boolean isNotification;
    private boolean isBound;
    /**
     * The link target and its itcode, parsed in onCreate and stashed on AppContext when the link
     * cannot be opened right away.
     */
    private String schemeUrl;
    String schemeItCode;
    private boolean isRequestLogin; //判断是不是要调用getCookie

    /**
     * Holds only the most recently created dialog; dismissDialog and onDestroy close that one.
     */
    private ProgressDialog mProgressDialog = null;
    private ImageView ivSplash;//启动页图片
    /**
     * The "truePath" extra, forwarded unchanged to TabActivity or LoginActivity.
     */
    private String path = "";
    /**
     * Seconds left on the countdown. Starting at 3, ticks at 0, 1 and 2 s show 3, 2 and 1, and the
     * tick at 3 s hands off.
     */
    private int delayTime = 3;
    /*
     *登录服务绑定时，请求登录获取返回的登录状态
     * 0：默认状态
     * 1：成功
     * 2：失败
     */
    private int loginStatus = 0;

    /**
     * 公司政策 是否需要显示
     */
    private boolean policyNeedShow = false;

    /**
     * Each tick reposts itself one second later until delayTime reaches 0. Setting handler to
     * null, after a skip click or in onDestroy, stops further ticks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_TEAY_TIME) {
                if (delayTime > 0) {
                    mCountDownTextView.setText("跳过 " + delayTime);
                    handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 1000);
                    delayTime--;
                } else {
                    skipToLoginOrMain();
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls return the new intent, but the intent field and the parsed
        // scheme values keep the launch intent's data.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ivSplash = (ImageView) findViewById(R.id.iv_splash);
        mCountDownTextView = (TextView) findViewById(R.id.start_skip_count_down);
        // Compared with the version in the policy reply to decide whether the policy must be
        // shown.
        mOldPolicyVersion = PreferenceUtils.getInstance().getString("policyVersion", "");
        loadStartImag();
        // Hands off at once, then drops pending ticks so the countdown cannot run the hand-off
        // again. The null handler also makes onDestroy skip its cleanup.
        mCountDownTextView.setOnClickListener(v -> {
            skipToLoginOrMain();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.removeMessages(UPDATE_TEAY_TIME);
                handler = null;
            }

        });
        clearWebView(); //清除WebView数据，避免会话重复

        // 统计打开应用事件
        if (AppContext.isInitZHUge) {
            ZhuGeUtil.track(this, "打开icrm产品");
        }

        //启动时获取启动页图片
        getUpdateImage("0");

        isNotification = getIntent().getBooleanExtra("isNotification", false);
        path = getIntent().getStringExtra("truePath");

        final Intent intent = new Intent(WelcomeActivity.this, LoginService.class);
        itCode = PreferenceUtils.getInstance().getString("save_name", "");
        PreferenceUtils.getInstance().getString("save_pwd", "");
        //是否是从通知栏进来
        if (isNotification) {
            // Notification launches skip link parsing and the policy check. Because ticket is null
            // here, the service logs in through getCookie with the saved itCode.
            isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 0);
        } else {

            Log.i("adjhfidjgdsjgb", "1");
            //获取启动intent中的Scheme
            this.intent = getIntent();
            scheme = this.intent.getScheme();

            String url = this.intent.getDataString();
            if (!TextUtils.isEmpty(url)) {
                String array[] = url.split("\\?url=");
                if (array.length == 2) {
                    if (array[1].contains("itcode")) {
                        String array2[] = array[1].split("itcode=");
                        if (array2.length == 2) {
                            schemeItCode = array2[1];
                            schemeUrl = array2[0];
                        }
                    } else {
                        schemeUrl = array[1];
                    }
                } else {
                    schemeUrl = "";
                }
            }
            //启动页被带到前台（重复实例化）时执行这里的逻辑
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // Already logged in: the splash closes with no countdown.
                if (AppContext.logined) {
                    finish();
                } else if ("icom".equals(scheme)) {
                    //icom进行登录
                    ticket = this.intent.getData().getQueryParameter("ticket");
                    //ticket 返回空
                    if (TextUtils.isEmpty(ticket)) {
                        // The link is followed only when its itcode matches the saved account
                        // ignoring case (for example "AB12" against "ab12") and it carries a URL.
                        // Otherwise it is stashed on AppContext and loginStatus 2 sends the
                        // countdown to the login page.
                        if (!(itCode.equalsIgnoreCase(schemeItCode) && !TextUtils.isEmpty(schemeUrl))) {
                            AppContext.schemeUrl = schemeUrl;
                            AppContext.schemeItCode = schemeItCode;
                            loginStatus = 2;
                        } else {
                            if (PreferenceUtils.getInstance().getBoolean("is_login_key", false)) { //已经登录了，则直接加载schemeUrl
                                RouterUtil.toWebNoTitle(this, schemeUrl);
                            } else {//未登录，则保存schemeUrl，暂不加载
                                AppContext.schemeUrl = schemeUrl;
                                AppContext.schemeItCode = schemeItCode;
                            }
                            // finish runs before the tick posted below, so that tick meets the
                            // isFinishing guard in skipToLoginOrMain and does nothing.
                            finish();
                        }
                    } else {
                        showDialog(this, null, false, "正在进行用户认证！");
                        isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                    }
                    handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 0);
                } else {
                    finish();
                }
            } else if (scheme == null && AppContext.logined) {
                finish();
            } else {
                // The policy reply starts the login routing, so no login is attempted until it
                // arrives.
                getUpdateImage("2");
                if (handler != null)
                    handler.sendEmptyMessageDelayed(UPDATE_TEAY_TIME, 0);
            }
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 加载启动页图片
     */
    private void loadStartImag() {
        // Glide's cache key includes the signature, so a new stored md5 forces a reload even when
        // the URL is unchanged. bg_splash is shown when the load fails or the URL is null.
        String START_URL = PreferenceUtils.getInstance().getString("startIcon", "");
        String signatureKey = PreferenceUtils.getInstance().getString("startIconSignature", "");
        LogUtils.i("signatureKey= " + signatureKey);
        Glide.with(this).load(START_URL)
                .apply(new RequestOptions()
                        .signature(new ObjectKey(signatureKey))
                        .error(R.mipmap.bg_splash)
                        .fallback(R.mipmap.bg_splash))
                .into(ivSplash);

    }

    /**
     * 处理路由地址
     */
    private void routerHandle() {
        // The policy answer may come after the splash has handed over and closed.
        if (isFinishing()) {
            return;
        }
        final Intent intent = new Intent(WelcomeActivity.this, LoginService.class);
        // An xinao.icrm link binds only when its extras carry a non-empty allLoginMsg. Otherwise
        // loginStatus stays 0 and the countdown ends on the login page.
        if ("xinao.icrm".equals(scheme)) {
            Bundle b = this.intent.getExtras();
            String allLoginMsg = (null != b) ? b.getString("allLoginMsg") : null;
            if (allLoginMsg != null && !"".equals(allLoginMsg)) {
                showDialog(this, null, false, "正在进行用户认证！");
                itCode = allLoginMsg;
                isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } else if ("icom".equals(scheme)) {
            ticket = this.intent.getData().getQueryParameter("ticket");
            //ticket 返回空
            if (TextUtils.isEmpty(ticket)) {
                // Same matching rule as the brought-to-front branch. Here, though, a matching link
                // stays stashed and binds the service for a getCookie login with the saved itCode
                // instead of opening the page.
                if (!(itCode.equalsIgnoreCase(schemeItCode) && !TextUtils.isEmpty(schemeUrl))) {//链接
                    AppContext.schemeUrl = schemeUrl;
                    AppContext.schemeItCode = schemeItCode;
                    loginStatus = 2;
                } else {
                    AppContext.schemeUrl = schemeUrl;
                    AppContext.schemeItCode = schemeItCode;
                    isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                }
            } else {
                showDialog(this, null, false, "正在进行用户认证！");
                isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            // Other launches log in again only when an earlier hand-off to TabActivity set
            // is_login_key.
            if (PreferenceUtils.getInstance().getBoolean("is_login_key", false)) { //判断是否已经登录
                isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                loginStatus = 2;
            }
        }
    }

    /**
     * 获取欢迎页图片
     */
    private void getUpdateImage(final String type) {
        // Posts the screen type to the OPENSCREEN endpoint. A null bean or a false status triggers
        // neither branch. For type "2" routing then never starts, and the countdown ends on the
        // login page with loginStatus 0.
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.OPENSCREEN.url.getValue());
        url.setRequestType(RequestConfig.OPENSCREEN.requestType.getValue());
        Map<String, String> map = new HashMap<String, String>();
        // 0为启动页 2为公司政策页
        map.put(RequestConfig.OPENSCREEN.userType.toString(), type);
        url.setPostData(map);
        new RequestTask(this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject obj) {
                try {
                    Gson gson = new Gson();

                    String json = NBSJSONObjectInstrumentation.toString(obj);
                    ScreenDataBean dataBean = NBSGsonInstrumentation.fromJson(gson, json, ScreenDataBean.class);
                    if (dataBean != null && dataBean.getStatus()) {

                        if ("0".equals(type)) {
                            // The reply carries an image path that is prefixed with the app host.
                            // The stored URL is then preloaded to compute its signature.
                            String START_URL = AppContext.getInstance().getAppHost() + dataBean.getDetail().getImages();
                            PreferenceUtils.getInstance().putString("startIcon", START_URL);
                            preLoadSplashImg(mContext);
                        } else {
                            newPolicyVersion = dataBean.getDetail().getVersion();
                            String downUrl = AppContext.getInstance().getAppHost() + dataBean.getDetail().getImages();
                            String policyUrl = dataBean.getDetail().getHpageAddress();

                            PreferenceUtils.getInstance().putString("downUrl", downUrl);
                            PreferenceUtils.getInstance().putString("policyUrl", policyUrl);
                            // A changed version skips the login attempt and goes straight to
                            // LoginActivity with isShowPolicy true. The countdown's later tick
                            // then hits the isFinishing guard.
                            if (!mOldPolicyVersion.equals(newPolicyVersion)) {
                                //政策更新了则显示
                                policyNeedShow = true;
                                loginStatus = 2;
                                skipToLoginOrMain();
                            } else {
                                policyNeedShow = false;
                                routerHandle();
                            }
                        }
                    }

                } catch (Exception e) {
                    // 公司政策
                    if ("2".equals(type)) {
                        policyNeedShow = false;
                        routerHandle();
                    }
                }


            }

            @Override
            public void responseException(String e) {
                // 公司政策
                if ("2".equals(type)) {
                    policyNeedShow = false;
                    routerHandle();
                }
            }
        }, false, null, "bubble").execute(url);

    }

    private LoginService.LoginBinder loginBinder;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the login starts: a ticket goes to getIcomToken, otherwise getCookie
            // with itCode. isRequestLogin records the cookie attempt for LoginActivity.
            loginBinder = (LoginService.LoginBinder) service;
            Log.d("WelcomeActivity", "开屏页onServiceConnected: " + service);
            loginService = loginBinder.getService();
            if (loginService != null) {
                if (!TextUtils.isEmpty(ticket)) {
                    loginService.getIcomToken(ticket);
                } else {
                    isRequestLogin = true;
                    loginService.getCookie(itCode);
                }
            }

            // The callbacks only set loginStatus and itCode; navigation still waits for the
            // countdown or another hand-off.
            loginService.setLoginListener(new LoginService.LoginListener() {

                @Override
                public void requestLoginSuccess(String tempItcode) {
                    loginStatus = 1;
                    // 以登录返回的账号为准
                    if (!TextUtils.isEmpty(tempItcode)) {
                        itCode = tempItcode;
                    }
                }

                @Override
                public void requestLoginFailure(String msg) {
                    loginStatus = 2;
                }

                @Override
                public void dismissLoading() {
                    dismissDialog();
                }


            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears references; loginStatus keeps its last value.
            loginService = null;
            loginBinder = null;
        }

    };

    /**
     * 显示登录进度框
     */
    private void showDialog(Context context, AsyncTask task, boolean cancelable, String tipMessge) {
        mProgressDialog = ProgressDialog.createDialog(context, task, cancelable);
        mProgressDialog.setMessage(getString(R.string.txt_is_login));
        mProgressDialog.show();
    }

    /*
     *取消登录进度框
     */
    private void dismissDialog() {
        if (null != mProgressDialog && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // Clears the crash-log flag on every resume.
        PreferenceUtils.getInstance().remove("is_save_crash_log");
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onDestroy() {
        // Removing messages stops ticks from running against a destroyed screen. Unbinding happens
        // only when bindService reported success.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(UPDATE_TEAY_TIME);
            handler = null;
        }
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Deletes only the direct children of the cache directory, then the two WebView database
     * names.
     */
    private void clearWebView() {
        // 删除X5内核缓存文件及WebView数据库
        File dir = CacheManager.getCacheFileBaseDir();
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File item : dir.listFiles()) {
                item.delete();
            }
            dir.delete();
        }
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
    }

    /**
     * 跳转登陆页面，或者首页
     */
    private void skipToLoginOrMain() {
        // The tick, the skip button, the policy branch and ticks posted after finish can all reach
        // here. This guard keeps it to a single hand-off.
        if (isFinishing()) {
            return;
        }
        // Status 1 with a ticket goes to LoginActivity with isFromIcome. Status 1 without a ticket
        // goes to TabActivity. Status 0 or 2 goes to LoginActivity with the status attached.
        if (loginStatus == 1) {
            //登录成功则直接跳转到首页
            dismissDialog();
            PreferenceUtils.getInstance().putBoolen("isFirstLauncher", true);
            if (!TextUtils.isEmpty(ticket)) {
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class)
                        .putExtra("isFromIcome", true)
                        .putExtra("itCode", itCode)
                        .putExtra("isShowPolicy", policyNeedShow)
                        .putExtra("policyVersion", newPolicyVersion));
            } else {
                startActivity(new Intent(WelcomeActivity.this, TabActivity.class).
                        putExtra("isNotification", isNotification).putExtra("fromwelcome", true).putExtra("truePath", path));
                // This flag is what lets routerHandle log in again on the next launch.
                PreferenceUtils.getInstance().putBoolen("is_login_key", true);
            }

            finish();
        } else {
            //登录失败则跳转到登录页面
            dismissDialog();
            PreferenceUtils.getInstance().putBoolen("isFirstLauncher", true);
            startActivity(new Intent(WelcomeActivity.this, LoginActivity.class).putExtra("fromwelcome", true)
                    .putExtra("isLoginStatus", loginStatus).putExtra("isNotification", isNotification).putExtra("truePath", path)
                    .putExtra("itCode", itCode).putExtra("isRequestLogin", isRequestLogin)
                    .putExtra("isShowPolicy", policyNeedShow)
                    .putExtra("policyVersion", newPolicyVersion));
            finish();

        }

    }

    /**
     * Skips the memory and disk caches so the image is fetched again. When it is ready, its bitmap
     * md5 is stored as startIconSignature for loadStartImag on the next launch. Returning false
     * lets Glide finish normally, and submit() loads without a view.
     */
    public void preLoadSplashImg(Context context) {
        String START_URL = PreferenceUtils.getInstance().getString("startIcon", "");
        Glide.with(context).load(START_URL)
                .apply(new RequestOptions().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        LogUtils.i("onResourceReady= ");
                        //加载完毕保存md5值
                        try {
                            Bitmap bitmap = ImageUtils.drawable2Bitmap(resource);
                            String signatureKey = BitmapUtil.getMd5(bitmap);
                            LogUtils.i("START_md5= " + signatureKey);
                            PreferenceUtils.getInstance().putString("startIconSignature", signatureKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }).submit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to the tracing hooks before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // The restart, start and stop overrides only wrap the superclass call with tracing hooks.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();

    }

    @Override
    public void onStart() {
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
