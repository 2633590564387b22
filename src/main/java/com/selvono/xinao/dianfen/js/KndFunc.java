/*
 * Bridges a WebView's JavaScript to native Android features. Most methods take a JSON string from
 * the page, do one native action (open a page, proxy an HTTP request, upload or download files,
 * read location, pick contacts, show a dialog) and answer by evaluating a named page function
 * through callBackHtml, which posts to mHandler and calls loadUrl on mWebView. Several state
 * holders are shared: arg and eventId from the setters, selCallback between selUsers and
 * confirmUsers, the static callBackRefresh read by refresh, mRequestTask cancelled by close, and
 * ConstantConfig statics that searchfromJsIndexAndUrl writes before reqInterfaceProxy reads them.
 * Permission-gated methods ask for the permission group and call themselves again with the same
 * JSON once every requested permission is granted.
 */
package com.selvono.xinao.dianfen.js;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.test.JSONHelper;
import com.blankj.utilcode.util.LogUtils;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.activity.AddPeopleFragActivity;
import com.selvono.xinao.dianfen.activity.BaseActivity;
import com.selvono.xinao.dianfen.activity.SettingActivity;
import com.selvono.xinao.dianfen.activity.WebViewActivity;
import com.selvono.xinao.dianfen.activity.WorkWebViewActivity;
import com.selvono.xinao.dianfen.activity.fragment.TabActivity;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.AccountDao;
import com.selvono.xinao.dianfen.data.db.IMFileDao;
import com.selvono.xinao.dianfen.entity.People;
import com.selvono.xinao.dianfen.js.bean.HtmlNetBean;
import com.selvono.xinao.dianfen.js.bean.MutiFileParam;
import com.selvono.xinao.dianfen.js.bean.MutiFileResponse;
import com.selvono.xinao.dianfen.js.listener.FileUploadListener;
import com.selvono.xinao.dianfen.selectedlocation.SelectMapLocaActivity;
import com.selvono.xinao.dianfen.utils.ActivityUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.DialogUtil;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.IMFileManager;
import com.selvono.xinao.dianfen.utils.KeyBoardUtils;
import com.selvono.xinao.dianfen.utils.NotifiDownLoadManager;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.dianfen.utils.ScreenUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.evterio.access.AccessInstance;
import com.evterio.gaodemap.GaodeMapInstance;
import com.evterio.gaodemap.entity.BLocation;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.DownloadFileManager;
import com.evterio.network.manager.RequestTask;
import com.evterio.network.manager.UploadUtil;
import com.evterio.network.utils.AsyncTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many methods cast mContext to Activity, and setSystemBarColor casts it to BaseActivity, so
 * instances need to be built with an Activity context. Bridge methods are invoked by the WebView
 * on its JavaBridge thread, which is why page callbacks and UI work are posted to a handler or run
 * with runOnUiThread.
 */
public class KndFunc {

    private static final String TAG = "KND";
    /** Handler codes of evokeNativeDisplayBottomTabbar, apart from chooseContact's 1 and addContact's 2. */
    public static final int MSG_HIDE_TABBAR = 3, MSG_SHOW_TABBAR = 4;

    /**
     * Used to start activities, read system services and show toasts. Its Activity casts are what
     * tie an instance to the screen that created it.
     */
    private Context mContext;
    // 分步选择时的回调js方法名称
    private String selCallback;

    /**
     * Every page callback is posted through this handler, so loadUrl runs on the handler's thread
     * instead of the JavaBridge thread. The handler also receives the chooseContact, addContact
     * and tab bar messages.
     */
    private Handler mHandler = null;

    /**
     * Target of every callback; when it is null, callBackHtml drops the call silently.
     */
    private WebView mWebView = null;

    /**
     * Keeps upload records keyed by local path and byte size, and download records keyed by sha or
     * by URL, so a repeated transfer can be answered from a local record.
     */
    private IMFileDao mIMFileDao;
    /**
     * Holds only the most recently started request, from reqInterfaceProxy or setLogin; close()
     * cancels that one, and earlier requests keep running.
     */
    private RequestTask mRequestTask;

    /**
     * Module argument set by the host through setArg or by openMoudle. invokeJs and
     * gotoDetailPermission prefer it over eventId whenever it is non-empty.
     */
    private String arg;
    /**
     * Starts at 0, so a page that asks through invokeJs before any id was set receives the text
     * "0".
     */
    private int eventId;
    private int uploadCount = 0;
    /**
     * Static, so it is shared by every KndFunc instance: toUrl, toUrl2 and openMoudle overwrite
     * it, and refresh() on any instance calls whichever name was stored last.
     */
    private static String callBackRefresh;
    /**
     * Set only by the four-argument constructor. When it is present, toUrl launches through it so
     * the host can receive the opened page's result.
     */
    private ActivityResultLauncher<Intent> launcher;

    /**
     * The file DAO is created right away because uploads, downloads and image browsing all consult
     * it. launcher stays null, so toUrl falls back to startActivity.
     */
    public KndFunc(Context context, Handler handler, WebView webView) {
        mWebView = webView;
        mHandler = handler;
        mContext = context;
        mIMFileDao = new IMFileDao(context);
    }


    /**
     * Use this form when the host has registered an ActivityResultLauncher that must receive
     * results from pages opened by toUrl.
     */
    public KndFunc(Context context, Handler handler, WebView webView, ActivityResultLauncher<Intent> launcher) {
        mWebView = webView;
        mHandler = handler;
        mContext = context;
        this.launcher = launcher;
        mIMFileDao = new IMFileDao(context);
    }

    public void setArg(String arg) {
        this.arg = arg;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    //进入首页
    @JavascriptInterface
    public void goMainPage() {
        // Opens the tab screen through AppManager, the same route most page openings in this class
        // use.
        Intent intent = new Intent(mContext, TabActivity.class);
        AppManager.getAppManager().startActivity(mContext, intent);
    }

    //设置标题栏颜色 android系统有效
    @JavascriptInterface
    public void setSystemBarColor(String paramJson) {
        try {
            LogUtils.i("js设置标题栏颜色 json: " + paramJson);
            // Only the color key is read; when it is missing, an empty string is passed on to
            // setSystemBarColor.
            JSONObject paramObj = new JSONObject(paramJson);
            final String color = paramObj.optString("color");
            // The cast assumes a BaseActivity host. A parse error or ClassCastException goes to
            // the catch below, which rethrows it as RuntimeException out of the bridge call,
            // unlike most methods here, which only toast.
            BaseActivity mAct = (BaseActivity) mContext;
            if (mAct != null) {
                // Window bar colors must be changed on the UI thread, and bridge calls arrive on a
                // background thread.
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAct.setSystemBarColor(color);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取登录用户信息 参数 sCallback 成功回调，fCallback 失败回调
     *
     * @param json
     */
    @JavascriptInterface
    public void getLoginInfo(String json) {
        try {
            JSONObject paramObj = new JSONObject(json);
            // The page may omit sCallback; the reply then goes to the default function named here.
            String sCallback = paramObj.optString("sCallback", "KND.NativeCb.setLoginInfo");

            // The cached user JSON string is used as the base object. An absent or empty value
            // becomes {}, so url and host can still be added and sent.
            String loginInfo = (String) DataCache.getInstance().get("user_info");

            if (TextUtils.isEmpty(loginInfo)) {
                loginInfo = "{}";
            }

            JSONObject userinfo = new JSONObject(loginInfo);
            // url is built by string concatenation, so it is always present as text, while host is
            // stored as getAppHost returns it.
            userinfo.put("url", "" + AppContext.getInstance().getAppHost());
            userinfo.put("host", AppContext.getInstance().getAppHost());
            callBackHtml(sCallback, userinfo.toString());


        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * Written by resetModuleUrl and read straight after it in reqInterfaceProxy; it is instance
     * state, so concurrent proxy calls on one instance share it.
     */
    String resetURL;
    /**
     * Picks a local module page by the first character of path, stores it in
     * ConstantConfig.htmlPath and opens it in WebViewActivity. Example: path "3xyz" selects
     * marketPotential-table/index.html under the unzip folder. A first character outside 0-5
     * leaves htmlPath unchanged, so whatever page was stored before opens. An empty path makes
     * subSequence throw before anything opens.
     */
    @JavascriptInterface
    public void search(String path){
        String s = path.subSequence(0, 1).toString();
        if(s.equals("0")){
            ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/pan-clue-manager/gasindex.html";
        }else if(s.equals("1")){
            ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/pan-business/gasindex.html";

        }else if(s.equals("2")){
            ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/tolerance-table/index.html";
          }else if(s.equals("3")){
            ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/marketPotential-table/index.html";
        }else if(s.equals("4")){
            ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/salePre-table/index.html";
        }else if(s.equals("5")){
            ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/comment-ranke/index.html";
       
        }

        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("htmlPath", "file://" + ConstantConfig.htmlPath);
        AppManager.getAppManager().startActivity(mContext,intent);

    }

    /**
     * 统一后台接口调用
     *
     * @param json
     */
    @JavascriptInterface
    public void reqInterfaceProxy(String json) {
        // Flow: read the request description, build a PubURL with GET or POST, copy datas into
        // form parameters, rewrite the URL when the page was entered from the home screen, switch
        // to a JSON body when contentType asks for it, then run RequestTask and send the reply to
        // sCallback or fCallback.
        try {
            JSONObject paramObj = new JSONObject(json);
            String reqURL = paramObj.optString("reqURL");
            // A missing reqURL ends the call with a toast, and the page gets no callback at all.
            if (TextUtils.isEmpty(reqURL)) {
                ToastUtil.showToast(mContext, "请求地址为空,请求中断!");
                return;
            }
            final String reqType = paramObj.optString("reqType");
            final String sCallback = paramObj.optString("sCallback");
            final String fCallback = paramObj.optString("fCallback");
            String datas = paramObj.optString("datas");
            // datas must itself be a JSON object string. When it is absent, optString gives an
            // empty string, this constructor throws, and the outer catch shows the parameter-error
            // toast.
            final JSONObject paramObj2 = new JSONObject(datas);

            final String contentType = paramObj2.optString("contentType");

            // contentType is a control field, taken out of paramObj2, which later becomes the JSON
            // request body.
            paramObj2.remove("contentType");
            PubURL signUrl = new PubURL();

            signUrl.setUrl(reqURL);
            // Only "get", in any letter case, gives GET; every other value, including an empty
            // one, gives POST.
            if ("get".equalsIgnoreCase(reqType)) {
                signUrl.setRequestType("GET");
            } else {
                signUrl.setRequestType("POST");
            }

            Map<String, String> paramMap = new HashMap<String, String>();
            try {
                JSONObject obj = new JSONObject(datas);
                for (Iterator iter = obj.keys(); iter.hasNext(); ) {
                    String key = iter.next().toString();
                    String value = obj.optString(key);
                    // For the business list request while the home-entered flag is set, the stat
                    // field is dropped. For every other URL, or outside home entry, each key is
                    // copied unchanged as a string.
                    if (reqURL.contains("business/list")) {//商机搜索
                        if (ConstantConfig.isHomeIn) {
                            if (!key.equals("stat")) {
                                paramMap.put(key, value);
                            }
                        } else {
                            paramMap.put(key, value);
                        }
                    } else {
                        paramMap.put(key, value);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //从首页进入的模块重置请求地址
            if (ConstantConfig.isHomeIn) {
                // resetModuleUrl both returns whether the URL matched a home module and writes
                // resetURL, so it must run before setUrl(resetURL). Example: a reqURL containing
                // contract/list becomes ConstantConfig.url + "api/v2/ui/contract_search_list" and
                // is forced to POST.
                ConstantConfig.isResetResponse = resetModuleUrl(reqType, reqURL);
                signUrl.setUrl(resetURL);
                // An unmatched URL keeps its original request type, and resetURL then equals
                // reqURL.
                if (ConstantConfig.isResetResponse) {
                    signUrl.setRequestType("POST");
                }
            } else {
                signUrl.setUrl(reqURL);
            }

            //当地址重置后，再把htmlJson加入参数中
            if (ConstantConfig.isResetResponse) {
                // Adds the module parameters that searchfromJsIndexAndUrl stored. Non-empty values
                // overwrite same-named keys from datas; empty values are skipped, so they never
                // clear a page-supplied value.
                try {
                    JSONObject obj = new JSONObject(ConstantConfig.htmlJson);
                    for (Iterator iter = obj.keys(); iter.hasNext(); ) {
                        String key = iter.next().toString();
                        String value = obj.optString(key);
                        if (value != null && !value.equals("")) {
                            paramMap.put(key, value);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ConstantConfig.htmlPath = "";
            signUrl.setPostData(paramMap);
            //自定义header的场景
            if (contentType.equals("application/json;charset=UTF-8")) {
                // Only this exact contentType string switches to a JSON body with a matching
                // header; "application/json" without the charset stays a form post. The body is
                // datas with contentType removed.
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json;charset=UTF-8");
                signUrl.setHerderData(headerMap);
                signUrl.setBodyStr(paramObj2.toString());
            }
            // The listener reads the static isResetResponse flag again when the reply arrives, so
            // a later proxy call that changes the flag first also changes how this reply is
            // routed.
            mRequestTask = new RequestTask(mContext, new RequestTask.RequestListener() {
                @Override
                public void responseResult(JSONObject dateObj) {
                    // Home-entered module replies are reshaped and the page DOM is restyled; all
                    // other replies go to sCallback as the raw response JSON.
                    if(ConstantConfig.isResetResponse){
                        //这个是重置首页下的应用模块的
                        callBackSetTopHtml(sCallback,dateObj,dateObj.optString("gsh_volume"),dateObj.optString("myh_volume"),dateObj.optString("size"));
                    }else{
                        callBackHtml(sCallback, dateObj.toString());
                    }

                }

                /**
                 * 解析dateObj的列表和赋值原生的顶部显示
                 * @param functionName：回调html中的方法名
                 * @param dateObj：回调html的json对象
                 */
                private void callBackSetTopHtml(String functionName,JSONObject dateObj,String gshVolume,String myhVolume,String size){
                    System.out.println(dateObj.toString());

                    // Builds a success envelope from HtmlNetBean with status true and empty error
                    // fields, then splices the server's list array in before the final character.
                    // That assumes the serialized bean ends with its closing brace, and a reply
                    // without a list array fails with a NullPointerException.
                    HtmlNetBean htmlNetBean = new HtmlNetBean();
                    htmlNetBean.setErrorCode("");
                    htmlNetBean.setStatus(true);
                    htmlNetBean.setErrorMessage("");
                    String bean = JSONHelper.toJSON(htmlNetBean);
                    StringBuilder sb = new StringBuilder(bean);
                    // Example: a bean text ending in "}" becomes ...,"list":[...]} with the
                    // response array as the last field.
                    sb.insert(sb.length()-1,",\"list\":"+dateObj.optJSONArray("list").toString());

                    // Turns the quoted "true" into a JSON boolean, rewrites escaped \r\n sequences
                    // and unescapes \/ to /, before the text is embedded in a JavaScript call.
                    final String str = sb.toString().replace("\"true\"", "true").replaceAll("\\\\r\\\\n", "\\\\\r\\\\\n").replaceAll("\\\\\\/","/");

                    //添加对应html的dom
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The callback script is queued first and the restyling scripts after
                            // it, all in one posted runnable, so they reach the WebView in that
                            // order.
                            if (mWebView != null) {
                                if (TextUtils.isEmpty(str)) {
                                    mWebView.loadUrl("javascript:" + functionName + "();");
                                } else {
                                    mWebView.loadUrl("javascript:" + functionName
                                            + "('" + convertChar(str) + "');");
                                }

                                // selectFuncIndex was stored by searchfromJsIndexAndUrl, and its
                                // cases follow that method's documented module order. Any other
                                // value sends the data but restyles nothing.
                                switch (ConstantConfig.selectFuncIndex){
                                    case 0:
                                        setClueUi();
                                        break;
                                    case 1 :
                                        setBusinessUi();
                                        break;
                                    case 2:
                                        setContractUi();
                                        break;
                                    case 3:
                                        setProcessProjectUi();
                                        break;
                                }

                            }
                        }

                        // Recolors the toolbar and removes its second child three times; each
                        // removal shifts the next node into index 1, so three consecutive children
                        // go. It then moves indexPage down and writes the summary into
                        // search_render. The jQuery call assumes $ is defined on the page.
                        private void setProcessProjectUi(){
                            
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').style.background='#3a8bf7';");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:$('.knd-toolbar-btnGroup').removeClass('knd-toolbar-select')");
                            mWebView.loadUrl("javascript:document.getElementById('indexPage').style.top='86px';");
                            // Adds 9px to indexPage's inline height. This needs an inline height
                            // style to be present already, otherwise parseInt yields NaN.
                            mWebView.loadUrl("javascript:var height =parseInt(document.getElementById('indexPage').style.height); document.getElementById('indexPage').style.height = height+9+'px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.height='40px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.lineHeight='20px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.textIndent='5px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.color='#707070';");
                            // Summary of total records (size), the commercial volume total
                            // (gshVolume) and the residential count (myhVolume), placed inside a
                            // single-quoted JavaScript string. Example: size 12, gshVolume 300,
                            // myhVolume 45 gives text containing 12, 300 and 45 in that order.
                            StringBuffer showValueBf = new StringBuffer();
                            showValueBf.append("javascript:document.getElementById('search_render').innerHTML='<p>总共搜索到")
                                    .append(size)
                                    .append("条符合条件的记录；</p ><p>工商户合计:")
                                    .append(gshVolume)
                                    .append("方/日；民用户合计:")
                                    .append(myhVolume)
                                    .append("户；</p >';");
                            mWebView.loadUrl(showValueBf.toString());
                        }

                        // Same script sequence as the project-progress layout, but the summary
                        // goes into searchPage instead of search_render.
                        private void setContractUi(){
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').style.background='#3a8bf7';");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:$('.knd-toolbar-btnGroup').removeClass('knd-toolbar-select')");
                            mWebView.loadUrl("javascript:document.getElementById('indexPage').style.top='86px';");
                            mWebView.loadUrl("javascript:var height =parseInt(document.getElementById('indexPage').style.height); document.getElementById('indexPage').style.height = height+9+'px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.height='40px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.lineHeight='20px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.textIndent='5px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.color='#707070';");
                            StringBuffer showValueBf = new StringBuffer();
                            showValueBf.append("javascript:document.getElementById('searchPage').innerHTML='<p>总共搜索到")
                                    .append(size)
                                    .append("条符合条件的记录；</p ><p>工商户合计:")
                                    .append(gshVolume)
                                    .append("方/日；民用户合计:")
                                    .append(myhVolume)
                                    .append("户；</p >';");
                            mWebView.loadUrl(showValueBf.toString());
                        }
                        // Same scripts and target element as setProcessProjectUi, including the
                        // residential count.
                        private void setBusinessUi(){
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').style.background='#3a8bf7';");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:$('.knd-toolbar-btnGroup').removeClass('knd-toolbar-select')");
                            mWebView.loadUrl("javascript:document.getElementById('indexPage').style.top='86px';");
                            mWebView.loadUrl("javascript:var height =parseInt(document.getElementById('indexPage').style.height); document.getElementById('indexPage').style.height = height+9+'px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.height='40px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.lineHeight='20px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.textIndent='5px';");
                            mWebView.loadUrl("javascript:document.getElementById('search_render').style.color='#707070';");
                            StringBuffer showValueBf = new StringBuffer();
                            showValueBf.append("javascript:document.getElementById('search_render').innerHTML='<p>总共搜索到")
                                    .append(size)
                                    .append("条符合条件的记录；</p ><p>工商户合计:")
                                    .append(gshVolume)
                                    .append("方/日；民用户合计:")
                                    .append(myhVolume)
                                    .append("户；</p >';");
                            mWebView.loadUrl(showValueBf.toString());
                        }
                        // Like setContractUi, writing to searchPage, but the summary shows only
                        // the total and the commercial volume, without the residential count.
                        private void setClueUi(){
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').style.background='#3a8bf7';");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:document.getElementById('toolbar').removeChild(document.getElementById('toolbar').childNodes[1])");
                            mWebView.loadUrl("javascript:$('.knd-toolbar-btnGroup').removeClass('knd-toolbar-select')");
                            mWebView.loadUrl("javascript:document.getElementById('indexPage').style.top='86px';");
                            mWebView.loadUrl("javascript:var height =parseInt(document.getElementById('indexPage').style.height); document.getElementById('indexPage').style.height = height+9+'px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.height='40px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.lineHeight='20px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.textIndent='5px';");
                            mWebView.loadUrl("javascript:document.getElementById('searchPage').style.color='#707070'");
                            StringBuffer showValueBf = new StringBuffer();
                            showValueBf.append("javascript:document.getElementById('searchPage').innerHTML='<p>总共搜索到")
                                    .append(size)
                                    .append("条符合条件的记录；</p ><p>工商户合计:")
                                    .append(gshVolume)
                                    .append("方/日；</p >';");
                            mWebView.loadUrl(showValueBf.toString());
                        }
                    });

                }

                // Failures reach the page as {"status":"error","msg":...}. put with a non-null
                // string key and a string value does not throw, so the empty catch is not reached.
                @Override
                public void responseException(String result) {
                    JSONObject codeObj = new JSONObject();
                    try {
                        codeObj.put("status", "error");
                        codeObj.put("msg", result);
                    } catch (JSONException e) {

                    }
                    callBackHtml(fCallback, codeObj.toString());
                }
            }, false, "", "KND");
            mRequestTask.execute(signUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    //为进入首页的其他模块的请求地址重置地址
    private boolean resetModuleUrl(String reqType, String reqURL) {
        // resetURL starts as the original URL, so a non-matching call leaves it unchanged.
        // Matching uses contains and the first hit in this order wins. Example:
        // ".../api/v1/clue/ownerlist?page=1" becomes ConstantConfig.url + "api/v2/ui/ownerlist",
        // and the query text is dropped.
        resetURL = reqURL;
        if(reqURL.contains("api/v1/clue/ownerlist")){
            resetURL = ConstantConfig.url+"api/v2/ui/ownerlist";
            return true;
        }else if(reqURL.contains("business/list")){
            resetURL = ConstantConfig.url+"api/v2/ui/business_search_list";
            return true;
        }else if(reqURL.contains("contract/list")){
            resetURL = ConstantConfig.url+"api/v2/ui/contract_search_list";
            return true;
        }else if(reqURL.contains("project-process/list")){
            resetURL = ConstantConfig.url+"api/v2/ui/construction_search_list";
            return true;
        }
        return false;
    }

    //跳转到系统设置页面
    @JavascriptInterface
    public void goToSetting() {
        AppManager.getAppManager().startActivity(mContext, new Intent(mContext, SettingActivity.class));
    }


    @JavascriptInterface
    public void jumpOtherApp(String jsonArg) {
        LogUtils.i(jsonArg);
        try {
            JSONObject paramObj = new JSONObject(jsonArg);
            String sCallback = paramObj.optString("sCallback");
            String fCallback = paramObj.optString("fCallback");
            JSONObject Android= paramObj.getJSONObject("Android");
            String scheme =Android.getString("scheme");
            String host =Android.getString("host");
            String param =Android.getString("param");
            String downloadUrl =Android.getString("downloadUrl");
            try {
                // The intent has no package set, so any app that registered the scheme can handle
                // it.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(scheme +"://" + host +"?" + param));
                mContext.startActivity(intent);
                // Success is reported as soon as startActivity returns; nothing waits for the
                // other app.
                callBackHtml(sCallback, "{}");
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToast(mContext, "应用未安装");
                // When no app handles the URI, the download URL is wrapped as {"url":...}, the
                // shape openThirdParty reads, and opened that way.
                JSONObject codeObj = new JSONObject();
                codeObj.put("url", downloadUrl);
                openThirdParty(codeObj.toString());
                e.printStackTrace();
            }catch (Exception e) {
                ToastUtil.showToast(mContext, "异常");
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    //icome分享
    @JavascriptInterface
    public void iComeShare(String jsonArg) {
        try {
            // Sends a share request to a chat app through a fixed custom-scheme URI. shareType 1
            // sends text; 2 sends a screenshot of the current screen without the status bar,
            // Base64-encoded at quality 90; 3 sends a title and content card with an empty
            // thumbnail and page URL. Any other type carries only the common fields.
            JSONObject jb = new JSONObject(jsonArg);
            final String appId = jb.optString("appId");
            final String shareType = jb.optString("shareType");
            //iCome分享
            String SHARE_MSG = "shareMsg://tochat";
            Intent intent = new Intent();
            intent.setData(Uri.parse(SHARE_MSG));
            Bundle bundle = new Bundle();
            bundle.putString("ActionType","1");
            bundle.putString("appId",appId);
            // appName is this app's own label, read from its application info.
            bundle.putString("appName",mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString());
            bundle.putString("grouplist","create");
            if("1".equals(shareType)){
                bundle.putString("text",jb.optString("text"));
            }else if("2".equals(shareType)){
                // The screenshot needs the host Activity, hence the cast of mContext.
                String imagePath = ScreenUtils.snapShotWithoutStatusBar((Activity)mContext);
                String imageBse64 = BitmapUtil.bitmapToString(imagePath,90);
                bundle.putString("imageData", imageBse64);
            }else if("3".equals(shareType)){
                String title = jb.optString("title","");
                String content = jb.optString("content","");

                bundle.putString("thumbData", "");
                bundle.putString("title", title);
                bundle.putString("content", content);
                bundle.putString("webpageUrl", "");
            }

            bundle.putString("shareType",shareType);
            intent.putExtras(bundle);
            mContext.startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //icome打开
    @JavascriptInterface
    public void openIComeChat(String jsonArg) {
        try {
            // Opens the chat app with ActionType 0 and no share payload. Unlike the share method,
            // a missing app is caught here and reported through fCallback as a status/msg error
            // object.
            JSONObject paramObj = new JSONObject(jsonArg);
            final String sCallback = paramObj.optString("sCallback");
            final String fCallback = paramObj.optString("fCallback");

            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse("shareMsg://tochat"));
                Bundle bundle = new Bundle();
                bundle.putString("ActionType", "0");
                bundle.putString("grouplist", "create");
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                // As in jumpOtherApp, success is sent right after the launch request, not after
                // the chat opens.
                callBackHtml(sCallback, "{}");
            } catch (ActivityNotFoundException e) {
                callBackHtml(fCallback, "{\"status\":\"error\",\"msg\":\"应用未安装\"}");
                ToastUtil.showToast(mContext, "您还没有安装iCome");
                e.printStackTrace();
            }catch (Exception e) {
                callBackHtml(fCallback, "{\"status\":\"error\",\"msg\":\"异常\"}");
                ToastUtil.showToast(mContext, "异常");
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }


    }

    /**
     * Calls the function name last stored by toUrl, toUrl2 or openMoudle with no argument, because
     * an empty result makes callBackHtml emit name(). Nothing happens when no name has been stored
     * yet.
     */
    public void refresh(){
        if(!TextUtils.isEmpty(callBackRefresh)) {
            callBackHtml(callBackRefresh, "");
        }
    }

    //返回原生页面
    @JavascriptInterface
    public void goNative() {
        // The soft keyboard is hidden for the focused view first, so it does not stay on screen
        // after the page closes.
        if (mContext != null) {
            KeyBoardUtils.closeKeybord((((Activity) mContext).getCurrentFocus()), mContext);
            ((Activity) mContext).finish();
        }
    }

    //获取当前版本号
    @JavascriptInterface
    public void getVersionName(String jsonArg) {
        try {
            JSONObject paramObj = new JSONObject(jsonArg);
            String sCallback = paramObj.optString("sCallback");
            String fCallback = paramObj.optString("fCallback");
            // Errors here, such as an unknown package, are only logged, and the page gets no
            // reply.
            String versionName=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            // Dots are removed before sending. Example: "2.3.1" becomes "231"; "2.31" would also
            // become "231", so different versions can give the same text.
            callBackHtml(sCallback, versionName.replace(".",""));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * 从页面进入下一个页面中，再返回时，刷新本页面使用
     * @param jsonArg
     */
    @JavascriptInterface
    public void goNative(String jsonArg) {
        // When isRefresh is true, the host gets result code RESULT_CODE_REFRESH with moduleName as
        // an extra, so its result handler knows which module to reload. setResult has to come
        // before finish for Android to deliver the result. Any exception is swallowed without a
        // log.
        try {
            JSONObject paramObj = new JSONObject(jsonArg);
            final boolean isRefresh = paramObj.optBoolean("isRefresh");
            final String moduleName = paramObj.optString("moduleName");
            if(isRefresh){
                Intent result = new Intent();
                result.putExtra("moduleName",moduleName);
                ((Activity) mContext).setResult(WebViewActivity.RESULT_CODE_REFRESH, result);
            }
            if (mContext != null) {
                KeyBoardUtils.closeKeybord((((Activity) mContext).getCurrentFocus()), mContext);
                ((Activity) mContext).finish();
            }
        } catch (Exception e) {
        }
    }
    /**
     * 执行html层的js方法
     *
     * @param paramJson
     */
    @JavascriptInterface
    public void invokeJs(String paramJson) {
        // Gives the page its start value in priority order: a one-shot EVENTID from DataCache,
        // then arg, then eventId. Example: no EVENTID, empty arg and eventId 42 sends "42".
        try {
            JSONObject paramObj = new JSONObject(paramJson);
            String sCallback = paramObj.optString("sCallback");
            String fCallback = paramObj.optString("fCallback");
            // 调用JS脚本
            try {
                // The cached EVENTID is removed after it is sent, so only the first page that asks
                // receives it.
                String scanEventId = (String) DataCache.getInstance().get("EVENTID");
                if (!TextUtils.isEmpty(scanEventId)) {
                    callBackHtml(sCallback, scanEventId);
                    DataCache.getInstance().remove("EVENTID");
                } else {
                    if (!TextUtils.isEmpty(arg)) {
                        callBackHtml(sCallback, "" + arg);
                    } else {
                        callBackHtml(sCallback, "" + eventId);
                    }
                }
            } catch (Exception e) {
                callBackHtml(fCallback, "未知错误");
            }
        } catch (JSONException e) {
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            e.printStackTrace();
        }
    }

    /**
     * 跳转到详情页面，EVENTID
     */
    @JavascriptInterface
    public void gotoDetailPermission() {
        // Calls a fixed page function instead of a callback named by the page, passing arg, or
        // eventId when arg is empty.
        JSONObject codeObj = new JSONObject();
        if (!TextUtils.isEmpty(arg)) {
            callBackHtml("ft.enn.goToDetail", "" + arg);
        } else {
            callBackHtml("ft.enn.goToDetail", "" + eventId);
        }
    }

    @JavascriptInterface
    public void goBack() {

        if (mContext != null) {
            KeyBoardUtils.closeKeybord((((Activity) mContext).getCurrentFocus()), mContext);
            ((Activity) mContext).finish();
        }
    }

    @JavascriptInterface
    public void backToDeskTop() {

        // Inside WebViewActivity it only closes that page. From any other host it sends a HOME
        // intent, which moves the user to the launcher without finishing the activity.
        if (mContext != null) {
            if (mContext instanceof WebViewActivity) {
                ((WebViewActivity) mContext).finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * 检测是否有网络
     *
     * @param jsonArg { "sCallback" : "", // 成功回调函数 }
     */
    @JavascriptInterface
    public void checkNetwork(String jsonArg) {
        // type selects the reply format. "netstate" gives true or false; "nettype" gives the
        // network type name; anything else gives connected/name, e.g. "true/WIFI".
        try {
            JSONObject paramJsonObj = new JSONObject(jsonArg);

            String sCallback = paramJsonObj.optString("sCallback");
            String type = paramJsonObj.optString("type");
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection; it is also why the non-netstate branches
            // check for null before reading the type name.
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

            boolean isConnected;
            if (activeNetwork != null) {
                isConnected = activeNetwork.isAvailable();
            } else {
                isConnected = false;
            }
            // Example: type "nettype" with no active network falls through to the last branch and
            // sends "false/", not a type name.
            if ("netstate".equals(type)) {
                callBackHtml(sCallback, "" + isConnected);
            } else {
                if (activeNetwork != null) {
                    String name = activeNetwork.getTypeName();
                    if ("nettype".equals(type)) {
                        callBackHtml(sCallback, name);
                    } else {
                        callBackHtml(sCallback, isConnected + "/" + name);
                    }
                } else {
                    callBackHtml(sCallback, isConnected + "/");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }


    /**
     * 调用页面js函数
     *
     * @param callback
     * @param result
     */
    private void callBackHtml(final String callback, final String result) {
        result.replaceAll("\\\\\\/","/").replaceAll("\\\"","\\\\\"");
        // Every reply to the page goes through here. The call is posted to mHandler, the result is
        // escaped by convertChar and embedded as a single-quoted string argument. Example:
        // callback cb with result {"a":1} loads javascript:cb('{\"a\":1}'); a null or empty result
        // loads javascript:cb();. An empty callback name loads javascript:(); .
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no WebView attached, the posted reply is dropped without an error.
                if (mWebView != null) {
                    if (TextUtils.isEmpty(result)) {
                        mWebView.loadUrl("javascript:" + callback + "();");
                    } else {
                        mWebView.loadUrl("javascript:" + callback
                                + "('" + convertChar(result) + "');");
                    }
                }
            }
        });
    }

    /**
     * 转义字符，转移"、'、\r\n 定死参数
     */
    private String convertChar(String str) {
        // Double quotes, then single quotes, get a backslash so the text stays intact inside a
        // single-quoted JavaScript literal. Example: it's "x" becomes it\'s \"x\".
        str = str.replaceAll("\"", "\\\\\"");
        str = str.replaceAll("'", "\\\\'");
        // A literal replace, not a regex: it removes the four-character text
        // backslash-r-backslash-n, not real line breaks.
        str = str.replace("\\r\\n", "");
        return str;
    }

    /**
     * 联通客户经理、マネジャ拨打电话
     *
     * @param jsonArg
     */
    @JavascriptInterface
    public void openPhone(String jsonArg) {
        // An empty phoneNum does nothing. A comma-separated value, e.g. "111,222", goes to
        // Util.selectCallPhone as an array so the user can pick one; a single number goes straight
        // to Util.goCallPhone.
        JSONObject paramJson;
        try {
            paramJson = new JSONObject(jsonArg);
            String phone = paramJson.optString("phoneNum");
            if (TextUtils.isEmpty(phone)) {
                return;
            }
            if (!phone.contains(",")) {
                Util.goCallPhone(mContext, phone);
            } else {
                String[] phones = phone.split(",");
                Util.selectCallPhone(mContext, phones);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);

        }
    }

    /**
     * 联通客户经理、マネジャ 发短信
     *
     * @param jsonArg
     */
    @JavascriptInterface
    public void opneMsg(String jsonArg) {
        JSONObject paramJson;
        try {
            paramJson = new JSONObject(jsonArg);
            String recNumbers = paramJson.optString("to");
            String msgContentbody = paramJson.optString("message");
            // Commas become semicolons for the smsto URI. Example: to "111,222" gives
            // smsto:111;222. The message text is prefilled through the sms_body extra.
            Uri smsToUri = Uri.parse("smsto:" + recNumbers.replaceAll("\\,", "\\;"));
            Intent intent1 = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
            // 设置短信内容
            intent1.putExtra("sms_body", msgContentbody);
            mContext.startActivity(intent1);

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }


    /**
     * 联通客户经理、マネジャ 发邮件
     *
     * @param jsonArg
     */
    @JavascriptInterface
    public void openEmail(String jsonArg) {
        JSONObject paramJson;
        try {
            paramJson = new JSONObject(jsonArg);
            final String recemail = paramJson.optString("recemail");
            final String emailTitle = paramJson.optString("emailtitle");
            final String emailContent = paramJson.optString("emailcontent");
            final String attachmentName = paramJson.optString("attachmentName");
            final String attachmentBase64 = paramJson.optString("attachmentBase64");

            // An attachment is built only when both its name and its Base64 data are present. A
            // failed decode leaves attachment null, so the mail is still composed, just without
            // the file.
            if (!TextUtils.isEmpty(attachmentName) && !TextUtils.isEmpty(attachmentBase64)) {
                // 异步执行
                new AsyncTask<Void, Void, File>() {
                    @Override
                    protected File doInBackground(Void... params) {
                        File attachment = null;
                        try {
                            // The attachment name becomes the file name inside the default file
                            // directory.
                            File path = new File(FilePathUtils.getDefaultFilePath(), attachmentName);
                            com.evterio.access.util.BitmapUtil.addRecodeToSDCardCache(attachmentBase64, path);
                            attachment = path;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return attachment;
                    }

                    @Override
                    protected void onPostExecute(File attachment) {
                        // Runs after the background decode, so the chooser opens only once the
                        // file is written or the decode has failed.
                        sendEmail(recemail, emailTitle, emailContent, attachment);
                    }
                }.execute();
            } else {
                sendEmail(recemail, emailTitle, emailContent, null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    private void sendEmail(String recemail, String emailTitle, String emailContent, File attachment) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // 设置类型
        emailIntent.setType("application/octet-stream");
        // 设置收件人地址
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recemail});
        // 设置邮件主题
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
        // 设置邮件内容
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
        // A null attachment simply sends the mail without EXTRA_STREAM.
        if (null != attachment) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }
        // 选择邮件软件
        mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.select_mail_app)));

    }

    /**
     * 应用或模块数字角标
     *
     * @param paramJson
     */
    @JavascriptInterface
    public void countNews(String paramJson) {

        JSONObject paramJsonObj;
        try {
            // Stores the badge count under shortCode in DataCache, broadcasts REFRESH_QIPAO so
            // listeners redraw badges, then saves the count in the account table.
            paramJsonObj = new JSONObject(paramJson);
            //图标类型
            String type = paramJsonObj.optString("type");

            //modules中相关图标的shortCode
            String shortCode = paramJsonObj.optString("shortCode");
            //对应图标的消息数量
            String news = paramJsonObj.optString("news");

            DataCache.getInstance().put(shortCode, news);

            //刷新气泡
            mContext.sendBroadcast(new Intent(PubConstant.REFRESH_QIPAO));

            AccountDao userDao = new AccountDao(mContext);
            // news must be an integer string; "5" saves 5. "" or "abc" throws
            // NumberFormatException here, after the cache write and the broadcast have already
            // happened, so only the table update is skipped and a toast is shown.
            userDao.updateFunctionMsg(shortCode, Integer.parseInt(news));

        } catch (
                JSONException | NumberFormatException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }

    }

    /**
     * 名片扫描
     *
     * @param paramJson
     */
    @JavascriptInterface
    public void bcardScan(String paramJson) {
        JSONObject paramJsonObj;
        try {
            // bcardType "capture" maps to 1, camera recognition. Anything else, including a
            // missing value, maps to 2, picking an existing image.
            paramJsonObj = new JSONObject(paramJson);
            String type = paramJsonObj.optString("bcardType");
            final String sCallback = paramJsonObj.optString("sCallback");
            final String fCallback = paramJsonObj.optString("fCallback");
            // 1:拍照识别 2:选择图片识别
            int bcardType;
            if ("capture".equals(type)) {
                bcardType = 1;
            } else {
                bcardType = 2;
            }

            // The recognition result goes to sCallback unchanged, and an error message is wrapped
            // as {"status":message} for fCallback.
            AccessInstance.getInstance(mContext).goVCardDiscern(bcardType, new AccessInstance.AccessCallBack() {
                @Override
                public void success(String result) {
                    callBackHtml(sCallback, result);
                }

                @Override
                public void error(String result) {
                    JSONObject codeObj = new JSONObject();
                    try {
                        codeObj.put("status", result);
                    } catch (JSONException e) {
                    }

                    callBackHtml(fCallback, codeObj.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 文件上传
     *
     * @param json
     * @map url 文件上传后台地址
     * @map token 文件上传后台token
     * @map filePath 上传文件的本地路径
     * @map datas { // 后台接口中所需要附加的其他参数数据，如没有可不传
     * "pram1" : param1, ....
     * }
     * @map sCallback 成功回调函数(文件上传后台反回的地址)
     * @map fCallback 失败回调函数
     */
    @JavascriptInterface
    public void goUpload(String json) {
        try {
            // Without storage permission, the else branch requests it and calls goUpload again
            // with the same JSON once all of it is granted, so the upload logic below only runs
            // with permission.
            if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
                LogUtils.i("goUpload: " + json);
                JSONObject paramJsonObj = new JSONObject(json);
                final String url = paramJsonObj.optString("url");
                final String filePath = paramJsonObj.optString("filePath");

                // A missing file aborts with a toast showing the path and a message to fCallback,
                // before any other parameter is read.
                if (!new File(filePath).exists()) {
                    ToastUtil.showToast(mContext, "上传文件不存在,上传中断!" + filePath);
                    callBackHtml(paramJsonObj.optString("fCallback"), "上传文件不存在,上传中断!");
                    return;
                }
                String datas = paramJsonObj.optString("datas");
                final String sCallback = paramJsonObj.optString("sCallback");
                final String fCallback = paramJsonObj.optString("fCallback");
                final String token = paramJsonObj.optString("token");

                String fileSize = "" + new File(filePath).length();
                // Looks up an earlier upload of the same path with the same byte size; when one
                // exists, the stored server reply is returned and nothing is uploaded. Example:
                // re-sending an unchanged 2048-byte file returns the saved JSON, while a size
                // change forces a new upload.
                String uploadResult = mIMFileDao.getUploadInfo(filePath, fileSize);
                if (!TextUtils.isEmpty(uploadResult)) {
                    callBackHtml(sCallback, uploadResult);
                    LogUtils.i("上传:已经有过上传" + uploadResult);
                    return;
                }

                Map<String, String> params = new HashMap<String, String>();
                // datas is optional; each key becomes a form field holding its value as a string.
                JSONObject datasObj = TextUtils.isEmpty(datas) ? new JSONObject() : new JSONObject(datas);
                for (Iterator iter = datasObj.keys(); iter.hasNext(); ) {
                    String key = iter.next().toString();
                    params.put(key, datasObj.optString(key));
                }
                UploadUtil.getInstance(mContext).uploadFileByForm(filePath, url, params,
                        new UploadUtil.NetUploadListenner() {
                            @Override
                            public void begin(String taskName, int currentIndext) {
                            }

                            @Override
                            public void progress(String taskName, int progress) {
                            }

                            @Override
                            public void responseResult(String result) {
                                // The page gets the raw server reply first. The upload record is
                                // then saved under the reply's sha, the path and the size, so a
                                // reply that is not JSON still reaches the page but is not
                                // recorded and shows a toast.
                                callBackHtml(sCallback, result);

                                LogUtils.i("上传:" + result);
                                //保存file的上传记录
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    mIMFileDao.addUploadInfo(result, jsonObject.optString("sha"), filePath, fileSize);
                                } catch (Exception e) {
                                    ToastUtil.showToast(mContext, "上传失败" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void responseException(String result) {
                                ToastUtil.showToast(mContext, "上传失败:" + result);
                                // An empty argument makes fCallback run with no parameter; the
                                // failure text appears only in the toast.
                                callBackHtml(fCallback, "");
                            }
                        },
                        false, "", token);
            } else {
                // The permission dialog is hosted by ActivityUtil's current activity rather than
                // by mContext.
                XXPermissions.with(ActivityUtil.getInstance()
                        .getCurrentActivity())
                        .permission(Permission.Group.STORAGE)
                        .request(new OnPermission() {

                            @Override
                            public void hasPermission(List<String> granted, boolean isAll) {
                                LogUtils.i("goupload:获取到权限了");
                                // Retries only when every requested permission was granted; a
                                // partial grant ends silently.
                                if(isAll){
                                    goUpload(json);
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean quick) {
                                ToastUtils.show(mContext.getString(R.string.permissions_request_hint));

                            }

                        });
            }


        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    //多文件上传
    @JavascriptInterface
    public void goMultiUpload(String json){
        // Same permission-then-retry pattern as goUpload; the whole batch starts only after
        // storage access is granted.
        if (!XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                goMultiUpload(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));

                        }

                    });
        }else{
            try {

                if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
                    LogUtils.i("goMultiUpload: " + json);
                    Gson gson = new Gson();
                    // Gson maps the JSON onto MutiFileParam; a JSON syntax error or missing file
                    // list lands in the catch with a parameter-error toast.
                    MutiFileParam param = gson.fromJson(json,MutiFileParam.class);
                    List<String> filePathArr = param.getFilePathArr();
                    //检测如没有存在的文件立即返回
                    for(String path : filePathArr){
                        // Every path is checked before any upload starts, so one missing file
                        // aborts the whole batch and nothing is uploaded.
                        if (!new File(path).exists()) {
                            ToastUtil.showToast(mContext, "上传文件不存在,上传中断!" + path);
                            callBackHtml(param.getFCallBack(), "上传文件不存在,上传中断!");
                            return;
                        }
                    }
                    final String sCallback = param.getSCallback();
                    final String fCallback = param.getFCallBack();
                    final String token = param.getToken();
                    final String url = param.getUrl();
                    // Counts finished responses, whatever order they arrive in. The final report
                    // fires when the count reaches the number of paths. Example: three files, two
                    // replies with a result URL and one with result null give sCallback a two-item
                    // list and fCallback a one-item error list after the third reply.
                    final AtomicInteger uploadCounter = new AtomicInteger();

                    final List<MutiFileResponse> fileResponseList = new ArrayList<>();
                    final List<JSONObject> errorList = new ArrayList<>();

                    for(final String path : filePathArr){
                        UploadUtil.getInstance(mContext).uploadFileByForm(path, url, null,
                                new FileUploadListener() {
                                    @Override
                                    public void responseResult(String result) {
                                        LogUtils.i("上传:" + result);
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            // A reply is a success only when result exists and is
                                            // not the text "null"; optString renders a JSON null
                                            // as that text.
                                            if(jsonObject.has("result")&&!"null".equals(jsonObject.optString("result"))) {
                                                LogUtils.i("上传完成result:" + jsonObject.optString("result"));
                                                String remoteUrl = jsonObject.optString("result");
                                                MutiFileResponse fileResponse = new MutiFileResponse();
                                                fileResponse.setLocalPath(path);
                                                fileResponse.setRemoteUrl(remoteUrl);
                                                // List.contains skips an entry equal to one already
                                                // collected.
                                                if (!fileResponseList.contains(fileResponse)) {
                                                    fileResponseList.add(fileResponse);
                                                }
                                            }else{
                                                if (!errorList.contains(jsonObject)) {
                                                    errorList.add(jsonObject);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // A reply that is not JSON is reported to fCallback at
                                            // once, and it still counts toward completion below.
                                            callBackHtml(fCallback, "上传失败");
                                        }
                                        // For a mixed batch both callbacks fire, success first. If
                                        // every reply failed to parse, both lists stay empty and
                                        // neither final callback fires.
                                        if(uploadCounter.incrementAndGet() == filePathArr.size()){
                                            if (!fileResponseList.isEmpty()) {
                                                LogUtils.i("上传完成:"+fileResponseList.toString());
                                                callBackHtml(sCallback,gson.toJson(fileResponseList));
                                            }
                                            if (!errorList.isEmpty()) {
                                                callBackHtml(fCallback,gson.toJson(errorList));
                                            }
                                        }
                                    }
                                }, false, "", token);

                    }
                } else {
                    XXPermissions.with(ActivityUtil.getInstance()
                            .getCurrentActivity())
                            .permission(Permission.Group.STORAGE)
                            .request(new OnPermission() {

                                @Override
                                public void hasPermission(List<String> granted, boolean isAll) {
                                    if(isAll){
                                        goMultiUpload(json);
                                    }
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    ToastUtils.show(mContext.getString(R.string.permissions_request_hint));

                                }

                            });
                }


            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        }
    }

    /**
     * 文件下载
     *
     * @param json
     */
    @JavascriptInterface
    public void goDownload(String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            try {
                LogUtils.i("goDownload: " + json);
                JSONObject paramJsonObj = new JSONObject(json);
                final String type = paramJsonObj.optString("type");
                final String endBack = paramJsonObj.optString("endBack");
                final String sCallback = paramJsonObj.optString("sCallback");
                final String fCallback = paramJsonObj.optString("fCallback");
                //参数docType 若有传此参数，文件直接调系统打开
                final String docType = paramJsonObj.optString("docType");
                //文件对象
                final JSONObject file = paramJsonObj.optJSONObject("file");
                final String fileUrl = file.optString("url");
                final String sha = file.optString("sha");
                // URLs carrying &sha= take the sha-keyed path. The recorded file for that sha is
                // reused if it still exists on disk; otherwise it is queued with IMFileManager and
                // recorded after success. The key is file.sha, not text parsed from the URL.
                if (fileUrl == null || fileUrl.indexOf("&sha=") != -1) {
                    String path = mIMFileDao.getDownloadInfo(sha);
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        // The file JSON and target directory register a download item, and its
                        // task id names the transfer that download() then runs.
                        int taskId = IMFileManager.getInstance(mContext).addDownloadItem(file.toString(), FilePathUtils.getDefaultFilePath());
                        IMFileManager.getInstance(mContext).download(taskId, fileUrl, new IMFileManager.FileTransCallback() {
                            @Override
                            public void onProgress(final int process) {
                            }

                            @Override
                            public void onFaild(final String errInfo) {
                                callBackHtml(fCallback, errInfo);
                            }

                            @Override
                            public void onSucess(final String filePath) {

                                // The page is told before the record is saved, so a record failure
                                // cannot delay the reply.
                                fileDispose(type, sCallback, endBack, filePath);

                                // \/ is unescaped in the stored file JSON, the same cleanup used
                                // for other stored file signatures.
                                String fileSign = file.toString().replaceAll("\\\\\\/","/");
                                //保存file的下载记录
                                mIMFileDao.addDownloadInfo(fileSign, sha, filePath, String.valueOf(new File(filePath).length()));

                            }
                        });
                    } else {
                        //检测sha已经下载的
                        fileDispose(type, sCallback, endBack, path);
                    }
                    // This return keeps sha downloads out of the URL-keyed branch below.
                    return;
                }

                /*
                 * 不带sha时的下载走此逻辑
                 * 判断文件是否已经下载了，如没下载下载完成后再调用回调，如已经下载直接调用回调函数.
                 */
                final String desUrl = fileUrl.replace(" ", "%20");

                // Spaces are percent-encoded, e.g. "a b.pdf" becomes "a%20b.pdf", and the encoded
                // URL is also the key for the download record.
                String downloadedPath = mIMFileDao.getDownloadInfo(desUrl);
                if (TextUtils.isEmpty(downloadedPath) || !new File(downloadedPath).exists()) {
                    DownloadFileManager.downloadFile(mContext, desUrl, new DownloadFileManager.DownloadListenner() {
                        @Override
                        public void downloadFinish(String taskName, File downloadedFile) {

                            // When docType is given, the file is opened directly with the system
                            // handler and the page gets no success reply.
                            if (TextUtils.isEmpty(docType)) {
                                fileDispose(type, sCallback, endBack, downloadedFile.getAbsolutePath());
                            } else {
                                com.evterio.access.util.Util.openFile(mContext, new File(downloadedFile.getAbsolutePath()), docType);
                            }
                            //保存file的下载记录
                            String fileSign = file.toString().replaceAll("\\\\\\/","/");
                            mIMFileDao.addDownloadInfo(fileSign, desUrl, downloadedFile.getAbsolutePath(), String.valueOf(downloadedFile.length()));

                        }

                        @Override
                        public void downloadErrorMsg(Object e) {
                        }

                        @Override
                        public void downloadError(String errorMsg) {
                            callBackHtml(fCallback, errorMsg);
                        }

                        @Override
                        public void downloadBegin(String taskName, int currentIndext) {
                        }

                        @Override
                        public void downloadProgress(String taskName, int progress) {
                        }
                    });
                } else {
                    if (TextUtils.isEmpty(docType)) {
                        fileDispose(type, sCallback, endBack, downloadedPath);
                    } else {
                        com.evterio.access.util.Util.openFile(mContext, new File(downloadedPath), docType);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            } catch (Exception e) {
                // Other failures, such as a missing file object, are only logged, so the page is
                // not told.
                e.printStackTrace();
            }
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                goDownload(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));
                        }
                    });
        }
    }

    private void fileDispose(String type, String sCallback, String endBack, String filePath) {
        // endBack chooses what follows a ready file. "1" returns a thumbnail as {"imgData":...};
        // "2" opens the file; "3" does both. "0" and any other value do nothing. Example: endBack
        // "3" with type "pdf" calls openFileByType, then sends the thumbnail.
        if (!"0".equals(endBack)) {
            if ("1".equals(endBack)) {
                try {
                    // 获取缩略图
                    JSONObject jsonObject = new JSONObject();
                    // The thumbnail is limited to THUMB_WIDTH by THUMB_HEIGHT at THUMB_QUALITY,
                    // i.e. 150, 150 and 80.
                    String imgData = com.evterio.access.util.BitmapUtil.bitmapToString(filePath,
                            THUMB_WIDTH, THUMB_HEIGHT, THUMB_QUALITY);
                    jsonObject.put("imgData", imgData);
                    callBackHtml(sCallback, jsonObject.toString());
                } catch (JSONException e) {
                }
            } else if ("2".equals(endBack)) {
                if (!TextUtils.isEmpty(type)) {
                    try {
                        // Opening by type is tried first; if it throws, the file is opened without
                        // a type.
                        AccessInstance.getInstance(mContext).openFileByType(type, filePath);
                    } catch (Exception e) {
                        AccessInstance.getInstance(mContext).openFile(filePath);
                    }
                } else {
                    AccessInstance.getInstance(mContext).openFile(filePath);
                }
            } else if ("3".equals(endBack)) {
                if (!TextUtils.isEmpty(type)) {
                    try {
                        AccessInstance.getInstance(mContext).openFileByType(type, filePath);
                    } catch (Exception e) {
                        AccessInstance.getInstance(mContext).openFile(filePath);
                    }
                } else {
                    AccessInstance.getInstance(mContext).openFile(filePath);
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    String imgData = com.evterio.access.util.BitmapUtil.bitmapToString(filePath,
                            THUMB_WIDTH, THUMB_HEIGHT, THUMB_QUALITY);
                    jsonObject.put("imgData", imgData);
                    callBackHtml(sCallback, jsonObject.toString());
                } catch (JSONException e) {
                }
            }

        }
    }

    /**
     * Width, height and quality passed to bitmapToString for the endBack 1 and 3 thumbnails.
     */
    private static final int THUMB_WIDTH = 150; // 压缩宽
    private static final int THUMB_HEIGHT = 150; // 压缩高
    private static final int THUMB_QUALITY = 80; // 压缩质量

    /*************************begin 地图服务************************************/
    /**
     * 方法作用：调用GD地图选点
     * 方法名：getGDLoactionMap
     * 类型:JSFUN
     * 参数：{"sCallback": "成功回调方法", "fCallback": "失败回调方法" }
     * sCallback回调内容：{"latitude": "纬度", "longitude": "经度", "address": "地址"}
     * fCallback回调内容：{"status":"cancle"}
     * @param json
     */
    @JavascriptInterface
    public void getGDLoactionMap(String json){
        if (XXPermissions.isHasPermission(mContext, Permission.Group.LOCATION)) {
            try {
                JSONObject param = new JSONObject(json);
                final String sCallback = param.optString("sCallback");
                final String fCallback = param.optString("fCallback");
                // Opens the map point picker. The chosen point's JSON goes to sCallback unchanged,
                // and cancelling sends {"status":"cancle"} to fCallback.
                GaodeMapInstance.getInstance().getLoctionFromMap(mContext, new GaodeMapInstance.GetLoctionFromMapCallback() {
                    @Override
                    public void result(String result) {
                        callBackHtml(sCallback,result);
                    }

                    @Override
                    public void cancle() {
                        JSONObject retObj = new JSONObject();
                        try {
                            retObj.put("status", "cancle");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callBackHtml(fCallback,retObj.toString());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.LOCATION)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                getGDLoactionMap(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            // A denied permission echoes the request JSON back to sCallback with
                            // status error added, so the page has to check status inside its
                            // success handler.
                            try {
                                JSONObject param = new JSONObject(json);
                                final String sCallback = param.optString("sCallback");
                                param.put("status", "error");
                                callBackHtml(sCallback,param.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.showToast(mContext, R.string.get_location_error);
                            }

                        }
                    });
        }
    }

    /**
     * 获取当前地址的坐标
     * @param json
     */
    @JavascriptInterface
    public void getCurrentCoordinate(String json){
        if (XXPermissions.isHasPermission(mContext, Permission.Group.LOCATION)) {
            try {
                JSONObject param = new JSONObject(json);
                final String address = param.optString("address");
                final String sCallback = param.optString("sCallback");
                final String fCallback = param.optString("fCallback");
                // Forward-geocodes the address text asynchronously; the reply comes later through
                // the listener, not from this call.
                GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);

                geocodeSearch
                        .setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                            @Override
                            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

                            }

                            @Override
                            public void onGeocodeSearched(GeocodeResult result, int rCode) {

                                //有结果
                                if (rCode == AMapException.CODE_AMAP_SUCCESS || rCode == 0) {
                                    // Either CODE_AMAP_SUCCESS or 0 counts as success, and only
                                    // the first match in the result list is used.
                                    if (result != null && result.getGeocodeAddressList() != null
                                            && result.getGeocodeAddressList().size() > 0) {
                                        GeocodeAddress address = result.getGeocodeAddressList().get(0);
                                        // Splits the LatLonPoint text at the comma into latitude
                                        // and longitude, relying on its text form being latitude
                                        // then longitude, e.g. "39.9,116.4".
                                        String poiLatLong = address.getLatLonPoint().toString();
                                        String[] strs = poiLatLong.split("\\,");

                                        final String latitude = strs[0];
                                        final String longitude = strs[1];
                                        //省
                                        final String province = address.getProvince();
                                        //城市
                                        final String city = address.getCity();
                                        //区/县
                                        final String district = address.getDistrict();
                                        try {
                                            JSONObject retObj = new JSONObject();
                                            retObj.put("latitude",latitude);
                                            retObj.put("longitude",longitude);
                                            retObj.put("address",address.getFormatAddress());
                                            retObj.put("province",province);
                                            retObj.put("city",city);
                                            retObj.put("district",district);
                                            callBackHtml(sCallback,retObj.toString());
                                        } catch (JSONException e) {
                                            ToastUtil.showToast(mContext, R.string.get_location_error);
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // No match and a failed search both report
                                        // {"status":"error"} through sCallback; fCallback is read
                                        // but not called in this method.
                                        try {
                                            JSONObject retObj = new JSONObject();
                                            retObj.put("status", "error");
                                            callBackHtml(sCallback,retObj.toString());
                                        } catch (JSONException e) {
                                            ToastUtil.showToast(mContext, R.string.get_location_error);
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        JSONObject retObj = new JSONObject();
                                        retObj.put("status", "error");
                                        callBackHtml(sCallback,retObj.toString());
                                    } catch (JSONException e) {
                                        ToastUtil.showToast(mContext, R.string.get_location_error);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                GeocodeQuery query = new GeocodeQuery(address, "");
                geocodeSearch.getFromLocationNameAsyn(query);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.LOCATION)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                getCurrentCoordinate(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            try {
                                JSONObject param = new JSONObject(json);
                                final String sCallback = param.optString("sCallback");
                                param.put("status", "error");
                                callBackHtml(sCallback,param.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.showToast(mContext, R.string.get_location_error);
                            }

                        }
                    });
        }
    }


    /**
     * 方法作用：高德定位
     * 方法名：getQDLocationInfo
     * 类型:JSFUN
     * 参数：{"sCallback": "成功回调方法"}
     * sCallback回调内容：{"status":"true","latitude": "纬度", "longitude": "经度","address":"地址","province":"省","city":"市","district":"县"}
     * @param json
     */
    @JavascriptInterface
    public void getQDLocationInfo(String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.LOCATION)) {
            try {
                JSONObject paramObj = new JSONObject(json);
                String sCallback = paramObj.optString("sCallback");
                // A one-shot location fix. Success sends status as the string "true" with
                // coordinates, province, city, district and full address; failure sends
                // {"status":"error"} to the same callback.
                GaodeMapInstance.getInstance().getLocationInfo(mContext, new GaodeMapInstance.LocationCallBack() {
                    @Override
                    public void result(boolean isSuccess, BLocation loc) {
                        try {
                            JSONObject retObj = new JSONObject();
                            if(isSuccess){
                                retObj.put("status", "true");
                                retObj.put("latitude", loc.lantitude);
                                retObj.put("longitude", loc.longitude);
                                retObj.put("province", loc.province);
                                retObj.put("city", loc.city);
                                retObj.put("district", loc.district);
                                retObj.put("address", loc.addStrAll);
                                callBackHtml(sCallback,retObj.toString());
                            }else{
                                retObj.put("status","error");
                                callBackHtml(sCallback,retObj.toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(mContext, R.string.get_location_error);
                        }}});
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.get_location_error);
            }
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.LOCATION)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                getQDLocationInfo(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            try {
                                JSONObject paramObj = new JSONObject(json);
                                String sCallback = paramObj.optString("sCallback");
                                paramObj.put("status","error");
                                callBackHtml(sCallback,paramObj.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtil.showToast(mContext, R.string.get_location_error);
                            }
                            LogUtils.i("noPermission");
                        }
                    });
        }


    }
    /*************************end 地图服务**************************************/


    /***************begin 联系人模块******************************/
    // 选择人员
    @JavascriptInterface
    public void selUsers(String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.CONTACTS)) {
            List<People> excludeList = new ArrayList<People>();
            try {
                JSONObject obj = new JSONObject(json);
                String type = obj.optString("type");
                // 成功回调函数
                selCallback = obj.optString("sCallback");
                // initUsers become People objects passed to the picker as excludeList; without the
                // array, the picker gets an empty list.
                JSONArray initUsers = obj.optJSONArray("initUsers");
                if (null != initUsers) {
                    int length = initUsers.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject user = initUsers.getJSONObject(i);
                        String id = user.optString("id");
                        String loginName = user.optString("loginName");
                        String name = user.optString("name");
                        String email = user.optString("email");
                        String imageAddress = user.optString("imageAddress");

                        People p = new People(id, name, email);
                        p.setLoginName(loginName);
                        p.setImageAddress(imageAddress);
                        excludeList.add(p);
                    }
                }

                Intent intent = new Intent(mContext, AddPeopleFragActivity.class);
                Bundle bundle = new Bundle();
                // The list is stored as a Serializable extra, so People objects have to survive
                // bundle serialization.
                bundle.putSerializable("excludeList", (Serializable) excludeList);
                intent.putExtras(bundle);
                intent.putExtra("type", type);
                AppManager.getAppManager().startActivity(mContext, intent);
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.CONTACTS)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                selUsers(json);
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
     * 确定人员选择
     *
     * @param selPersons
     */
    public void confirmUsers(List<People> selPersons) {
        try {
            // The host calls this with the picked people. Each becomes an object with keys id,
            // name, eamil, imageAddress and loginName, and the array goes to the callback stored
            // by selUsers. An empty selection sends []; a second selUsers before confirmation
            // redirects the reply to the newer callback.
            JSONArray selectedArray = new JSONArray();
            // 将所选人员通过回调函数返回到原html页面中
            for (People person : selPersons) {
                JSONObject personJson = new JSONObject();
                personJson.put("id", person.getId());
                personJson.put("name", person.getUserName());
                personJson.put("eamil", person.getEmail());
                personJson.put("imageAddress", person.getImageAddress());
                personJson.put("loginName", person.getLoginName());
                selectedArray.put(personJson);
            }
            callBackHtml(selCallback, selectedArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /*********************end 联系人模块********************************/

    public void close(){
        // Calls cancelAll on IMFileManager and cancels the latest RequestTask, if any.
        IMFileManager.getInstance(mContext).cancelAll();
        if(mRequestTask != null){
            mRequestTask.cancel(true);
        }
    }

    /**
     * 打开微应用
     * @param json
     * {"type":"online or local","url":"","callBackRefresh":""}
     */
    @JavascriptInterface
    public void toUrl(String json){
        try {
            // callBackRefresh is stored before the page opens so refresh() can call it later.
            JSONObject param = new JSONObject(json);
            final String type = param.optString("type");
            String url = param.optString("url");
            callBackRefresh = param.optString("callBackRefresh");
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("htmlPath", "local".equalsIgnoreCase(type) ? "file://" + url : (url));
            // With a launcher, the opened page's result comes back through it; without one, the
            // page is started with no result path.
            if (null != launcher) {
                launcher.launch(intent);
            }else{
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 打开微应用
     * @param json
     * {"type":"online or local","url":"","callBackRefresh":""}
     */
    @JavascriptInterface
    public void toUrl2(String json){
        try {
            JSONObject param = new JSONObject(json);
            final String type = param.optString("type");
            String url = param.optString("url");
            callBackRefresh = param.optString("callBackRefresh");
            Intent intent = new Intent(mContext, WebViewActivity.class);
            if("local".equalsIgnoreCase(type)){
                String zipPath = mContext.getExternalCacheDir().getPath()+"/unZip/";
                url = zipPath + url;
                url = "file://"+url;
            }
            intent.putExtra("htmlPath",  url);
            AppManager.getAppManager().startActivity(mContext,intent);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }
    /**
     * 方法作用：打开微模块
     * 方法名：openMoudle
     * 类型 JSFun
     *
     * @param json { 'path':"xxx.html", //微模块地址(相对路径)
     * 'arg':"arg"(跳转过程中需要传递的参数)
     * }
     */
    @JavascriptInterface
    public void openMoudle(String json) {
        try {
            JSONObject paramObj = new JSONObject(json);
            String path = paramObj.optString("path");
            String arg = paramObj.optString("arg");
            callBackRefresh = paramObj.optString("callBackRefresh");
            LogUtils.i("openMoudle - callBackRefresh= "+callBackRefresh);
            setArg(arg);
            // path is appended to the default unzip folder without adding a separator, so it
            // should start with a slash, e.g. "/crm/index.html".
            String htmlPath = "file://" + FilePathUtils.getDefaultUnzipFile() + path;

            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("htmlPath", htmlPath);
            // arg was also saved on this instance through setArg, but it goes to the new page only
            // when non-empty.
            if (!TextUtils.isEmpty(arg)) {
                intent.putExtra("arg", arg);
            }
            mContext.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    @JavascriptInterface
    public void getExternalCacheDir(String json){
        //cache/unZip/
        try {
            // The same unZip path that toUrl2 uses, ending in a slash, so the page can build local
            // file paths itself.
            String zipPath = mContext.getExternalCacheDir().getPath()+"/unZip/";
            JSONObject paramObj = new JSONObject(json);
            String sCallback = paramObj.optString("sCallback");
            callBackHtml(sCallback, zipPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *版本升级
     * @param json{"url":"","appname":"","version":""}
     *
     */
    @JavascriptInterface
    public void otaApp(String json) {
        try {
            JSONObject param = new JSONObject(json);
            String url = param.optString("url");
            String appname = param.optString("appname");
            String version = param.optString("version");
            // The task name is appname_version, e.g. "crm" and "2.1" give "crm_2.1".
            appname = appname + "_" + version;
            // The application context, not the activity, is handed to the manager singleton.
            NotifiDownLoadManager.getInstance(mContext.getApplicationContext()).startNotiUpdateTask(url, appname);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 通用alert弹出框
     *
     * @param title
     * @param message
     * @param btnArr
     */
    @JavascriptInterface
    public void alertWithTitleMessageBtn(String title, String message, String btnArr) {
        Log.e("MYTAG","");
    }

    /**
     *
     *  @param selectFuncIndex 0 线索模块; 1 商机模块; 2 合同模块; 3 工程进度模块
     *  @param htmlJson 模块请求附加参数
     */
    @JavascriptInterface
    public void searchfromJsIndexAndUrl(int selectFuncIndex ,String htmlJson) {
        // Stores the module parameters and index for the later reqInterfaceProxy reply handling.
        // For indexes 0-3 it marks home entry and picks that module's page; any other index leaves
        // isHomeIn and htmlPath unchanged. It then logs in again, which opens the page.
        ConstantConfig.htmlJson = htmlJson;
        ConstantConfig.selectFuncIndex = selectFuncIndex;
        switch (selectFuncIndex){
            case 0:
                ConstantConfig.isHomeIn = true;
                ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/pan-clue-manager/gasindex.html";
                break;
            case 1 :
                ConstantConfig.isHomeIn = true;
                ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/pan-business/gasindex.html";
                break;
            case 2:
                ConstantConfig.isHomeIn = true;
                ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/sales-contract/index.html";
                break;
            case 3:
                ConstantConfig.isHomeIn = true;
                ConstantConfig.htmlPath = FilePathUtils.getDefaultUnzipFile() + "/projectSchedule/index.html";
                break;
        }
        setLogin();
    }

    //登录
    private void setLogin() {
        // Posts the saved user name and HTML password to the login URL. The page in
        // ConstantConfig.htmlPath opens whether the login succeeds or fails.
        PubURL record = new PubURL();
        record.setUrl(ConstantConfig.loginUrl);
        Map<String, String> mapParam = new HashMap<String, String>();
        mapParam.put("username", PreferenceUtils.getInstance().getString("save_name", ""));
        mapParam.put(RequestConfig.LoginActivity_getCookie.password.toString(), PreferenceUtils.getInstance().getString("save_html_pwd", ""));
        record.setPostData(mapParam);

        // Replaces mRequestTask, so close() now cancels this login and not an earlier proxy
        // request.
        mRequestTask = new RequestTask(mContext, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject dateObj) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("htmlPath", "file://" + ConstantConfig.htmlPath);
                AppManager.getAppManager().startActivity(mContext,intent);
            }

            @Override
            public void responseException(String result) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("htmlPath", "file://" + ConstantConfig.htmlPath);
                AppManager.getAppManager().startActivity(mContext,intent);
            }
        }
        ,true, "","");
        mRequestTask.execute(record);
    }


    @JavascriptInterface
    public void reloadLogin(){

    }

    /**
     * alert 弹出框
     * @param htmlJson
    htmlJson = {"title":"","content":"","cancelLab":"","confirmLab":"","confirm":"","cancel":"""}
     */
    @JavascriptInterface
    public void showAlert(String htmlJson) {
        try {
            JSONObject params = new JSONObject(htmlJson);
            String title = params.optString("title");
            String content = params.optString("content");
            String cancelLab = params.optString("cancelLab");
            String confirmLab = params.optString("confirmLab");
            final String confirm = params.optString("confirm");
            final String cancel = params.optString("cancel");

            // Button labels and callback names come straight from the JSON, and each button calls
            // its page function with no argument. An empty callback name makes the button evaluate
            // javascript:();.
            DialogUtil.showDialog(mContext, title, content, confirmLab, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBackHtml(confirm, "");
                }
            }, cancelLab, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBackHtml(cancel, "");
                }
            }, false);

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 图片浏览
     *
     * @param params (params ＝
     *               {"curIndex"："0-3=1"(点击的批次url下标)
     *               "imgs"：[{"name":"xxx.jpg","size":"xxx","url":"https://files.example/file/1?&sha=xxx"},{"url":"xxxx/xxx"},{"url":"xxx/xxx"},{"url":"xxx/xxx"}，]}
     */
    @JavascriptInterface
    public void browseImages(String params) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.STORAGE)) {
            // paths runs parallel to imgs. Plain URLs go in directly; &sha= URLs get an empty
            // placeholder and are turned into local files, cached or downloaded, before the viewer
            // opens at curIndex.
            final List<String> paths = new ArrayList<String>();
            final Map<String, Image> shaPaths = new HashMap<String, Image>();
            try {
                JSONObject jo = new JSONObject(params);
                int curIndex = jo.optInt("curIndex");
                JSONArray imgs = jo.optJSONArray("imgs");
                if (imgs != null) {
                    int length = imgs.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject img = imgs.optJSONObject(i);
                        String name = img.optString("name");
                        String size = img.optString("size");
                        String url = img.optString("url");

                        // indexOf > 0 is required, so a URL that starts with &sha= is treated as a
                        // plain URL.
                        if (url != null && url.indexOf("&sha=") > 0) {
                            // Keyed by the image's position as text, so later callbacks know which
                            // slot of paths to fill.
                            shaPaths.put("" + i, new Image(name, size, url));
                            paths.add("");
                        } else {
                            paths.add(url);
                        }

                    }
                }
                if (shaPaths.size() > 0) {
                    try {
                        // Iterates over a copy of the keys because cache hits remove entries from
                        // shaPaths inside this loop.
                        for (final String key : new ArrayList<String>(shaPaths.keySet())) {
                            final Image shapath = shaPaths.get(key);

                            String url = shapath.url;
                            // The sha is everything after &sha=, e.g. "...?id=7&sha=abc" gives
                            // "abc"; any later parameters would become part of it.
                            String sha = url.substring(url.indexOf("&sha=") + 5, url.length());
                            String filePath = mIMFileDao.getDownloadInfo(sha);
                            if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                                JSONObject fileObj = new JSONObject();
                                fileObj.put("status", "1");
                                fileObj.put("name", shapath.name);
                                fileObj.put("size", shapath.size);
                                fileObj.put("sha", sha);
                                // type is the extension after the last dot, e.g. "photo.jpg" gives
                                // "jpg", and is empty when the name has no dot.
                                fileObj.put("type", shapath.name.contains(".") ? shapath.name.substring(shapath.name.lastIndexOf('.') + 1) : "");
                                int taskId = IMFileManager.getInstance(mContext).addDownloadItem(fileObj.toString(), FilePathUtils.getDefaultFilePath());
                                IMFileManager.getInstance(mContext).download(taskId, url, new IMFileManager.FileTransCallback() {
                                    @Override
                                    public void onProgress(int process) {

                                    }

                                    @Override
                                    public void onFaild(String errInfo) {
                                        // A failed download leaves that slot empty. The viewer
                                        // opens when the last pending entry is removed, whichever
                                        // callback finishes last.
                                        paths.set(Integer.parseInt(key), "");
                                        shaPaths.remove(key);
                                        if (shaPaths.size() == 0) {
                                            AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                                        }
                                    }

                                    @Override
                                    public void onSucess(String filePath) {

                                        paths.set(Integer.parseInt(key), filePath);
                                        shaPaths.remove(key);
                                        if (shaPaths.size() == 0) {
                                            AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                                        }

                                    }
                                });

                            } else {
                                // A cached file fills its slot immediately; if every sha image is
                                // cached, the viewer opens inside this loop.
                                paths.set(Integer.parseInt(key), filePath);
                                shaPaths.remove(key);
                                if (shaPaths.size() == 0) {
                                    AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                                }
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no sha images at all, the viewer opens straight away with the plain
                    // URLs.
                    AccessInstance.getInstance(mContext).openImageByCurIndex(paths, curIndex);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
            }

        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                browseImages(params);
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
     * Holds an image's name, size and URL while its local path is still being resolved.
     */
    class Image {
        String name;
        String size;
        String url;

        public Image(String name, String size, String url) {
            this.name = name;
            this.size = size;
            this.url = url;
        }
    }

    @JavascriptInterface
    public void openEcityEnn(String json) {
        try {
            JSONObject paramObj = new JSONObject(json);
            final String sCallback = paramObj.optString("sCallback");
            final String fCallback = paramObj.optString("fCallback");
            String projectCode =paramObj.optString("projectCode");
            try {
                // Launches an external app through a custom URI carrying this package name, the
                // cached login name and projectCode, with an empty password parameter. If no login
                // name is cached, string concatenation inserts the text null.
                Uri uri = Uri.parse("ecityEnn://ecityEnn/externApp?packageName="+mContext.getPackageName()+"&itcode=" + DataCache.getInstance().get("login_name_key") + "&password=&projectCode="+projectCode);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                mContext.startActivity(intent);
                callBackHtml(sCallback, "{}");
            } catch (ActivityNotFoundException e) {
                callBackHtml(fCallback, "{\"status\":\"error\",\"msg\":\"应用未安装\"}");
                ToastUtil.showToast(mContext, "请您先安装工程可视化应用在使用此功能");
                e.printStackTrace();
            }catch (Exception e) {
                callBackHtml(fCallback, "{\"status\":\"error\",\"msg\":\"异常\"}");
                ToastUtil.showToast(mContext, "异常");
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }
    @JavascriptInterface
    public void reqInterfaceProxyByJson(String json) {

    }
    @JavascriptInterface
    public void getCurrentUserCity(String json) {
        JSONObject paramJsonObj;
        try {
            paramJsonObj = new JSONObject(json);
            final String sCallback = paramJsonObj.optString("sCallback");
            final String fCallback = paramJsonObj.optString("fCallback");
            // Returns the stored citys preference text as it is. When nothing was saved it is
            // empty, so the page function is called with no argument.
            String citys = PreferenceUtils.getInstance().getString("citys", "");
            callBackHtml(sCallback, citys);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }


    @JavascriptInterface
    public void webviewFullScreen(){
        // Only sends a broadcast with a msg extra; the screen change happens in whichever receiver
        // listens for this action.
        Intent intent = new Intent("android.intent.action.SET_SCREEN_BROADCAST");
        intent.putExtra("msg","webviewFullScreen");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void webviewNotFullScreen(){
        Intent intent = new Intent("android.intent.action.SET_SCREEN_BROADCAST");
        intent.putExtra("msg","webviewNotFullScreen");
        mContext.sendBroadcast(intent);
    }


    @JavascriptInterface
    public void openThirdParty(String json) {
        // Null, blank and literal null or NULL input is ignored with no reply.
        if (json == null || json.trim().equals("") || json.trim().equals("null") || json.trim().equals("NULL")) {
            return;
        }
        JSONObject jsonObj = null;
        Uri uri = null;
        try {
            jsonObj = new JSONObject(json);
            uri = Uri.parse(jsonObj.optString("url"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // JSON whose text mentions either host in the second condition opens its url with
        // ACTION_VIEW. Other input opens url in WorkWebViewActivity with pageName and
        // record_duration, started for result with request code 0.
        if (!json.contains("smpcheckformdata") && !json.contains("notSignContractLaunch") && json.equals("")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);
        } else if(json.contains("portal.example")||json.contains("insurance.example")){
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);
        } else {
            // jsonObj is null here when parsing above failed, so invalid JSON fails at this line.
            String type = jsonObj.optString("type");
            String url = jsonObj.optString("url");
            String pageName = jsonObj.optString("pageName");
            boolean recordDuration= jsonObj.optBoolean("record_duration");

            Intent intent = new Intent(mContext, WorkWebViewActivity.class);
            intent.putExtra("htmlPath", url);
            intent.putExtra("pageName", pageName);
            intent.putExtra("recordDuration", recordDuration);
            AppManager.getAppManager().startActivityForResult((Activity) (mContext), intent,0);
        }
    }

    @JavascriptInterface
    public void selectedLocation(final String params){
        // Asks for location permission but does not wait for the answer: the picker starts right
        // away either way, and both permission callbacks are empty.
        if (!XXPermissions.isHasPermission(mContext, Permission.Group.LOCATION)){
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.LOCATION)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {

                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                        }
                    });
        }

        boolean isShowCancelBtn = false;
        try {
            // isShowCancelBtn stays false for empty or unparsable params.
            if(!TextUtils.isEmpty(params)) {
                JSONObject obj = new JSONObject(params);
                isShowCancelBtn = obj.optBoolean("isShowCancelBtn");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(mContext, SelectMapLocaActivity.class);
        intent.putExtra("isShowCancelBtn",isShowCancelBtn);
        // The result reaches the host Activity's onActivityResult under
        // REQUEST_CODE_SELECTED_LOCATION.
        AppManager.getAppManager().startActivityForResult((Activity) (mContext), intent, WebViewActivity.REQUEST_CODE_SELECTED_LOCATION);
    }

    @JavascriptInterface
    public void selectedLocation(){
        // Same as the one-argument form, with the cancel button always hidden.
        if (!XXPermissions.isHasPermission(mContext, Permission.Group.LOCATION)){
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.LOCATION)
                    .request(new OnPermission() {
                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {

                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                        }
                    });
        }
        Intent intent = new Intent(mContext, SelectMapLocaActivity.class);
        intent.putExtra("isShowCancelBtn",false);
        AppManager.getAppManager().startActivityForResult((Activity) (mContext), intent, WebViewActivity.REQUEST_CODE_SELECTED_LOCATION);
    }

    @JavascriptInterface
    public void chooseContact(final String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.CONTACTS)) {
            // The page JSON travels as Message.obj with what 1; the host's handler does the work
            // on its own thread.
            Message msg = Message.obtain();
            msg.obj = json;
            msg.what = 1;
            mHandler.sendMessage(msg);
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.CONTACTS)
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                chooseContact(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));

                        }
                    });        }
    }

    @JavascriptInterface
    public void addContact(final String json) {
        if (XXPermissions.isHasPermission(mContext, Permission.Group.CONTACTS)) {
            // Same as chooseContact but with what 2, which the host handler tells apart.
            Message msg = Message.obtain();
            msg.obj = json;
            msg.what = 2;
            mHandler.sendMessage(msg);
        }else{
            XXPermissions.with(ActivityUtil.getInstance()
                    .getCurrentActivity())
                    .permission(Permission.Group.CONTACTS)
                    .request(new OnPermission() {

                        @Override
                        public void hasPermission(List<String> granted, boolean isAll) {
                            if(isAll){
                                addContact(json);
                            }
                        }

                        @Override
                        public void noPermission(List<String> denied, boolean quick) {
                            ToastUtils.show(mContext.getString(R.string.permissions_request_hint));

                        }
                    });
        }
    }

    @JavascriptInterface
    public void evokeNativeDisplayBottomTabbar(String obj){
        LogUtils.e("添加方法显示隐藏底部导航栏");
        // hidden true sends MSG_HIDE_TABBAR; false or missing sends MSG_SHOW_TABBAR, with the raw
        // JSON attached. Invalid JSON sends nothing.
        Message msg = Message.obtain();
        try {
            JSONObject jsonObject=new JSONObject(obj);
            //隐藏
            boolean hidden=jsonObject.optBoolean("hidden");
            msg.obj = obj;
            msg.what = hidden?MSG_HIDE_TABBAR:MSG_SHOW_TABBAR;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void evokeNativeShowBottomTabbarMessageCount(String obj){
        // Ignores its argument and only broadcasts updateMsgNum for receivers to refresh their
        // counts.
        mContext.sendBroadcast(new Intent("updateMsgNum"));
    }
}
