/*
 * Hosts a WebView that loads an H5 page whose URL arrives in the launching intent, and lets that
 * page call native helpers, pick or shoot files for upload, download a policy file and react to
 * network changes. onCreate builds the views, may clear the WebView cache once, configures
 * settings, registers the JavaScript interfaces and the web clients, and registers a broadcast
 * receiver. It then copies RequestTask cookies into CookieManager and loads htmlPath. The LoadSir
 * service wrapping the WebView is created only after that load call. Connectivity is kept in
 * isNetConnect, which the receiver updates and the reload listener and onPageFinished read. File
 * uploads run from the chrome client's chooser callbacks through selectImage and an activity
 * started for result to onActivityResult, which hands one Uri or null back through mUploadMessage
 * and then clears it.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.MediaStore;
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
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selvono.xinao.dianfen.openattach.FileDisplayActivity;
import com.selvono.xinao.dianfen.openattach.PhotoActivity;
import com.selvono.xinao.dianfen.utils.NetUtils;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.StatusBarUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.WebFileUtils;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.dianfen.widget.RelativeLayoutEx;
import com.selvono.xinao.icrm.R;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import cz.msebera.android.httpclient.util.TextUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class WorkWebViewActivity extends BaseActivity {

    private static final String TAG = "WorkWebViewActivity";
    public NBSTraceUnit _nbs_trace;
    private RelativeLayout mRelativeLayout;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the UI looper;
     * every JS helper receives this same handler.
     */
    private Handler mHandler = new Handler();
    private ImageView mProgressImage;
    private Context mContext;
    /**
     * URL loaded at start, on the no-network reload tap and when connectivity comes back.
     */
    private String htmlPath;

    private ImageView ivBack;
    /**
     * Last known connectivity; refreshed on every broadcast the receiver gets, whatever its
     * action.
     */
    private boolean isNetConnect;
    private ProgressDialog mProgressDialog;
    private LoadService loadService;
    private RelativeLayoutEx mMainLayout;
    /**
     * Keyboard-avoidance state: raw Y of the last touch release, the offset currently applied to
     * the WebView, and the last offset applied (-1 so the first positive offset always counts as
     * new).
     */
    private int mWebLastTouchY;
    private int mOffsetY;
    private int lastOffset = -1;
    private WebView mWebView;
    private KndFunc mKndFunc;
    /**
     * One receiver serves three actions: people picked (forwarded to KndFunc), download complete
     * (closes the progress dialog) and connectivity change.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Captured before the refresh below so the connectivity branch can tell an
            // offline-to-online transition from a repeat "connected" broadcast.
            boolean wasConnected = isNetConnect;
            isNetConnect = NetUtils.isConnected(WorkWebViewActivity.this);
            if (PubConstant.ADD_PEOPLE_OK.equals(action)) {
                Bundle extras = intent.getExtras();
                // The picked users travel as a serializable "list" extra and are passed unchanged
                // to KndFunc.confirmUsers.
                List list = (List) extras.getSerializable("list");
                mKndFunc.confirmUsers(list);
            } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // This dialog is the one shown by the policy download tap in initView.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                ToastUtil.setToast(WorkWebViewActivity.this, "下载完成", Toast.LENGTH_SHORT);
                Log.d(TAG, "下载完成!");
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                if (isNetConnect) {
                    // Reloads only on a transition to connected, and skips the sticky
                    // CONNECTIVITY_ACTION delivered at registration, so registering does not add a
                    // second load to the one onCreate starts.
                    if (mWebView != null && !wasConnected && !isInitialStickyBroadcast()) {
                        mWebView.loadUrl(htmlPath);
                    }
                } else {
                    // Offline shows the NoNetCallback layer over the WebView; it is cleared in
                    // onPageFinished or by a reload tap while connected.
                    loadService.showCallback(NoNetCallback.class);
                }
            }
        }
    };
    private String pageName;
    /**
     * When the intent sets recordDuration, startTime is stamped in onCreate and the back button
     * reports the time spent on the page.
     */
    private boolean recordDuration;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is measured;
        // activityCreateEndIns closes it at the end of onCreate.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // 状态栏沉浸
        Window window = getWindow();
        // A translucent status bar lets the layout draw under it; the bar is then tinted white
        // with dark icons.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_webview_work);

        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        StatusBarUtils.setStatusBarDarkFont(this, true);

        mContext = this;
        Intent mIntent = getIntent();

        htmlPath = mIntent.getStringExtra("htmlPath");
        pageName = mIntent.getStringExtra("pageName");
        recordDuration = mIntent.getBooleanExtra("recordDuration", false);
        // startTime is set only when recordDuration is true, and only then does the back click
        // read it.
        if (recordDuration) {
            startTime = System.currentTimeMillis();
        }
        //进度条
        mProgressDialog = ProgressDialog.createDialog(this, null, true);
        // initView must run before the init steps below, which all use mWebView and mMainLayout;
        // it also reads pageName, which is set above.
        initView();
        //首次启动清除缓存
        if (PreferenceUtils.getInstance().getBoolean("isFirstLauncher", false)) {
            PreferenceUtils.getInstance().putBoolen("isFirstLauncher", false);
            clearCache();
        }
        initWebView();
        // Interfaces are added before loadUrl so the first page already sees them as window
        // objects.
        initJSExeLocaMethod();
        initWebviewClient();
        //网络监听
        initReceiver();

        //cookie设置
        if (RequestTask.mCookies != null && RequestTask.mCookies.size() > 0) {
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().setAcceptCookie(true);
            for (int i = 0; i < RequestTask.mCookies.size(); i++) {
                String cookieStr = RequestTask.mCookies.get(i).getName() + "="
                        + RequestTask.mCookies.get(i).getValue() + ";domain="
                        + RequestTask.mCookies.get(i).getDomain();
                CookieManager.getInstance().setCookie(RequestTask.mCookies.get(i).getDomain(), cookieStr);
            }
            // Flushes the cookies before the page request that needs them.
            CookieSyncManager.getInstance().sync();
        }
        // cookie设置完成后，调用url加载需要的页面
        mWebView.loadUrl(htmlPath);
        // Focus is requested so the page can receive key input and show the soft keyboard.
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();
        // The reload listener loads htmlPath again only while isNetConnect is true; otherwise it
        // shows a network-unavailable toast and the no-network layer stays.
        loadService = new LoadSir.Builder()
                .addCallback(new NoNetCallback())
                .build()
                .register(mWebView, new Callback.OnReloadListener() {
                    @Override
                    public void onReload(View v) {
                        if (isNetConnect) {
                            mWebView.loadUrl(htmlPath);
                        } else {
                            ToastUtil.setToast(WorkWebViewActivity.this, "当前网络不可用，请检查您的网络设置", Toast.LENGTH_SHORT);
                        }
                    }
                });

        NBSAppInstrumentation.activityCreateEndIns();;
    }


    /**
     * Covers people-picked and connectivity actions; download completion is added separately in
     * downLoadFile. The receiver is unregistered in onDestroy.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.ADD_PEOPLE_OK);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    private void initView() {
        mMainLayout = findViewById(R.id.layout_main);
        mWebView = (WebView) findViewById(R.id.webview);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.webview_load_view);
        mProgressImage = (ImageView) findViewById(R.id.loading_dialog_view);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_title_right = findViewById(R.id.tv_title_right);
        if (!TextUtils.isEmpty(pageName)) {
            tv_title.setText(pageName);
        }
        // The right title action, which downloads the policy file, is visible only when pageName
        // equals the policy page literal; that page also gets an 18sp title, others 14sp.
        tv_title_right.setVisibility("新奥能源隐私政策".equals(pageName) ? View.VISIBLE : View.GONE);
        tv_title.setTextSize("新奥能源隐私政策".equals(pageName) ? 18 : 14);

        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Instrumentation enter and exit markers bracket the click handling.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (recordDuration) {
                    long endTime = System.currentTimeMillis();
                    // Integer division truncates to whole seconds: 125,400 ms gives 125. The value
                    // is sent as a string.
                    long duration = (endTime - startTime) / 1000;
                    ZhuGeUtil.track(WorkWebViewActivity.this, pageName + "页面停留时长", pageName + "页面停留时长", duration + "");
                }

                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Shows the progress dialog, then downloads from the "downUrl" preference, falling back to
        // PubConstant.POLICY_DOWN_URL.
        tv_title_right.setOnClickListener(v -> {
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            downLoadFile(PreferenceUtils.getInstance().getString("downUrl", PubConstant.POLICY_DOWN_URL));
        });
    }

    /**
     * Queues a visible DownloadManager job whose notification stays after completion; the progress
     * dialog is closed by the receiver when ACTION_DOWNLOAD_COMPLETE arrives.
     */
    private void downLoadFile(String url) {
        //创建下载任务
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        //指定下载路径和下载文件名
        request.setTitle("隐私协议");
        // File name is the text after the last '/': "a/b/policy.pdf" gives "policy.pdf". With no
        // '/', lastIndexOf returns -1 and the whole string is used. The file goes to the public
        // Documents directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, url.substring(url.lastIndexOf("/") + 1));
        //设置通知栏显示，下载完成后仍保留
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        //获取下载管理器
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        //将下载任务加入下载队列，否则不会进行下载
        downloadManager.enqueue(request);
        // Registers the same receiver with a download-complete filter so the dialog can be
        // dismissed when the download ends.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Looks up one download row by id and logs bytes so far, total and percent. The product is
     * formed before the division: 512 of 2048 bytes gives 51200 / 2048 = 25.
     */
    private void getBytesAndStatus(Long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(DOWNLOAD_SERVICE);
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int currentBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                Log.w(TAG, "当前下载大小：" + currentBytes + " 总共大小：" + totalBytes + " 进度：" + currentBytes * 100 / totalBytes);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // Back runs the page's goBack() function, and the event is still passed to super, so the
        // activity's default back handling also goes ahead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.loadUrl("javascript:goBack()");
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // clearCache(true) also removes the disk cache files, not only in-memory resources.
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);

    }

    /**
     * set webviewClient
     */
    private void initWebviewClient() {
        // An instrumented WebViewClient subclass, installed through NBSWebLoadInstrument rather
        // than setWebViewClient directly.
        android.webkit.WebViewClient webviewClient = new NBSWebViewClient() {

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // startAnimation and stopAnimation both hide the loading layout; they are posted
                // to the UI thread because they touch views.
                runOnUiThread(() -> startAnimation());
                Log.d(TAG, "H5页面开始加载 " + url);
                super.onPageStarted(webView, url, favicon);

            }

            @Override
            public void onPageFinished(WebView webView, String url) {


                runOnUiThread(() -> stopAnimation());

                // The no-network layer is cleared only when connected, so a page that finishes
                // while offline keeps it visible; the null check covers a finish before
                // loadService is assigned.
                if (loadService != null && isNetConnect) {
                    loadService.showSuccess();
                }

                Log.d(TAG, "H5页面加载完成 " + url);
                super.onPageFinished(webView, url);


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.e("MYTAG", "----------------------shouldOverrideUrlLoading 。。 url:" + url);

                // 文档和图片不走系统方式打开，改为自定义页面显示
                if (url.contains(".doc") || url.contains(".pdf") || url.contains(".txt") || url.contains(".ppt") || url.contains(".xls")) {
                    FileDisplayActivity.show(WorkWebViewActivity.this, url);
                    return true;
                } else {
                    // Images open in PhotoActivity with the URL as the "path" extra.
                    if (url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg")) {
                        Intent intent = new Intent(WorkWebViewActivity.this, PhotoActivity.class);
                        intent.putExtra("path", url);
                        startActivity(intent);
                        return true;
                    }
                }

                // Any other URL is loaded by the WebView itself.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load; no prompt is shown.
                handler.cancel();
            }

        };
        NBSWebLoadInstrument.setWebViewClient(mWebView, webviewClient);
        WebChromeClient webchromeClient = new WebChromeClient() {

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage,
                                                 long quota, WebStorage.QuotaUpdater quotaUpdater) {

                // Grants twice the required size: a 5 MB request yields a 10 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 提交成功后关闭页面
                if (message.equals("提交成功，请关闭页面") || result == null) {
                    Toast.makeText(WorkWebViewActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    setResult(48);
                    finish();
                }
                return super.onJsAlert(view, url, message, result);

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants geolocation to whatever origin asks; the final false means the grant is
                // not remembered, so the next request prompts again.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onExceededDatabaseQuota(String url,
                                                String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Database quota becomes twice the estimated size, e.g. 3 MB estimated gives 6 MB.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }

            // file upload callback (hidden method)
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The one- and three-argument forms both funnel into the two-argument form;
                // acceptType and capture are not used for the choice.
                openFileChooser(uploadMsg, "");
            }

            // file upload callback (hidden method)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // While an upload is already pending, a new request returns at once and the
                // earlier callback stays in place.
                if (null != mUploadMessage) {
                    return;
                }
                mUploadMessage = uploadMsg;
                selectImage();
            }

            // file upload callback (hidden method)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The array-based callback is adapted to the single-Uri path: a Uri becomes a
                // one-element array and null stays null. Returning true promises the callback will
                // be answered, which onActivityResult does.
                openFileChooser(uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}), "");
                return true;
            }

        };
        mWebView.setWebChromeClient(webchromeClient);
    }

    /**
     * Pending upload callback: non-null means a chooser is open. Every answered path in
     * onActivityResult delivers a value and sets it back to null.
     */
    ValueCallback<Uri> mUploadMessage;

    public final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * True only when external storage state is MEDIA_MOUNTED; otherwise shows a toast and returns
     * false.
     */
    public final boolean checkSDcard() {
        String flag = Environment.getExternalStorageState();
        if (flag.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {

            Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Shows a list dialog that cannot be dismissed by back or outside taps: 0 camera, 1 gallery, 2
     * file picker. Index values outside these answer the pending callback with null.
     */
    protected final void selectImage() {
        if (!checkSDcard())
            return;
        String[] selectPicTypeStr = {"拍照", "相册", "文件"};
        new AlertDialog.Builder(WorkWebViewActivity.this)
                .setItems(selectPicTypeStr,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        openCarcme();
                                        // compressPath is rebuilt after the picker starts but
                                        // before its result arrives; it always points at the fixed
                                        // temp/compress.jpg, so each compression replaces the
                                        // previous file.
                                        compressPath = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp";
                                        File file = new File(compressPath);
                                        file.mkdirs();
                                        compressPath = compressPath + File.separator + "compress.jpg";
                                        break;
                                    case 1:
                                        // chosePic deletes the compressPath left by the previous
                                        // selection before this case rebuilds it.
                                        chosePic();
                                        compressPath = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp";
                                        File file2 = new File(compressPath);
                                        file2.mkdirs();
                                        compressPath = compressPath + File.separator + "compress.jpg";
                                        break;
                                    case 2:
                                        // The file option leaves compressPath unchanged because
                                        // picked files are returned without compression.
                                        choseFile();
                                        break;
                                    default:
                                        mUploadMessage.onReceiveValue(null);
                                        mUploadMessage = null;
                                        break;
                                }
                            }

                        }).setCancelable(false).show();
    }

    /**
     * 相机返回的url
     */
     Uri cameraUri;
    /**
     * Request codes 2, 3 and 4 tell onActivityResult which picker returned.
     */
    private static final int REQ_CAMERA = 2;

    /**
     * 相机拍照保存路径
     */
    String imagePaths;

    /**
     * 调用系统相机
     */
    private void openCarcme() {
        // Each shot gets a millisecond-timestamp name under temp; the parent directories are
        // created if missing and any file already at that path is deleted, so the camera writes a
        // fresh file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imagePaths = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp/" + System.currentTimeMillis() + ".jpg";
        File out = new File(imagePaths);
        if (!out.exists()) {
            out.getParentFile().mkdirs();
        } else {
            if (out.exists()) {
                out.delete();
            }
        }
        cameraUri = Uri.fromFile(out);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * Adds the captured photo to the gallery, then compresses it into compressPath; a null result
     * is treated as a failed capture by onActivityResult.
     */
    private File afterOpenCamera() {
        File f = new File(imagePaths);
        addImageGallery(f);
        return WebFileUtils.compressFile(f.getPath(), compressPath);
    }

    /**
     * 让Gallery上能马上看到该图片
     */
    private void addImageGallery(File file) {
        // Inserts a MediaStore row pointing at the file path with a JPEG MIME type so gallery apps
        // list it at once.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static final int REQ_CHOOSE = 3;
    /**
     * 圖片文件路徑
     */
    String compressPath = "";

    private void chosePic() {
        WebFileUtils.delFile(compressPath);
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        startActivityForResult(wrapperIntent, REQ_CHOOSE);
    }

    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera, camcorder and sound
        // recorder options.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/*");

        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Intent soundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        Intent cameraIntent = createCameraIntent();
        Intent chooser = createChooserIntent(cameraIntent, soundIntent, videoIntent);
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        chooser.putExtra(Intent.EXTRA_TITLE, "请选择操作");

        return chooser;
    }

    private String mCameraFilePath;

    /**
     * Targets DCIM/browser-photos, creating it if needed, and records the timestamped output path
     * in mCameraFilePath.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath()
                + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    /**
     * Builds ACTION_CHOOSER carrying only the extra initial intents; the caller must still add
     * EXTRA_INTENT for the main target.
     */
    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        return chooser;
    }

    private static final int REQ_FIEL_CHOOSE = 4;

    private void choseFile() {
        Intent wrapperIntent = createDefaultOpenableIntent();
        startActivityForResult(wrapperIntent, REQ_FIEL_CHOOSE);
    }

    /**
     * Reads the file path from the DATA column of the returned Uri. A null cursor shows a format
     * toast and yields null. Only .png, .PNG, .jpg and .JPG paths pass, so ".jpeg" or ".Png" are
     * refused, and accepted ones are compressed into compressPath and returned as a file Uri.
     */
    private Uri afterChosePic(Intent imageReturnIntent) {

        String[] filePathColumn = {MediaStore.Images.Media.DATA};//返回的是路径
        Cursor cursor = managedQuery(imageReturnIntent.getData(), filePathColumn, null, null, null);

        if (cursor == null) {
            Toast.makeText(this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
            return null;
        }

        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
        cursor.moveToFirst();
        String picturePath = cursor.getString(columnIndex);
        if (picturePath != null && (picturePath.endsWith(".png") || picturePath.endsWith(".PNG") || picturePath.endsWith(".jpg") || picturePath.endsWith(".JPG"))) {
            // 压缩图片
            return Uri.fromFile(WebFileUtils.compressFile(picturePath, compressPath));
        } else {
            Toast.makeText(WorkWebViewActivity.this, "选择照片不支持此格式", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Returns the picked content Uri as-is, with no format check or copy.
     */
    private Uri afterChoseFile(Intent imageReturnIntent) {
        return imageReturnIntent.getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The location picker result is handled before any upload logic: the "location" extra, or
        // "" without an intent, is JSON-quoted and passed to ft.enn.nsAddress, so abc"d reaches
        // the page as "abc\"d".
        if (requestCode == WebViewActivity.REQUEST_CODE_SELECTED_LOCATION && resultCode == RESULT_OK) {
            mWebView.loadUrl("javascript:ft.enn.nsAddress(" + JSONObject.quote(intent == null ? "" : intent.getStringExtra("location")) + ")");
            return;
        }
        // Except for the camera, which writes to EXTRA_OUTPUT and may return no data intent, a
        // missing callback or missing intent ends the upload by answering null and clearing the
        // callback.
        if ((mUploadMessage == null || intent == null) && requestCode != REQ_CAMERA) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
            return;
        }

        Uri result = null;
        if (requestCode == REQ_CAMERA) {
            File file = afterOpenCamera();
            // A failed compression answers null and clears the callback so the page's chooser does
            // not stay pending.
            if (file == null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            result = cameraUri;
        } else if (requestCode == REQ_CHOOSE) {
            result = afterChosePic(intent);
        } else if (requestCode == REQ_FIEL_CHOOSE) {
            result = afterChoseFile(intent);
        }
        // Delivers the Uri or null and clears the callback so the next chooser request is
        // accepted.
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
    }

    /**
     * 初始化WebView
     */
    private void initWebView() {

        // JavaScript, file access and DOM storage are enabled for the H5 page and its local
        // resources.
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        WebSettings webSettings = mWebView.getSettings();

        mWebView.requestFocus();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        /** 配置数据库 */
        webSettings.setDatabaseEnabled(true);//
        // The web database and geolocation database share one app-private "database" directory.
        String dbPath = getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setGeolocationDatabasePath(dbPath);
        /** 配置定位 */
        webSettings.setGeolocationEnabled(true);//
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // 允许file协议页面跨域访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs may reach any origin; the setter is called only on API 16 and above.
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // App cache is off, its size is 0 and the cache mode is LOAD_NO_CACHE, so each load
        // fetches from the network.
        webSettings.setAppCacheEnabled(false);
        webSettings.setAppCachePath(getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath());
        /** 配置应用缓存 */
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不用缓存,进行页面更新
        // 最大缓存
        webSettings.setAppCacheMaxSize(0);
        // 支持远程js调试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote WebView debugging is turned on only in debuggable builds on API 19 and above.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The cast requires the WebView's parent to be a RelativeLayout; its height is fixed to
        // the screen height in pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
        layoutParams.height = getResources().getDisplayMetrics().heightPixels;
        mWebView.setLayoutParams(layoutParams);

        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release, records the raw screen Y; if the keyboard is up, the current offset
                // is added to map back to unshifted coordinates. Returning false lets the WebView
                // handle the touch.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    mWebLastTouchY = (int) event.getRawY();
                    if(mMainLayout.isShow) {
                        mWebLastTouchY = mWebLastTouchY + mOffsetY;
                    }
                }
                return false;
            }
        });
        mMainLayout.setKeyboardListener(new RelativeLayoutEx.KeyboardListener() {

            @Override
            public void onKeyboardStateChange(final boolean isShow) {
                // Runs 10 ms after the keyboard change, reading RelativeLayoutEx's height fields
                // at that time.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(isShow) {
                            // Adds a 150 px margin below the touch, capped at the layout height.
                            // Touch at 1200 with height 1920 and keyboard 800: lastY 1350, visible
                            // bottom 1120, offset 230, so the WebView moves up 230 px. A touch
                            // above the visible bottom clamps to 0 and nothing moves.
                            int lastY = mWebLastTouchY + 150;
                            if(lastY > mMainLayout.mHeight) {
                                lastY = mMainLayout.mHeight;
                            }
                            mOffsetY = lastY - (mMainLayout.mHeight - mMainLayout.mKeyboardHeight);
                            if(mOffsetY < 0) {
                                mOffsetY = 0;
                            }
                            // The lastOffset check stops the same offset from being applied twice,
                            // because offsetTopAndBottom shifts relative to the current position.
                            if(mOffsetY > 0 && mOffsetY != lastOffset) {
                                if(mMainLayout.isShow) {
                                    mWebView.offsetTopAndBottom(-mOffsetY);
                                    lastOffset = mOffsetY;
                                }
                            }
                        }
                    }
                }, 10);
            }
        });
    }

    //动态注册js需要调用的本地方法


    private void initJSExeLocaMethod() {
        // Each helper gets the context, the shared handler and the WebView; RecordingFunc also
        // gets this activity. mKndFunc is kept in a field for the receiver and onDestroy.
        CaptureFunc captureFunc = new CaptureFunc(mContext, mHandler, mWebView);
        CalendarFunc calendarFunc = new CalendarFunc(mContext, mWebView, mHandler);
        RecordingFunc recordingFunc = new RecordingFunc(mContext, this, mWebView, mHandler);
        VideoFunc videoFunc = new VideoFunc(mContext, mHandler, mWebView);
        mKndFunc = new KndFunc(mContext, mHandler, mWebView);
        QcodeFunc qcodeFunc = new QcodeFunc(mContext, mHandler, mWebView);
        Cloundvolfunc cloundvolfunc = new Cloundvolfunc(mContext, mHandler, mWebView);
        SQLiteFunc sqLiteFunc = new SQLiteFunc(mContext, mHandler, mWebView);
        AccessoryFunc accessoryFunc = new AccessoryFunc(mContext, mHandler, mWebView);

        // Each string is the global object name the page uses for that helper.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
        mWebView.addJavascriptInterface(calendarFunc, "calendarfunc");
        mWebView.addJavascriptInterface(recordingFunc, "recordingfunc");
        mWebView.addJavascriptInterface(videoFunc, "videofunc");
        mWebView.addJavascriptInterface(captureFunc, "capturefunc");
        mWebView.addJavascriptInterface(qcodeFunc, "qcodefunc");
        mWebView.addJavascriptInterface(cloundvolfunc, "cloundvolfunc");
        mWebView.addJavascriptInterface(sqLiteFunc, "sqLitefunc");
        mWebView.addJavascriptInterface(accessoryFunc, "accessoryfunc");
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away so it is not leaked; afterwards the
        // receiver is unregistered and KndFunc is closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        unregisterReceiver(receiver);
        mKndFunc.close();
    }


    private void startAnimation() {
        mRelativeLayout.setVisibility(View.GONE);

    }

    private void stopAnimation() {
        mRelativeLayout.setVisibility(View.GONE);
        // Also clears any animation on the loading image.
        mProgressImage.clearAnimation();
    }

    @Override
    public void onRestart() {
        // Each lifecycle override brackets its super call with instrumentation begin and end
        // markers; onStart and onStop also report to the application state monitor.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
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
