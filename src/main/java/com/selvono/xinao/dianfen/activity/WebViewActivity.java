/*
 * Hosts a full-screen WebView that loads the page path given in the launching intent, after
 * copying the login cookies into the WebView cookie store, and exposes nine Java objects to the
 * page's JavaScript. Native code answers the page by loading "javascript:" URLs, mostly through
 * callBackHtml, which posts onto the main-thread mHandler. That same handler is given to the JS
 * objects; its messages carry a JSON string that is kept in currentMsg and trigger contact
 * permission requests, the contact picker or contact inserts. onActivityResult later reads
 * currentMsg to find the callback name for a picked contact. A broadcast receiver tracks
 * connectivity to reload the page or show the no-network view, forwards picked users to KndFunc,
 * and opens another instance of this activity for a local unzipped page.
 */
package com.selvono.xinao.dianfen.activity;

import ando.file.selector.FileSelector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.NoNetCallback;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.AddContactBean;
import com.selvono.xinao.dianfen.entity.Contact;
import com.selvono.xinao.dianfen.js.AccessoryFunc;
import com.selvono.xinao.dianfen.js.CalendarFunc;
import com.selvono.xinao.dianfen.js.CaptureFunc;
import com.selvono.xinao.dianfen.js.Cloundvolfunc;
import com.selvono.xinao.dianfen.js.KndFunc;
import com.selvono.xinao.dianfen.js.QcodeFunc;
import com.selvono.xinao.dianfen.js.RecordingFunc;
import com.selvono.xinao.dianfen.js.SQLiteFunc;
import com.selvono.xinao.dianfen.js.VideoFunc;
import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.FileUtil;
import com.selvono.xinao.dianfen.utils.NetUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.SoftKeyBoardListener;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.widget.RelativeLayoutEx;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.utils.CommonComposite;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity{

    /**
     * 选择地点请求码
     */
    public static final int REQUEST_CODE_SELECTED_LOCATION = 0x100;
    /**
     * 选择联系人请求码
     */
    public static final int REQUEST_CODE_SELECTED_CONTACT = 0x101;
    /**
     * 选择Image请求码
     */
    public static final int REQUEST_CODE_GET_IMAGE = 999;

    /**
     * Result code that, when delivered to launcher, makes the page run getRequestdata with the
     * returned "moduleName" extra; other result codes are ignored there.
     */
    public static final int RESULT_CODE_REFRESH = 16;

    public NBSTraceUnit _nbs_trace;

    private Context mContext;
    private WebView mWebView;
    private RelativeLayout mRelativeLayout;
    private ImageView mProgressImage;
    private KndFunc mKndFunc;
    /**
     * Assigned in onCreate; load404 and onReceivedTitle load this page in place of the WebView's
     * built-in error screen.
     */
    private String errorUrl_404;
    /**
     * 当前msg
     */
    private String currentMsg;
    /**
     * When non-null, every onActivityResult call is passed to it before this activity's own
     * handling.
     */
    private FileSelector fileSelector;
    /**
     * Read from the "id" extra, defaulting to 0, and handed to KndFunc in initJSExeLocaMethod.
     */
    protected int eventId;
    /**
     * Starts false and is recomputed on every broadcast the receiver gets, whatever its action;
     * until the first one arrives, onPageFinished skips showSuccess and the reload listener only
     * shows the no-network toast.
     */
    private boolean isNetConnect;
    /**
     * Page loaded at start, on reconnect and on reload; load404 compares failing request URLs
     * against it by exact string.
     */
    private String htmlPath;
    private RelativeLayoutEx mMainLayout;
    /**
     * How far the WebView was shifted up when the keyboard opened; the touch listener adds it back
     * so mWebLastTouchY stays in unshifted coordinates.
     */
    private int mOffsetY;
    /**
     * Raw screen Y of the last finger lift, used to decide how far to shift the WebView when the
     * keyboard appears.
     */
    private int mWebLastTouchY;
    private String turnPath;
    private String arg;
    private int lastOffset = -1;
    /**
     * Set at the end of onCreate by LoadSir; shows either the page or NoNetCallback.
     */
    private LoadService loadService;

    /**
     * Registered in onCreate before initJSExeLocaMethod passes it to KndFunc;
     * registerForActivityResult has to be called before the activity starts, so it cannot move
     * later.
     */
    ActivityResultLauncher<Intent> launcher;

    /**
     * 设置打开文件选择器
     *
     * @param fileSelector
     */
    public void setFileSelector(FileSelector fileSelector) {
        // Stored so that onActivityResult can hand picker results back to the selector.
        this.fileSelector = fileSelector;
    }

    /**
     * With an empty value callBackHtml emits "getRequestdata();", so the page function runs with
     * no argument.
     */
    public void OnTempClick(View view){
            callBackHtml("getRequestdata","");

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // NBS tracing starts before super.onCreate and is closed by activityCreateEndIns at the
        // end of this method.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // Must run before initJSExeLocaMethod, otherwise KndFunc would receive a null launcher.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_CODE_REFRESH)
            {
                callBackHtml("getRequestdata",result.getData().getStringExtra("moduleName"));
            }
        });

        // 设置透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Layout has to be set before initView looks up its views by id.
        setContentView(R.layout.activity_webview);
        ImmersionBar.with(this).statusBarColor(R.color.color_FFFFFF).statusBarDarkFont(true).init();

        mContext = WebViewActivity.this;
        // Missing extras give 0 for the id and null for arg.
        eventId = getIntent().getIntExtra("id",0);
        arg = getIntent().getStringExtra("arg");
        errorUrl_404 = "http://app.example/app-newBusiness/downloadpage/downloadpage/#/nofoundpage";
        // Fills mWebView and the layouts; initWebView, clearCache and initJSExeLocaMethod all use
        // them, so this call comes first.
        initView();

        // The flag is reset to false before clearing, so the cache is wiped once each time some
        // other code sets it to true.
        if (PreferenceUtils.getInstance().getBoolean("isFirstLauncher",false)){
            PreferenceUtils.getInstance().putBoolen("isFirstLauncher",false);
            clearCache();
        }

        initWebView();

        // Runs after initWebView, so it overrides the debuggable-build enable there and debugging
        // ends up off in every build.
        WebView.setWebContentsDebuggingEnabled(false);  // 关闭WebView调试模式

        // JavaScript objects are added before the first loadUrl so they are visible to the first
        // page.
        initJSExeLocaMethod();
        initWebviewClient();
        initReceiver();
        htmlPath = getIntent().getStringExtra("htmlPath");

        // Each cookie is written as "name=value;domain=d" and set against its own domain string;
        // for name "sid", value "v1" and domain "d" the header string is "sid=v1;domain=d".
        if (RequestTask.mCookies != null && RequestTask.mCookies.size() >0) {
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            }
            for (int i = 0; i < RequestTask.mCookies.size(); i++) {
                String cookieString = RequestTask.mCookies.get(i).getName() + "=" + RequestTask.mCookies.get(i).getValue() + ";" + "domain=" + RequestTask.mCookies.get(i).getDomain();
                CookieManager.getInstance().setCookie(RequestTask.mCookies.get(i).getDomain(), cookieString);
            }
            CookieSyncManager.getInstance().sync();
        }
        // A second cookie source, RequestTask.cookieLst, whose raw strings are all set against
        // ConstantConfig.loginUrl.
        syncCookieToWebView(RequestTask.cookieLst);
        // Loaded only after both cookie copies so the first request carries them.
        mWebView.loadUrl(htmlPath);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();

        // Wraps this activity's content; a tap on the no-network view reloads htmlPath only when
        // the last broadcast reported a connection.
        loadService  = LoadSir.getDefault().register(WebViewActivity.this, new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                if(isNetConnect!= true){
                    ToastUtil.setToast(WebViewActivity.this,"当前网络不可用，请检查您的网络设置",Toast.LENGTH_SHORT);
                }else {
                    mWebView.loadUrl(htmlPath);
                }
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * From Lollipop it lays content out behind a fully transparent status bar; on KitKat it only
     * falls back to the translucent-status flag.
     */
    private void setStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();

        // KndFunc is refreshed each time the activity returns to the foreground.
        if (mKndFunc !=null) {
            mKndFunc.refresh();
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * createInstance has to precede CookieSyncManager.getInstance, which fails without it; a null
     * list only turns cookie acceptance on and syncs.
     */
    private void syncCookieToWebView(List<String> cookies)  {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (cookies != null) {
            for (String cookie: cookies) {
                cookieManager.setCookie(ConstantConfig.loginUrl, cookie);
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Receiver is not exported, so only this app's broadcasts and system ones reach it; onDestroy
     * unregisters it. A sticky connectivity broadcast can arrive right after registration, which
     * the receiver checks for.
     */
    private void initReceiver(){
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(PubConstant.ADD_PEOPLE_OK);
        mFilter.addAction("turnaction");
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(this, receiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Views come from activity_webview; later code uses them without null checks.
     */
    private void initView() {
        mMainLayout = (RelativeLayoutEx) findViewById(R.id.layout_main);
        mWebView = (WebView) findViewById(R.id.webview);
        mRelativeLayout = (RelativeLayout)findViewById(R.id.webview_load_view);
        mProgressImage = (ImageView)findViewById(R.id.loading_dialog_view);
    }

    private void initWebviewClient() {
        NBSWebViewClient newClient = new NBSWebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the loading view at page start as well, so it is not visible during loads.
                startAnimation();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stopAnimation();
                // Shows the page layer only if LoadSir is registered and the last broadcast
                // reported a connection.
                if(null != loadService && isNetConnect) {
                    loadService.showSuccess();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only the "tel1:" scheme is handled natively; returning false for every other URL
                // lets the WebView load it itself.
                if (url.startsWith("tel1:")) {
                    try {
                        String tel = url.substring("tel1:".length());
                        // "tel1:" with nothing after it is still consumed, so nothing loads and no
                        // call starts.
                        if (TextUtils.isEmpty(tel)) {
                            return true;
                        }
                        // One number dials directly; a comma list such as "tel1:123,456" becomes
                        // ["123", "456"] and is offered for selection.
                        if (!tel.contains(",")) {
                            Util.goCallPhone(WebViewActivity.this, tel);
                        } else {
                            String[] number = tel.split(",");
                            Util.selectCallPhone(WebViewActivity.this, number);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load rather than proceeding.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //过滤favicon.ico 返回一个空的 WebResourceResponse
                if (!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                //过滤favicon.ico 设置内容为空
                if (url.toLowerCase().contains("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Favicon failures are only logged; for other requests, 404 and 500 go to load404,
                // which acts only if the request is the main page.
                if(!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico")){
                    Log.d("WebViewActivity", "favicon.ico 请求错误" + errorResponse.getStatusCode() + errorResponse.getReasonPhrase());

                }else{
                    int statusCode = errorResponse.getStatusCode();
                    System.out.println("onReceivedHttpError code = " + statusCode);
                    if (404 == statusCode || 500 == statusCode) {
                        load404(view,request);// 避免出现默认的错误界面
                    }
                }


                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                int errorCode = error.getErrorCode();
                System.out.println("onReceivedHttpError code = " + errorCode);
                // Only host lookup, connection and timeout failures switch to the error page;
                // other error codes keep the default handling.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    load404(view,request);// 避免出现默认的错误界面
                }
            }
        };

        // mWebView is declared as WebView, so the check holds for any non-null view and the client
        // is installed through NBSWebLoadInstrument.
        if(mWebView instanceof WebView) {
            NBSWebLoadInstrument.setWebViewClient(mWebView, newClient);
        } else {
            mWebView.setWebViewClient(newClient);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // onReceivedHttpError is only delivered from Android M, so older versions detect
                // failed pages by their title instead; a title like "Error loading" or "500"
                // triggers the error page.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        // Blank page first clears the current content before the error page loads.
                        view.loadUrl("about:blank");// 避免出现默认的错误界面
                        view.loadUrl(errorUrl_404);
                    }
                }
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the space requested, so a request of 5 MB gets a 10 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin is granted location access, without the choice being retained for
                // later.
                callback.invoke(origin, true, false);

                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Same doubling for the database quota, based on the estimated size.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }


        });
    }

    /**
     * 主页面加载失败时显示错误页
     */
    private void load404(WebView view, WebResourceRequest request) {
        // Exact string match: a failing image or script, or a main request whose URL string
        // differs from htmlPath, leaves the page as is.
        if (htmlPath.equals(request.getUrl().toString())) {
            view.loadUrl("about:blank");
            view.loadUrl(errorUrl_404);
        }
    }

    /**
     * All three registered actions arrive here on the main thread; the connection state is
     * captured before and after so a reconnect can be detected.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasConnected = isNetConnect;
            isNetConnect = NetUtils.isConnected(WebViewActivity.this);
            if(PubConstant.ADD_PEOPLE_OK.equals(action)){
                Bundle bundle = intent.getExtras();
                // The serializable "list" extra is handed unchanged to KndFunc.confirmUsers.
                List result = (List) bundle.getSerializable("list");
                mKndFunc.confirmUsers(result);
            }else if("turnaction".equals(action)){
                boolean isNotification = intent.getBooleanExtra("isNotification",false);
                String truePath = intent.getStringExtra("truePath");
                // Plain string concatenation with no separator added; the new activity gets only
                // htmlPath, so its id defaults to 0 and its arg is null.
                turnPath = FilePathUtils.getDefaultUnzipFile()+truePath;
                Intent intentActionView = new Intent(WebViewActivity.this,WebViewActivity.class);
                intentActionView.putExtra("htmlPath",turnPath);

                AppManager.getAppManager().startActivity(WebViewActivity.this, intentActionView);
            }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){

                if(isNetConnect){
                    // Reloads only on a change from disconnected to connected and not for the
                    // sticky broadcast delivered at registration, which would repeat onCreate's
                    // load.
                    if(null != mWebView && !wasConnected && !isInitialStickyBroadcast()) {
                        mWebView.loadUrl(htmlPath);
                    }
                }else{
                    // Any broadcast reporting no connection switches to the no-network view.
                    loadService.showCallback(NoNetCallback.class);
                }
            }
        }
    };

    private void initWebView() {
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setTextZoom(100);
        //设置WebView属性，能够执行Javascript脚本
        WebSettings webSettings = mWebView.getSettings();
        //android webview中的userAgent请求头用来提供基本的手机设备信息
        webSettings.setUserAgentString(webSettings.getUserAgentString() + ";Android");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One private "database" directory serves both the Web SQL and geolocation databases.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");


        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            // Lets pages loaded from file URLs, such as the unzipped local pages, make requests to
            // any origin.
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // 不使用缓存
        webSettings.setAppCacheEnabled(false);
        webSettings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheMaxSize(0);

        // Enables remote debugging only for debuggable builds; onCreate turns it off again
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        // Height is fixed to the display height in pixels rather than following the parent.
        params.height = getResources().getDisplayMetrics().heightPixels;
        mWebView.setLayoutParams(params);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift the raw Y is stored; when the keyboard is already up, the current
                // shift is added back. Returning false leaves the touch to the WebView.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebLastTouchY = (int) event.getRawY();
                    if (mMainLayout.isShow) {
                        mWebLastTouchY += mOffsetY;
                    }
                }

                return false;
            }
        });

        mMainLayout.setKeyboardListener(new RelativeLayoutEx.KeyboardListener() {
            @Override
            public void onKeyboardStateChange(boolean isShow) {
                // Runs 10 ms later on the calling thread's looper, after RelativeLayoutEx has
                // reported the new state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isShow) {

                            // Target is the touch Y plus a 150 px margin, capped at the layout
                            // height; the shift is how far that lies below the visible area.
                            // Height 2000, keyboard 800, touch 1500: target 1650, visible 1200,
                            // shift 450.
                            int offsetY = mWebLastTouchY + 150;
                            if ((offsetY) > mMainLayout.mHeight) {
                                offsetY = mMainLayout.mHeight;
                            }
                            mOffsetY = offsetY - (mMainLayout.mHeight - mMainLayout.mKeyboardHeight);

                            // Touches already above the keyboard give a negative value, clamped to
                            // 0, so the WebView does not move.
                            if (mOffsetY < 0) {
                                mOffsetY = 0;
                            }
                            if (mOffsetY > 0) {
                                // The shift is applied only if the keyboard is still shown when
                                // the delayed task runs.
                                if (mMainLayout.isShow) {
                                    mWebView.offsetTopAndBottom(-mOffsetY);
                                    lastOffset = mOffsetY;
                                }
                            }
                        }

                    }
                }, 10);
            }
        });
        SoftKeyBoardListener.setListener(WebViewActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // The page functions openKeybord and closeKeybord are called with no argument on
                // each keyboard change.
                callBackHtml("openKeybord","");
            }

            @Override
            public void keyBoardHide(int height) {
                callBackHtml("closeKeybord","");
            }
        });
        mWebView.setOnLongClickListener(v -> {
            WebView.HitTestResult result = mWebView.getHitTestResult();
            // Only image and image-link hits show the save dialog; returning false elsewhere keeps
            // default long-press behavior.
            if(result.getType() != WebView.HitTestResult.IMAGE_TYPE && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                return false;
            }
            new AlertDialog.Builder(this)
                    .setItems(new String[]{"保存图片",}, (dialog, which) -> {

                        // For these hit types the extra is the image URL or data URI; decoding and
                        // file writing run on a new thread off the main thread.
                        String src = result.getExtra();
                        Log.e("BaseActivity", " 获取到的图片地址为  ：" + src);
                        new Thread(() -> saveImage(src)).start();
                    }).show();
            return true;
        });
    }

    /**
     * Runs on a background thread, so every toast goes through runOnUiThread. The file name uses
     * the yyyyMMddHHmmss pattern, so two saves within one second produce the same name and the
     * second write replaces the first file.
     */
    public void saveImage(String src) {
        try {
            Bitmap bitmap = webData2bitmap(src);
            if(bitmap != null) {
                save2Album(bitmap, new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".jpg");
            } else {
                runOnUiThread(() -> Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        }
    }

    /**
     * Values that URLUtil accepts as URLs are fetched through BitmapUtil; anything else is taken
     * as a data URI and the text after its first comma is base64-decoded. Input with no comma
     * throws, and saveImage turns that into a failure toast.
     */
    public Bitmap webData2bitmap(String data) {
        if(URLUtil.isValidUrl(data)) { // 图像数据为 http URL
            return BitmapUtil.getBitmap(data);
        } else { // 图像数据为 base64
            String[] split = data.split(",");
            byte[] bytes = Base64.decode(split[1], Base64.DEFAULT);
            return NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    /**
     * Writes a quality-100 JPEG into the public DCIM directory, then sends a media-scan broadcast
     * so the image shows up in galleries.
     */
    private void save2Album(Bitmap bitmap, String imgName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), imgName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            runOnUiThread(() -> {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed a second time here; any exception from that close,
                // including a null stream when opening failed, is swallowed.
                out.close();
            } catch (Exception e) {
            }
        }
    }

    private void clearCache(){
        // Drops back history, form autofill data and the cache, including its disk files.
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);
    }

    private void initJSExeLocaMethod() {
        // All nine objects share mHandler and mWebView; only KndFunc is kept in a field, for
        // refresh, confirmUsers and close.
        CaptureFunc captureFunc = new CaptureFunc(mContext, mHandler, mWebView);
        CalendarFunc calendarFunc = new CalendarFunc(mContext, mWebView,mHandler);
        RecordingFunc recordingFunc = new RecordingFunc(mContext, this,mWebView, mHandler);
        VideoFunc videoFunc = new VideoFunc(mContext, mHandler, mWebView);
        mKndFunc = new KndFunc(mContext, mHandler, mWebView,launcher);

        mKndFunc.setEventId(eventId);
        mKndFunc.setArg(arg);
        QcodeFunc qcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
        Cloundvolfunc cloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
        SQLiteFunc sqLiteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
        AccessoryFunc accessoryFunc = new AccessoryFunc(mContext,mHandler,mWebView);
        // Each object is reachable from page JavaScript under the exact name given here, so
        // renaming one breaks the page calls that use it.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendarFunc,"calendarfunc");
        mWebView.addJavascriptInterface(recordingFunc,"recordingfunc");
        mWebView.addJavascriptInterface(videoFunc,"videofunc");
        mWebView.addJavascriptInterface(captureFunc,"capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc,"qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc,"cloundvolfunc");
        mWebView.addJavascriptInterface(sqLiteFunc,"sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc,"accessoryfunc");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver, then closes KndFunc and cancels pending requests held by
        // CommonComposite.
        unregisterReceiver(receiver);
        mKndFunc.close();

        CommonComposite.getInstance().cancelAll();

    }

    /**
     * 隐藏加载视图
     */
    private void startAnimation() {
        mRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * 停止动画
     */
    private void stopAnimation() {

        mRelativeLayout.setVisibility(View.GONE);
        // Stops any animation on the progress image and hides the loading view.
        mProgressImage.clearAnimation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The page's goBack function is called, then the key is still handed to the
                // superclass.
                mWebView.loadUrl("javascript:goBack()");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Without super, back never finishes the activity by itself; the page's PpPageBack
        // function decides what happens.
        mWebView.loadUrl("javascript:PpPageBack()");
        return;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("webactivity","onActivityResult");
        // Order matters: the file selector sees every result first, result 0x30 finishes the
        // activity but does not stop the rest of this method, and a null data intent reports an
        // empty photo for any request code.
        if (fileSelector != null) {
            fileSelector.obtainResult(requestCode, resultCode, data);
        }

        if (resultCode == 0x30) {
            WebViewActivity.this.finish();
        }
        if (data == null) {
            // The concatenation yields "photoFinish('')", an empty result for the page.
            mWebView.loadUrl("javascript:KND.NativeCb.photoFinish(''" + ")");
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SELECTED_LOCATION:
                String loc = "";
                if (data != null) {
                    loc = data.getStringExtra("location");
                }
                // JSONObject.quote wraps and escapes the location as a string literal before it is
                // placed in the script.
                mWebView.loadUrl("javascript:ft.enn.nsAddress(" + JSONObject.quote(loc) + ")");
                break;
            case REQUEST_CODE_SELECTED_CONTACT:
                // The callback name comes from currentMsg, which the handler set when it opened
                // the picker; the contact text is sent to sCallback.
                Contact contact = getContacts(data);
                if (contact != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(currentMsg);
                        String sCallback = jsonObject.optString("sCallback");
                        String fCallback = jsonObject.optString("fCallback");
                        callBackHtml(sCallback, contact.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case REQUEST_CODE_GET_IMAGE:
                try {

                    // 获取图片路径
                    String imgPath = FileUtil.getFileAbsolutePath(this, data.getData());
                    // 根据图片路径，获取图片的名称，大小，路径，base64数据
                    File sourcePhoto = new File(imgPath);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("imgName", sourcePhoto.getName());
                    jsonObject.put("size", sourcePhoto.length());
                    jsonObject.put("imgPath", imgPath);
                    jsonObject.put("imgData", FileUtil.encodeBase64File(imgPath));
                    // Undoes the escaped slashes org.json writes, so "a\/b.jpg" becomes "a/b.jpg"
                    // before the text is wrapped in single quotes.
                    String imgStr = jsonObject.toString().replaceAll("\\\\/", "/");
                    // From KitKat evaluateJavascript runs the script directly; older versions fall
                    // back to loadUrl.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript("javascript:KND.NativeCb.photoFinish('" + imgStr + "')", null);
                    } else {
                        mWebView.loadUrl("javascript:KND.NativeCb.photoFinish('" + imgStr + "')");
                    }

                } catch (JSONException e) {
                    // On either failure the page receives an empty photo result and the error is
                    // shown in a toast.
                    mWebView.loadUrl("javascript:KND.NativeCb.photoFinish(''" + ")");
                    Toast.makeText(this, "JSONException", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (Exception e) {
                    mWebView.loadUrl("javascript:KND.NativeCb.photoFinish(''" + ")");
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                }
                break;
            default:
                break;
        }

    }

    /**
     * Value must not be null, since replaceAll is called on it before anything else. The script is
     * posted to the main-thread handler because the WebView is only touched from that thread.
     */
    private void callBackHtml(final String name, final String value) {
        String dealwithcharStr = value.replaceAll("\\\\/", "/").replaceAll("\\\"","\\\\\"");
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    // Empty value calls name() with no argument; otherwise the escaped value is
                    // wrapped in single quotes, so the value it's becomes name('it\'s').
                    if (TextUtils.isEmpty(value)){
                        mWebView.loadUrl("javascript:" + name +"();");
                    }else {
                        mWebView.loadUrl("javascript:" + name + "('" + convertChar(value) + "');");
                    }

                }
            }
        });
    }

    private String convertChar(String input){
        // Prefixes each double and single quote with a backslash and removes the literal four
        // characters backslash-r-backslash-n, not real line breaks; a"b becomes a\"b.
        return input.replaceAll("\"","\\\\\"").replaceAll("\'","\\\\'").replace("\\r\\n","");
    }

    /**
     * 获取联系人信息
     *
     * @param data
     * @return
     */
    private Contact getContacts(Intent data) {
        // Returns null only when there is no intent or URI; otherwise a Contact comes back, with
        // empty name and phone if the cursor has no rows.
        if (data == null) {
            return null;
        }
        if (data.getData() == null) {
            return null;
        }
        String phoneNumber = "";
        String contactName = "";

        Uri contactData = data.getData();
        Cursor cursor = getContentResolver().query(contactData, null,
                null, null, null);
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // The has-phone column holds "1" when numbers exist; only then is the phone table
            // searched by contact id.
            if (Boolean.parseBoolean(hasPhone.equalsIgnoreCase("1") ? "true" : "false")) {
                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                        null,
                        null);
                // The loop keeps overwriting, so with two numbers the second one read is returned.
                while (phones.moveToNext()) {
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phones.close();
            }
            cursor.close();
        }
        Contact contact=new Contact();
        contact.setName(contactName);
        contact.setPhone(phoneNumber.trim());
        return contact;
    }

    /**
     * 添加联系人
     */
    public int addContact(Contact contact) {
        // An empty raw contact is inserted first; its id, parsed from the returned URI, links the
        // name and phone rows. The result is how many of those two rows bulkInsert added.
        ArrayList<ContentValues> values = new ArrayList<>();
        long rawContactsId = ContentUris.parseId(getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        //往data表插入姓名数据
        ContentValues name = new ContentValues();
        name.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactsId);
        name.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName());
        //往data表插入电话号码
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactsId);
        addPhoneNumber(phone, contact.getPhone());
        values.add(name);
        values.add(phone);
        int successCount = getContentResolver().bulkInsert(ContactsContract.Data.CONTENT_URI, values.toArray(new ContentValues[]{}));
        return successCount;
    }

    /**
     * 添加手机号码
     *
     * @param phoneNumber
     */
    private void addPhoneNumber(ContentValues value, String phoneNumber) {
        // Marks the row as a phone entry, stores the number unchanged and files it as a mobile
        // number.
        value.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        value.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
        value.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
    }



    /**
     * 消息传递 ，在不同的线程 传递消息
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Every message's obj is stored in currentMsg before the switch, so it holds the JSON of
        // the latest request. What 1 opens the contact picker after READ_CONTACTS is granted; what
        // 2 inserts contacts after WRITE_CONTACTS is granted. Permissions are requested on
        // ActivityUtil's current activity.
        @Override
        public void handleMessage(final Message msg) {

            currentMsg = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())
                            .permission("android.permission.READ_CONTACTS")
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean all) {
                                    JSONObject jsonObject = null;
                                    try {
                                        // The parsed callbacks are not used here; the picker
                                        // result comes back through onActivityResult with
                                        // REQUEST_CODE_SELECTED_CONTACT.
                                        jsonObject = new JSONObject(currentMsg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String sCallback = jsonObject.optString("sCallback");
                                    String fCallback = jsonObject.optString("fCallback");
                                    Intent intent = new Intent(
                                            Intent.ACTION_PICK,
                                            ContactsContract.Contacts.CONTENT_URI);
                                    startActivityForResult(intent, REQUEST_CODE_SELECTED_CONTACT);
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean never) {

                                }
                            });
                    break;
                case 2:

                    XXPermissions.with(ActivityUtil.getInstance().getCurrentActivity())

                            // 申请单个权限
                            .permission("android.permission.WRITE_CONTACTS")
                            .request(new OnPermission() {

                                @Override
                                public void hasPermission(List<String> granted, boolean all) {
                                    Gson gson=new Gson();
                                    // currentMsg is parsed as an AddContactBean; a null or empty
                                    // data list adds nothing, otherwise each contact is inserted
                                    // in turn.
                                    AddContactBean contactDate=gson.fromJson(currentMsg,AddContactBean.class);
                                    List<Contact> datas = contactDate.getData();
                                    if (datas!=null&&datas.size()>0){
                                        for (Contact contact: datas){
                                            addContact(contact);
                                        }
                                    }
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean never) {
                                    // Denial only shows the permission hint toast; no contact is
                                    // written.
                                    ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                                }
                            });
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRestart() {
        // NBS restart hooks surround the superclass call.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        // NBS is told the activity started before super.onStart, and the start trace ends after
        // it.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
    NBSAppInstrumentation.activityStartEndIns();
}

    @Override
    public void onStop() {
        // NBS is told the activity stopped before the superclass call.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }


}
