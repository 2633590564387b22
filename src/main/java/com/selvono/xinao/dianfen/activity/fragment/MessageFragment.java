/*
 * Hosts a WebView that shows a message-center page and links it to native code. The page comes
 * from a URL stored in preferences, or from a local unzipped HTML file. onCreateView works in a
 * fixed order: it binds views, configures the WebView, attaches JavaScript bridge objects and
 * clients, and registers a broadcast receiver. It then copies cookies from the network layer into
 * the WebView cookie store before the first load. Bridge objects receive a main-thread Handler,
 * which shows or hides the host activity's bottom bar. Connectivity broadcasts and the LoadSir
 * wrapper decide when the page reloads or an offline view appears, and onDestroy undoes the
 * registration.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.blankj.utilcode.util.LogUtils;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.NoNetCallback;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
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
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.widget.RelativeLayoutEx;
import com.selvono.xinao.icrm.R;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import java.util.List;

public class MessageFragment extends BaseFragment {
    public NBSTraceUnit _nbs_trace;
    private WebView mWebView;
    private int mWebLastTouchY;//webview点击的y坐标
    private int mOffsetY;//webview需要移动的距离
    private KndFunc mKndFunc;
    private Context mContext;
    /**
     * Result code the launcher callback looks for: when a launched activity finishes with 16, its
     * moduleName extra is passed to the page's getRequestdata function.
     */
    public static final int RESULT_CODE_REFRESH = 16;
    /**
     * Set once in onCreateView and reused by every reload path and as the reference URL in
     * reloadLogin.
     */
    private String htmlPath;
    /**
     * Updated on every onPageStarted, so it holds the URL of the most recent navigation, not
     * necessarily htmlPath.
     */
    private String mLoadedUrl;
    private RelativeLayout mRelativeLayout;
    private ImageView mProgressImage;
    private RelativeLayoutEx mMainLayout;
    /**
     * Starts false and changes only in the receiver, so reLoad, the reload listener and
     * showSuccess do nothing until a connectivity broadcast reports a connection.
     */
    private boolean isNetConnect;
    private LoadService loadService;
    /**
     * When the stored URL ends with this path, zhugeTag is appended as a hash fragment, e.g. a URL
     * ending in messageCenter/ becomes one ending in messageCenter/#/?Source=gzt.
     */
    private String reqMsgUrl = "app-newBusiness/message-center/messageCenter/";
    private String zhugeTag ="#/?Source=gzt";
    public MessageFragment() {}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing calls bracket the superclass call here and in the other lifecycle methods so the
        // monitoring agent can time it.
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(this.getClass().getName());
    }


    /**
     * HTML处理后的回调
     *
     * @param backName
     * @param response
     */
    private void callBackHtml(final String backName, final String response) {
        String tempResponse = response.replaceAll("\\\\/", "/");
        tempResponse = tempResponse.replaceAll("\\\"", "\\\\\"");
        // WebView calls must run on the main thread, so the JavaScript call is queued on the
        // main-looper handler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // An empty response calls the page function with no argument instead of an
                    // empty string literal.
                    if (TextUtils.isEmpty(response)) {
                        mWebView.loadUrl("javascript:" + backName + "();");
                    } else {
                        // The value is placed inside single quotes, so it must go through
                        // convertChar first; e.g. a'b becomes getRequestdata('a\'b').
                        mWebView.loadUrl("javascript:" + backName + "('" + convertChar(response) + "');");
                    }
                }
            }
        });
    }

    /**
     * Escapes text for use inside a quoted JavaScript string literal. Backslashes are doubled
     * first, so the backslashes added by later steps are not doubled again. Trace: x\"y'z becomes
     * x\\\"y\'z.
     */
    private String convertChar(String tempResponse) {
        tempResponse = tempResponse.replace("\\", "\\\\");
        tempResponse = tempResponse.replaceAll("\"", "\\\\\"");
        tempResponse = tempResponse.replaceAll("'", "\\\\'");
        // Line breaks are removed rather than escaped, because a raw newline would end the
        // JavaScript string literal.
        tempResponse = tempResponse.replace("\r", "").replace("\n", "");
        return tempResponse;
    }
    /**
     * 同步一下cookie
     */
    private void syncCookieToWebView(List<String> cookie) {
        // createInstance must run before the CookieSyncManager.getInstance call at the end of this
        // method.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // A null list skips the loop but still syncs.
        if (cookie != null) {
            for (String tmpCookie : cookie) {
                // Every cookie string is stored against ConstantConfig.loginUrl, whatever domain
                // the string itself names.
                cookieManager.setCookie(ConstantConfig.loginUrl, tmpCookie);
            }
        }
        CookieSyncManager.getInstance().sync();
    }


    /**
     * 重新加载
     */
    public void reLoad() {
        // Does nothing before the view is created or while the last broadcast reported no
        // connection.
        if (mWebView != null && isNetConnect) {
            mWebView.loadUrl(htmlPath);
        }
    }

    /**
     * Registered in onCreateView before initJSExeLocaMethod, which hands it to KndFunc, so that
     * order must be kept.
     */
    private ActivityResultLauncher<Intent> launcher;

    /**
     * -1 ensures the first positive keyboard offset is applied; after that, the same offset is not
     * applied again.
     */
    private int lastOffset = -1;

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MessageFragment");
        super.onResume();

        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MessageFragment");
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The host must be a TabActivity or this cast throws; a null activity after detach is
            // caught by the checks below.
            TabActivity activity = (TabActivity) getActivity();
            switch (msg.what) {
                case KndFunc.MSG_HIDE_TABBAR:
                    if (activity != null && activity.getBottomView() != null) {
                        activity.getBottomView().setVisibility(View.GONE);
                    }
                    break;
                case KndFunc.MSG_SHOW_TABBAR:
                    if (activity != null && activity.getBottomView() != null) {
                        activity.getBottomView().setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    /**
     * Registered in onCreateView and unregistered in onDestroy; registering for the connectivity
     * action also delivers its current sticky broadcast.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.ADD_PEOPLE_OK);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(receiver, filter);
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The previous state is kept so the page reloads only when the connection goes from
            // lost to restored.
            boolean wasConnected = isNetConnect;
            // Recomputed on every broadcast, including ADD_PEOPLE_OK.
            isNetConnect = NetUtils.isConnected(getActivity());
            if (PubConstant.ADD_PEOPLE_OK.equals(action)) {
                // The broadcast must carry extras with a serializable "list", which is forwarded
                // to the page through KndFunc.
                List userList = (List) intent.getExtras().getSerializable("list");
                mKndFunc.confirmUsers(userList);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (isNetConnect){
                    // isInitialStickyBroadcast is true for the broadcast delivered at
                    // registration, so the page already loaded in onCreateView is not loaded
                    // twice.
                    if (mWebView != null && !wasConnected && !isInitialStickyBroadcast()) {
                        mWebView.loadUrl(htmlPath);
                    }
                }else{
                    // loadService is assigned later in onCreateView; receiver callbacks run on the
                    // main thread after onCreateView has returned, so it is set by then.
                    loadService.showCallback(NoNetCallback.class);
                }

            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MessageFragment", container);
        View view = inflater.inflate(R.layout.tab_project_lay_msg, container, false);

        // 注册结果回调，收到刷新结果码时通知页面
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_CODE_REFRESH) {
                callBackHtml("getRequestdata", result.getData().getStringExtra("moduleName"));
            }
        });

        // mContext must be set before initWebView, the bridge objects and initReceiver, which all
        // use it.
        mContext = getActivity();
        initView(view);
        initWebView();//进行webview一些初始化操作,比如设置屏幕大小，和等比缩放
        initJSExeLocaMethod();//注入java方法到js
        initWebviewClient();
        initReceiver();


        htmlPath = PreferenceUtils.getInstance().getString("messageCenterUrl","file://" + FilePathUtils.getDefaultUnzipFile() + "/messageCenter/index.html");

        if(htmlPath.endsWith(reqMsgUrl)){
            htmlPath = htmlPath + zhugeTag;
        }


        LogUtils.i("messageHtmlPath= "+htmlPath);

        // Drops cache and history left from any earlier instance before the first load.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        /*****************************以下是Cookie同步代码****************************************/
        if (RequestTask.mCookies != null && RequestTask.mCookies.size() > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // setAcceptThirdPartyCookies exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            }
            for (int i = 0; i < RequestTask.mCookies.size(); i++) {
                String cookieStr = RequestTask.mCookies.get(i).getName() + "=" + RequestTask.mCookies.get(i).getValue()
                        + ";domain=" + RequestTask.mCookies.get(i).getDomain();
                cookieManager.setCookie(RequestTask.mCookies.get(i).getDomain(), cookieStr);
            }
            CookieSyncManager.getInstance().sync();
        }
        // Cookie strings from cookieLst are then added against the login URL.
        syncCookieToWebView(RequestTask.cookieLst);
        /*****************************以上是Cookie同步代码********************************************/
        mWebView.loadUrl(htmlPath);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();

        // LoadSir wraps the inflated view, and its load layout becomes the fragment's root view.
        // Retrying from the offline view reloads only while connected and otherwise shows a toast.
        loadService = LoadSir.getDefault().register(view, new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                if (isNetConnect) {
                    mWebView.loadUrl(htmlPath);
                }else{
                    ToastUtil.setToast(getActivity(), "当前网络不可用，请检查您的网络设置", Toast.LENGTH_SHORT);
                }
            }
        });
        view = loadService.getLoadLayout();
        NBSFragmentSession.fragmentOnCreateViewEnd(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MessageFragment");
        return view;
    }


    private void initView(View view) {
        mMainLayout = (RelativeLayoutEx) view.findViewById(R.id.layout_main);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.webview_load_view);
        mProgressImage = (ImageView) view.findViewById(R.id.loading_dialog_view);
    }

    private void initWebviewClient() {
        WebViewClient webViewClient = new NBSWebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadedUrl = url;
                startAnimation();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Success is shown only while connected, so the offline view set by the receiver
                // stays up if a load finishes offline.
                if (loadService != null && isNetConnect) {
                    loadService.showSuccess();
                }
                stopAnimation();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every navigated URL itself.
                return false;
            }
        };
        if (!(mWebView instanceof WebView)) {
            mWebView.setWebViewClient(webViewClient);
        } else {
            // Installs the client through the monitoring agent's helper so page loads are
            // instrumented.
            NBSWebLoadInstrument.setWebViewClient(mWebView, webViewClient);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the requested size, e.g. 5 MB required gives a 10 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);//扩大一倍
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            //定位权限请求
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows location for any origin that asks, without retaining the grant (third
                // argument false).
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize, long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the estimated database size.
                quotaUpdater.updateQuota(estimatedSize * 2);//扩大一倍
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // 启动缓存模式
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // One private "database" directory holds both the web database and the geolocation
        // database.
        String databasePath = getActivity().getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);//设置允许访问文件路径，否则引入不了本地css等资源
        }
        // The application cache is off and the cache mode is LOAD_NO_CACHE, so resources are not
        // served from cache.
        webSettings.setAppCacheEnabled(false);
        String appCachDir = mContext.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachDir);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheMaxSize(0);
        // Remote WebView debugging is turned on only for debuggable builds on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        {
            // The WebView's parent must be a RelativeLayout for this cast; the height is fixed to
            // the full screen height in pixels.
            RelativeLayout.LayoutParams webViewLayoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            webViewLayoutParams.height = getResources().getDisplayMetrics().heightPixels;
            mWebView.setLayoutParams(webViewLayoutParams);
        }

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Records the raw Y of each touch release; while the keyboard is shown and the
                    // page has been shifted up, adding mOffsetY maps it back to unshifted
                    // coordinates.
                    mWebLastTouchY = (int) event.getRawY();
                    if (mMainLayout.isShow) {
                        mWebLastTouchY += mOffsetY;
                    }
                }
                // Returning false lets the WebView still handle the touch.
                return false;
            }
        });
        mMainLayout.setKeyboardListener(new RelativeLayoutEx.KeyboardListener() {
            @Override
            public void onKeyboardStateChange(final boolean isShow) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isShow) {
                            // Example: touch Y 900 gives 1050. With mHeight 1200 and keyboard 500,
                            // the visible bottom is 700, so the page shifts up 350. Touch Y 400
                            // gives -150, which is clamped to 0.
                            int offset = mWebLastTouchY + 150;
                            if (offset > mMainLayout.mHeight) {
                                offset = mMainLayout.mHeight;
                            }
                            mOffsetY = offset - (mMainLayout.mHeight - mMainLayout.mKeyboardHeight);
                            if (mOffsetY < 0) {//当点击的位置处于键盘之上时，不进行位移
                                mOffsetY = 0;
                            }
                            // The shift is applied only when it changed and the keyboard is still
                            // reported shown; offsetTopAndBottom moves the view relative to its
                            // current position.
                            if (mOffsetY > 0 && mOffsetY != lastOffset && mMainLayout.isShow) {
                                mWebView.offsetTopAndBottom(-mOffsetY);//向上平移相应距离
                                lastOffset = mOffsetY;
                            }
                        }

                    }
                }, 10);
            }
        });
    }

    /**
     * 注入js交互方法
     */
    private void initJSExeLocaMethod() {
        // Each bridge object gets the context, the main-thread handler and the WebView; the names
        // passed to addJavascriptInterface become JavaScript globals on the page.
        CaptureFunc capture = new CaptureFunc(mContext, mHandler, mWebView);
        CalendarFunc calendar = new CalendarFunc(mContext, mWebView, mHandler);
        RecordingFunc recording = new RecordingFunc(mContext, getActivity(), mWebView, mHandler);
        VideoFunc videoFunc = new VideoFunc(mContext, mHandler, mWebView);
        // Needs launcher to be registered already, and is also used by the receiver and onDestroy.
        mKndFunc = new KndFunc(mContext, mHandler, mWebView, launcher);
        QcodeFunc qcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
        Cloundvolfunc cloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
        SQLiteFunc sQLiteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
        AccessoryFunc accessoryFunc = new AccessoryFunc(mContext, mHandler, mWebView);

        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendar, "calendarfunc");
        mWebView.addJavascriptInterface(recording, "recordingfunc");
        mWebView.addJavascriptInterface(videoFunc, "videofunc");
        mWebView.addJavascriptInterface(capture, "capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
        mWebView.addJavascriptInterface(sQLiteFunc, "sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc, "accessoryfunc");

        // Exposes reloadLogin to the page as handler.reloadLogin().
        mWebView.addJavascriptInterface(new JavascriptHandler(), "handler");//js调用代码

    }

    @Override
    public void refreshFragment() {

    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Removes pending posts so queued runnables do not touch the WebView after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        // Matches the registration in initReceiver.
        mContext.unregisterReceiver(receiver);
        mKndFunc.close();

        if(mWebView!=null) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
        }
        super.onDestroy();
    }

    private void startAnimation() {
        // The loading overlay is hidden as soon as a page starts loading, and stopAnimation hides
        // it again.
        mRelativeLayout.setVisibility(View.GONE);
    }

    private void stopAnimation() {
        mRelativeLayout.setVisibility(View.GONE);
        mProgressImage.clearAnimation();
    }

    public void onKeyDown()
    {
        // Back navigation is delegated to the page, which must define a goBack function.
        mWebView.loadUrl("javascript:goBack()");  // 用javascript回退
    }
    class JavascriptHandler {
        /**
         * 将保存的账号和密码回传给消息中心同源页面的afterLogin
         */
        @JavascriptInterface
        public void reloadLogin() {
            // JavaScript interface methods are called off the main thread, so the WebView work is
            // posted to the main handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only when isSameOrigin accepts the last loaded URL against htmlPath are the
                    // stored account values passed to the page.
                    if (isSameOrigin(mLoadedUrl, htmlPath)) {
                        StringBuffer sb = new StringBuffer();
                        String userAccount = convertChar(PreferenceUtils.getInstance().getString("save_name",""));
                        String signMsg = convertChar(PreferenceUtils.getInstance().getString("save_html_pwd",""));
                        // Builds javascript:afterLogin('account','value'), with both values
                        // escaped by convertChar so quotes cannot break the literal.
                        sb.append("javascript:afterLogin(").append("'").append(userAccount).append("'").append(",").append("'").append(signMsg).append("'").append(")");
                        mWebView.loadUrl(sb.toString());
                    }
                    // FitScreenForAndriod is called whether or not the origin check passed.
                    mWebView.loadUrl("javascript:FitScreenForAndriod()");
                }
            });
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, this.getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(this.getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MessageFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MessageFragment");
    }
}
