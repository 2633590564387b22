/*
 * Wraps an Android WebView set up for a JavaScript front end. The constructor builds the view,
 * attaches page and chrome clients and a Java object that page scripts can call, then turns on
 * JavaScript, zoom, file access, app cache and DOM/database storage. Java code runs script through
 * execJS, which runs it directly on the main thread and otherwise posts it to a handler. After
 * destroy the webview field is null, so methods that use it fail.
 */
package com.selvono.xinao.dianfen.js.was.webruntime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selvono.xinao.dianfen.utils.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;

public class WasWebview {

	private static final String TAG = "WebRuntime";
	private WebView webview;
	private Context context;
	private Handler mHandler;
	/**
	 * FALSE 不缓存  TRUE 缓存
	 */
	private static final boolean WEB_CACHE = true;

	/**
	 * 前端上下文
	 */
	public WasWebview(final Context context) {
		this.context = context;
		// 建立一个空白的webview，一个js对象，挂载到空白webview。
		this.webview = new WebView(context.getApplicationContext());
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (url.toLowerCase().startsWith("file://")) {

				}
			}
		});
		WebView nbsWebView = this.webview;
		WasWebviewClient instrumentedClient = new WasWebviewClient(this);
		if(nbsWebView instanceof WebView){
			NBSWebLoadInstrument.setWebViewClient(nbsWebView, instrumentedClient);
		}else{
			nbsWebView.setWebViewClient(instrumentedClient);
		}

		this.webview.setWebChromeClient(new WasWebchromeClient(this));

		// 暴露一个js对象，以供前端js使用java代码。
		this.webview.addJavascriptInterface(new JS2JavaProxy(this),
                "xSimpleEnaber");

		// The default constructor binds the handler to the looper of the thread running this
		// constructor, and throws if that thread has none; execJS relies on it for calls from
		// other threads.
		mHandler = new MyHandler();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.webview.setVerticalScrollBarEnabled(false);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			this.webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
	    WebSettings settings = this.webview.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        //缓存
        if(WEB_CACHE){
            settings.setAppCacheEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // The app cache limit is 8*1024*1024 = 8,388,608 bytes, kept in the private directory
            // that getDir returns for the name cache.
            settings.setAppCacheMaxSize(8*1024*1024);
            settings.setAppCachePath(context.getDir("cache", Context.MODE_PRIVATE).getPath());
        }else{
            settings.setAppCacheEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        /** \brief 要提供localStorage的支持。否则不能使用localStorage功能。*/
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // localStorage and database files go to a separate private directory, named localstorage.
        String cacheDirPath = this.context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(cacheDirPath);
	}

	/**
	 * Main handler
	 * 
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the script string that execJS queued; on this looper's thread, execJS
			// takes the direct branch if it is the main looper.
			execJS((String) msg.obj);
		}
	}

	/**
	 * @return webview
	 */
	public WebView getWebview() {
		return this.webview;
	}

	/**
	 * @return context
	 */
	public Context getContext() {
		return this.context;
	}

	public void loadUrl(String url) {
		webview.loadUrl(url);
	}

	
	void notifyPageLoadStarted(String aUrl) {
		
	}

	
	void notifyLoadPageFinish(String aUrl) {
		
	}

	
	void notifyPageLoadFailed(String aUrl, int anErrorCode, String aDescription) {
		
	}
	
	/**
	 * 执行js.
	 */
	public void execJS(String js) {
		// WebView calls belong on the main thread; from any other thread the script is wrapped in
		// a message with what=1 and queued for handleMessage.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			execJSRealLogic(js);
		} else {
			Message msg = mHandler.obtainMessage(1, js);
			mHandler.sendMessage(msg);
		}
	}

	private void execJSRealLogic(String js) {
		// Runs the script as a javascript: URL, so js "init()" becomes
		// loadUrl("javascript:init()").
		webview.loadUrl("javascript:" + js);
	}

	/**
	 * 销毁之后不能再用了。
	 */
	public void destroy() {
		this.webview.clearCache(true);
		this.webview.addJavascriptInterface(new Object(), "__js2java_proxy");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.webview.removeJavascriptInterface("__js2java_proxy");
		}
		this.webview.freeMemory();
		this.webview.destroy();
		// Clients are detached after destroy inside try, so a failure here is only logged.
		try {
			WebView nbsWebView = this.webview;
			if(nbsWebView instanceof WebView){
				NBSWebLoadInstrument.setWebViewClient(nbsWebView, null);
			}else{
				nbsWebView.setWebViewClient(null);
			}
			this.webview.setWebChromeClient(null);
		} catch (Exception ex) {
			LogUtil.e(TAG, "clear webview client failed.");
		}
		// Once null, loadUrl, execJS and destroy throw NullPointerException.
		this.webview = null;
		System.gc();
	}
}
