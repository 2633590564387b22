/*
 * Shows the app's main web page in a WebView and links that page to native code. onCreateView
 * finds the views and sets up the WebView, then registers the JavaScript bridge objects, the page
 * clients and a broadcast receiver. It then loads the main page URL stored in preferences and
 * wraps the view in a LoadSir load service so a no-network screen can replace it. Calls back into
 * the page are run as loadUrl("javascript:...") and posted through mHandler on the main looper.
 * Before each load, cookies held by RequestTask are copied into the WebView. A keyboard listener
 * moves the WebView up so the last tapped point stays above the keyboard.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.NoNetCallback;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.Module;
import com.selvono.xinao.dianfen.entity.ModuleFunc;
import com.selvono.xinao.dianfen.js.AccessoryFunc;
import com.selvono.xinao.dianfen.js.CalendarFunc;
import com.selvono.xinao.dianfen.js.CaptureFunc;
import com.selvono.xinao.dianfen.js.Cloundvolfunc;
import com.selvono.xinao.dianfen.js.KndFunc;
import com.selvono.xinao.dianfen.js.QcodeFunc;
import com.selvono.xinao.dianfen.js.RecordingFunc;
import com.selvono.xinao.dianfen.js.SQLiteFunc;
import com.selvono.xinao.dianfen.js.VideoFunc;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.NetUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ScreenUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.ZipUtil;
import com.selvono.xinao.dianfen.widget.RelativeLayoutEx;
import com.selvono.xinao.icrm.R;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.evterio.network.manager.DownloadFileManager;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.List;

/**
 * Its host activity must implement OnFragmentListener, and for the tab bar messages it must be a
 * TabActivity.
 */
public class ProjectFragment extends BaseFragment {
    private WebView mWebView;
    /**
     * Result code checked in the launcher callback; only this code makes the page's getRequestdata
     * run with the returned moduleName.
     */
    public static final int RESULT_CODE_REFRESH = 16;

    /**
     * Set again from NetUtils on every broadcast the receiver gets. It decides whether LoadSir's
     * retry and reLoad load the page, and whether onPageFinished shows the success view.
     */
    private boolean isNetConnect;
    private Context mContext;
    private ImageView mProgressImage;
    private RelativeLayout mRelativeLayout;
    private LoadService loadService;
    private Activity mActivity;
    /**
     * Pixel height taken off the screen height when onPageFinished works out the fit-to-screen
     * scale; only the one-argument constructor sets it, so otherwise it is 0.
     */
    private int topAndButtomInt=0;
    private KndFunc mKndFunc;
    private OnFragmentListener fragmentListener;
    private boolean backBln;
    /**
     * 界面布局
     */
    private RelativeLayoutEx mMainLayout;
    /**
     * WebView被遮挡的距离值，用于确定WebView上移或下移初始值
     */
    private int mOffsetY;
    /**
     * 记录WebView上移或下移值
     */
    private int lastOffset = -1;
    /**
     * Main page URL, read again from preferences on each loadUrl; reLoad reuses it and
     * isMainPageOrigin compares page URLs against it.
     */
    String htmlPath;
    /**
     * 当前WebView加载的页面地址
     */
    private volatile String mLoadedUrl;
    /**
     * 最后一个WebView被点击的屏幕位置
     */
    private int mWebLastTouchY;

    /**
     * Leaves topAndButtomInt at 0, so the scale uses the full screen height.
     */
    public ProjectFragment() {
    }

    /**
     * bar is the height in pixels of the bars taken off the screen height in onPageFinished.
     */
    public ProjectFragment(int bar) {
this.topAndButtomInt=bar;
    }

    /**
     * Closes the page's off-canvas menu through JavaScript and asks the host to reset the screen.
     * It hides the soft keyboard only when the window's soft input mode is exactly STATE_VISIBLE.
     * It returns early before the view exists; fragmentListener and mActivity come from onAttach.
     */
    public void OnFkeyDown(){//菜单的收起
        if(mWebView==null){
            return;
        }
        mWebView.loadUrl("javascript:offCanvasWrapper.offCanvas('close')");
        fragmentListener.setScreen();
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        if (lp.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
    /**
     * Registered in onCreateView before initJSExeLocaMethod runs, because KndFunc takes this
     * launcher in its constructor.
     */
    private ActivityResultLauncher<Intent> launcher;

    public NBSTraceUnit _nbs_trace;

    /**
     * WebView
     */
     private WebView mWebview;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws at attach time when the activity does not implement
            // OnFragmentListener, so a wrong host fails at once and not later in OnFkeyDown.
            fragmentListener = (OnFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement" + "onDateGetListener");
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached activity, used later for the window, the screen size, the app directories and the
        // cookie sync manager.
        mActivity = getActivity();
    }

    /**
     * The host activity implements this; OnFkeyDown calls setScreen after the page menu closes.
     */
    public interface OnFragmentListener {
        void setScreen();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.ProjectFragment", container);
        View view = inflater.inflate(R.layout.tab_project_lay, container, false);
        // Results of activities started through KndFunc come back here. A RESULT_CODE_REFRESH
        // result must carry an Intent with a moduleName extra, since getData() is read directly.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // 处理返回结果
            if (result.getResultCode() == RESULT_CODE_REFRESH) {
                callBackHtml("getRequestdata",result.getData().getStringExtra("moduleName"));
            }
        });
        mContext = getActivity();
        // The order matters. initView must find mWebView first, the bridge needs launcher, and the
        // clients must be set before loadUrl so the first page load reaches onPageStarted and
        // onPageFinished.
        initView(view);
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();
        initReceiver();
        loadUrl();
        // LoadSir wraps the inflated view. Retry reloads only when the last broadcast reported a
        // connection; otherwise it shows a toast.
        loadService = LoadSir.getDefault().register(view, new Callback.OnReloadListener() {
            @Override
            public void onReload(View view) {
                if (isNetConnect) {
                    loadUrl();
                } else {
                    ToastUtil.setToast(getActivity(), "当前网络不可用，请检查您的网络设置", Toast.LENGTH_SHORT);

                }
            }
        });// 错误提示

        // The load layout is returned in place of the inflated view, so LoadSir can swap in the
        // no-network callback over the content.
        View view2 = loadService.getLoadLayout();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.ProjectFragment");
        return view2;
    }


    /**
     * Posting through mHandler keeps the WebView call on the main thread, whatever thread calls
     * this. An empty value gives "name();". Any other value is escaped by convertChar and put in
     * single quotes, e.g. getRequestdata with a'b gives javascript:getRequestdata('a\'b');.
     */
    private void callBackHtml(final String methodName, final String value) {
        String tmpValue = value.replaceAll("\\\\/", "/").replaceAll("\\\"", "\\\\\"");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    if (TextUtils.isEmpty(value)) {
                        String callBack = "javascript:" + methodName + "();";
                        mWebView.loadUrl(callBack);
                    } else {
                        String callBack = "javascript:" + methodName + "('" + convertChar(value) + "');";
                        mWebView.loadUrl(callBack);
                    }
                }
            }
        });
    }

    /**
     * Backslashes are doubled first, so the backslashes added after that for quotes are not
     * doubled again. CR and LF are removed because they would end a JavaScript string literal. For
     * example it's "x" becomes it\'s \"x\".
     */
    private String convertChar(String value) {
        value = value.replace("\\", "\\\\");
        value = value.replaceAll("\"", "\\\\\"");
        value = value.replaceAll("'", "\\\\'");
        value = value.replace("\r", "").replace("\n", "");
        return value;
    }

    /**
     * True when a home_page entry exists in the default unzip directory.
     */
    private boolean checkHasHome() {
        File f = new File(FilePathUtils.getDefaultUnzipFile(), "home_page");
        return f.exists();
    }

    /**
     * The isSameOrigin result against htmlPath decides whether afterLogin is injected into the
     * page at url.
     */
    private boolean isMainPageOrigin(String url) {
        return isSameOrigin(url, htmlPath);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Runs for both actions, so the connection flag stays current even for the
            // people-picker broadcast.
            isNetConnect = NetUtils.isConnected(getActivity());
            if (PubConstant.ADD_PEOPLE_OK.equals(action)) {
                // The selected people arrive as a serialized list under "list" and go to
                // KndFunc.confirmUsers, which reports them to the page.
                Bundle bundle = intent.getExtras();
                List list = (List) bundle.getSerializable("list");
                mKndFunc.confirmUsers(list);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (isNetConnect) {
                    loadUrl();

                } else {
                    loadService.showCallback(NoNetCallback.class);

                }
            }
        }
    };

    /**
     * Reads the main page URL, falling back to the built-in default, and copies both cookie
     * sources from RequestTask into CookieManager before loading. Each non-null cookie becomes
     * "name=value;domain=domain" and is set against its own domain. For example name sid, value 42
     * and domain host.test give "sid=42;domain=host.test".
     */
    private void loadUrl() {

        htmlPath = PreferenceUtils.getInstance().getString("mainPageUrl", "http://portal.example/app-newBusiness/homePage/homePage/");
        List<Cookie> mCookies = RequestTask.mCookies;
        if (mCookies != null && mCookies.size() > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // setAcceptThirdPartyCookies only exists from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            }
            int size = mCookies.size();

            for (int i = 0; i < size; i++) {
                Cookie oldcookie = mCookies.get(i);
                if (oldcookie == null) {
                    continue;
                }
                String cookieName = oldcookie.getName();
                String valus = oldcookie.getValue();
                String domain = oldcookie.getDomain();
                String cookieString = cookieName + "=" + valus + ";" + "domain=" + domain;
                cookieManager.setCookie(oldcookie.getDomain(), cookieString);
            }
            // Writes the cookies to storage so the WebView request that follows sends them.
            CookieSyncManager.getInstance().sync();
        }
        // The raw cookie strings are applied after the parsed cookies, so the same name on the
        // login URL ends up with the raw string's value.
        syncCookieToWebView(RequestTask.cookieLst);
        mWebView.loadUrl(htmlPath);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();
    }




    /**
     * Loads the cached htmlPath again without copying cookies. It does nothing before the view
     * exists or when the last broadcast reported no network.
     */
    public void reLoad() {
        if (mWebView != null && isNetConnect) {
            mWebView.loadUrl(htmlPath);
        }
    }

    /**
     * Each raw cookie string is set against ConstantConfig.loginUrl. A null list only creates and
     * syncs the manager. createInstance must come before CookieSyncManager.getInstance.
     */
    private void syncCookieToWebView(List<String> cookies) {
        CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (null != cookies) {

            for (String cookie : cookies) {
                cookieManager.setCookie(ConstantConfig.loginUrl, cookie);
            }
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Registered on mContext here and unregistered on that same context in onDestroy.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PubConstant.ADD_PEOPLE_OK);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * 实例化View控件
     *
     * @param view
     */
    private void initView(View view) {
        // The casts assume tab_project_lay holds these view types under these ids.
        mMainLayout = (RelativeLayoutEx) view.findViewById(R.id.layout_main);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.webview_load_view);
        mProgressImage = (ImageView) view.findViewById(R.id.loading_dialog_view);
    }

    /**
     *
     * 初始化WebviewClient
     */
    private void initWebviewClient() {
        // Uses the NetworkBench instrumented client so page loads are traced, and overrides the
        // page life-cycle hooks.
        NBSWebViewClient nbsWebViewClient = new NBSWebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String s) {
                super.onLoadResource(webView, s);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL now so reloadLogin sees the page being loaded.
                mLoadedUrl = url;
                startAnimation();
                super.onPageStarted(view, url, favicon);
                Log.d("whq", "onPageStarted:开始加载 ");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The success view is shown only when online, so an offline finish leaves the
                // no-network callback in place.
                if (loadService != null && isNetConnect) {
                    loadService.showSuccess();
                }
                stopAnimation();
                Log.d("whq", "onPageFinished:加载进度 " + view.getProgress());
                mLoadedUrl = url;
                // On main-origin pages, afterLogin gets the stored name and password, each escaped
                // by convertChar and in single quotes. A missing preference gives ''.
                if (isMainPageOrigin(url)) {
                    StringBuffer buffer = new StringBuffer();
                    // 转义引号，避免破坏JS字符串
                    buffer.append("javascript:afterLogin(")
                            .append("'").append(convertChar(PreferenceUtils.getInstance().getString("save_name", ""))).append("'").append(",")
                            .append("'").append(convertChar(PreferenceUtils.getInstance().getString("save_html_pwd", ""))).append("'")
                            .append(")");
                    mWebView.loadUrl(buffer.toString());
                }
               // Scale is 1300 divided by the height-to-width ratio, after topAndButtomInt is
               // taken off the height. For example 1080x2340 with bar 0 gives ratio 2.1667 and
               // scale 1300*1080/2340 = 600.0.
               double scaleWebviewY= 1300.0/((double)(ScreenUtils.getScreenHeight(mActivity)-topAndButtomInt)/(ScreenUtils.getScreenWidth(mActivity)));
                  mWebView.loadUrl("javascript:FitScreenForAndriod("+scaleWebviewY+")");//解决适应屏幕问题
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every link itself and not hand it to
                // another app.
                return false;
            }
        };
        // For any non-null mWebView the check passes, so the client is installed through the
        // instrumentation helper.
        if (mWebView instanceof WebView) {
            NBSWebLoadInstrument.setWebViewClient(mWebView, nbsWebViewClient);
        } else
            mWebView.setWebViewClient(nbsWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks; retain false means the grant is
                // not stored for later.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Sets a quota of twice the space asked for, e.g. 5 MB needed gives a 10 MB quota.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                // Same doubling for web databases, based on the estimated size.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }
        });
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {
        // Turns on JavaScript, DOM storage, databases, geolocation and file access. Databases and
        // the geolocation store share the app-private "database" directory.
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        String dbPath = mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setGeolocationDatabasePath(dbPath);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets file: pages reach any origin; the setting exists only from Jelly Bean on.
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // App cache is off and LOAD_NO_CACHE is set, so pages are fetched from the network on
        // every load.
        webSettings.setAppCacheEnabled(false);
        String appCachePath = mContext.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheMaxSize(0);
        // 调试助手
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // 设置WebView高度
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        // Fixes the height at the full display height in pixels and not at the parent's height.
        params.height = getResources().getDisplayMetrics().heightPixels;
        mWebView.setLayoutParams(params);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 记录最后一个被点击位置进行判断
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mWebLastTouchY = (int) event.getRawY();
                    if (mMainLayout.isShow) {
                        mWebLastTouchY += mOffsetY;
                    }
                }
                return false;
            }
        });

        // The 10 ms delay lets the layout's height and keyboard height update before the offset is
        // worked out.
        mMainLayout.setKeyboardListener(new RelativeLayoutEx.KeyboardListener() {
            @Override
            public void onKeyboardStateChange(final boolean isShow) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isShow) {
                            // 当WebView底部 > 屏幕高度-键盘高度，WebView进行偏移
                            int webLastTouchY;
                            // 偏移所需空白处，使输入框处于方便点击屏幕位置
                            int pad = 150;
                            // Example: mHeight 2000, keyboard 800, tap at 1500 gives 1650, so
                            // mOffsetY is 1650 - 1200 = 450. A tap at 900 gives 1050 - 1200 < 0,
                            // which becomes 0, and nothing moves. The cap at mHeight keeps the
                            // offset at or below the keyboard height.
                            webLastTouchY = mWebLastTouchY + pad;

                            if (webLastTouchY > mMainLayout.mHeight) {
                                webLastTouchY = mMainLayout.mHeight;
                            }
                            // 偏移结果
                            mOffsetY = webLastTouchY - (mMainLayout.mHeight - mMainLayout.mKeyboardHeight);
                            if (mOffsetY < 0) {
                                mOffsetY = 0;
                            }
                            // offsetTopAndBottom moves the view relative to where it is now, so
                            // lastOffset stops the same shift being applied twice. The isShow
                            // check skips the move if the keyboard closed during the delay.
                            if (mOffsetY > 0 && mOffsetY != lastOffset && mMainLayout.isShow) {
                                mWebView.offsetTopAndBottom(-mOffsetY);
                                lastOffset = mOffsetY;
                            }
                        }
                    }
                }, 10);
            }
        });
    }

    /**
     * 注册JS执行本地方法
     */
    private void initJSExeLocaMethod() {
        // Each bridge object gets the context, mHandler and the WebView. KndFunc also gets the
        // launcher and is kept in a field for the receiver and onDestroy.
        CaptureFunc captureFunc = new CaptureFunc(mContext, mHandler, mWebView);
        CalendarFunc calendarFunc = new CalendarFunc(mContext, mWebView, mHandler);
        RecordingFunc recordingFunc = new RecordingFunc(mContext, mActivity, mWebView, mHandler);
        VideoFunc videoFunc = new VideoFunc(mContext, mHandler, mWebView);
        mKndFunc = new KndFunc(mContext, mHandler, mWebView,launcher);
        QcodeFunc qcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
        Cloundvolfunc cloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
        SQLiteFunc sqliteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
        AccessoryFunc accessoryFunc = new AccessoryFunc(mContext, mHandler, mWebView);
        // The second argument is the global name the page's JavaScript uses to reach the object,
        // e.g. kndfunc.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
        mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
        mWebView.addJavascriptInterface(videoFunc, "videofunc");
        mWebView.addJavascriptInterface(captureFunc, "capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
        mWebView.addJavascriptInterface(sqliteFunc, "sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc, "accessoryfunc");
        // Exposes reloadLogin to the page under the name "handler".
        mWebView.addJavascriptInterface(new JavascriptHandler(), "handler");
    }

    @Override
    public void onDestroy() {
        // Clears pending posts so no queued runnable touches the WebView after the fragment is
        // gone, then releases the receiver and KndFunc.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mContext.unregisterReceiver(receiver);
        mKndFunc.close();
        super.onDestroy();
    }

    /**
     * Runs on the main looper. Bridge objects send MSG_HIDE_TABBAR and MSG_SHOW_TABBAR to hide or
     * show the host's bottom bar. The host must be a TabActivity or null for the cast, and other
     * message codes are ignored.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            TabActivity tabActivity = (TabActivity) getActivity();
            switch (msg.what) {
                case KndFunc.MSG_HIDE_TABBAR:
                    if (tabActivity != null) {
                        if (tabActivity.getBottomView() != null) {
                            tabActivity.getBottomView().setVisibility(View.GONE);
                        }
                    }
                    break;
                case KndFunc.MSG_SHOW_TABBAR:
                    if (tabActivity != null) {
                        if (tabActivity.getBottomView() != null) {
                            tabActivity.getBottomView().setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Sets the loading overlay GONE when a page starts.
     */
    private void startAnimation() {
        mRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the overlay GONE and stops any animation on the progress image.
     */
    private void stopAnimation() {
        mRelativeLayout.setVisibility(View.GONE);
       mProgressImage.clearAnimation();
    }

    /**
     * Goes through the module list cached under "public_function_key" and downloads the first
     * home_page zip that is missing or whose key is still in preferences. The folder name is the
     * text between the last underscore and the last dot, e.g. m/home_page.zip gives "page". After
     * a download the download callbacks load the page. When no download is needed, loadUrl runs
     * here.
     */
    private void downloadHome() {
        List<Module> modules = (List<Module>) DataCache.getInstance().get("public_function_key");
        if (modules != null && modules.size() > 0) {
            for (Module module : modules) {
                List<ModuleFunc> moduleFuncs = module.getModuleFuncs();
                for (ModuleFunc func : moduleFuncs) {
                    String zip = func.getZip();
                    if (zip.contains("home_page")) {
                        int underscoreIndex = zip.lastIndexOf("_");
                        int dotIndex = zip.lastIndexOf(".");
                        String filename = zip.substring(underscoreIndex + 1, dotIndex);
                        File file = new File(FilePathUtils.getDefaultUnzipFile(), filename);
                        if (!file.exists()) {

                            downloadPublicZip(module.getmId(), zip);
                            return;
                        } else {
                            boolean isContains = PreferenceUtils.getInstance().isContains(zip);
                            if (isContains) {
                                downloadPublicZip(module.getmId(), zip);
                                return;

                            }

                        }
                    }
                }
            }
        }
        loadUrl();
    }

    /**
     * The download URL is the app host followed by the zip path. A good unzip deletes the archive
     * and removes the preference key, so the next check skips this zip. Every finish path, even
     * one that throws, and every download error ends in loadUrl.
     */
    private void downloadPublicZip(final String moduleId, final String content) {
        String host = AppContext.getInstance().getAppHost();
        String url = host + content;
        DownloadFileManager.downloadFile(mActivity, url, new DownloadFileManager.DownloadListenner() {
            @Override
            public void downloadFinish(String downloadUrl, File file) {
                try {
                    boolean result = ZipUtil.unzip(file.getAbsolutePath(), FilePathUtils.getDefaultUnzipFile() + "/");
                    if (result) {
                        if (file.exists()) {
                            file.delete();
                        }
                        PreferenceUtils.getInstance().remove(content);
                    }
                    loadUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadUrl();
                }

            }

            // Start, progress and error-message events are ignored; only downloadError loads the
            // page.
            @Override
            public void downloadBegin(String downloadUrl, int length) {

            }

            @Override
            public void downloadProgress(String downloadUrl, int totalRead) {

            }

            @Override
            public void downloadErrorMsg(Object response) {

            }

            @Override
            public void downloadError(String downloadUrl) {
              loadUrl();

            }

        });
    }

    /**
     * Passes the app's back key to the page's goBack function.
     */
    public void onKeyDown() {//app 的返回键事件
        if (mWebView != null) {
            mWebView.loadUrl("javascript:goBack()");
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reports visibility changes to the NetworkBench session before the normal handling.
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    /**
     * Calls nothing and does not call super, so no state is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.ProjectFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.ProjectFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.ProjectFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.ProjectFragment");
    }

    /**
     * Refresh requests from the base fragment do nothing here.
     */
    @Override
    public void refreshFragment() {

    }

    class JavascriptHandler {
        @JavascriptInterface
        public void reloadLogin() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isMainPageOrigin(mLoadedUrl)) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("javascript:afterLogin(")
                                .append("'").append(convertChar(PreferenceUtils.getInstance().getString("save_name", ""))).append("'").append(",")
                                .append("'").append(convertChar(PreferenceUtils.getInstance().getString("save_html_pwd", ""))).append("'")
                                .append(")");
                        mWebView.loadUrl(buffer.toString());
                    }
                    mWebView.loadUrl("javascript:FitScreenForAndriod()");
                }
            });
        }
    }


}
