package com.evterio.network.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evterio.network.entity.PubURL;
import com.evterio.network.utils.AsyncTask;
import com.evterio.network.utils.NetException;
import com.evterio.network.widget.ProgressDialog;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HeaderElementIterator;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.client.protocol.ClientContext;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.ConnectionKeepAliveStrategy;
import cz.msebera.android.httpclient.conn.params.ConnManagerParams;
import cz.msebera.android.httpclient.conn.params.ConnPerRouteBean;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicHeaderElementIterator;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.CoreConnectionPNames;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.EntityUtils;

import icrm.enn.cn.netlibrary.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<PubURL, Integer, Object> {

    private Context mContext;
    private RequestListener requestListener;
    private ProgressDialog progressDialog;
    private String showDialogText;
    private boolean isShowProssDialog = true;
    private String typeRequest;//请求类型
    /**
     * cookie存储
     */
    private CookieStore mCookieStore = new BasicCookieStore();
    /**
     * These statics are shared by every task: mCookies carries the session from one request to the
     * next, and mHttpClient is the single pooled client.
     */
    public static List<Cookie> mCookies;
    public static HttpClient mHttpClient;
    //登陆http存储
    public static List<String> cookieLst = new ArrayList<String>();
    private static CookieManager mCookieManager = new CookieManager();
    /**
     * The latest task's cookie store, for the downloads and image loads that reuse the session;
     * each task executes with a context of its own, so its response's cookies land in its own store.
     */
    public static HttpContext mLocalContext = new BasicHttpContext();

    /**
     * Pool limits for the shared client: 300 connections per route and 600 in total.
     */
    private static final int DEFAULT_HOST_CONNECTIONS = 300;
    private static final int DEFAULT_MAX_CONNECTIONS = 600;
    private static final int BUFFER_SIZE = 1024 * 10;
    //连接的超时
    private final static int CONNECTION_TIME_OUT = 1000 * 10;
    //请求的超时
    private final static int SO_TIME_OUT = 1000 * 75;

    /**
     *
     * @param context 上下文
     * @param listener 回调函数
     * @param isShowProssDialog 是否显示进度条
     * @param showDialogText 进度条的提示语
     * @param typeRequest 请求类型
     */
    public RequestTask(Context context, RequestListener listener, boolean isShowProssDialog,
                       String showDialogText, String typeRequest) {
        this.mContext = context;
        this.requestListener = listener;
        this.isShowProssDialog = isShowProssDialog;
        this.showDialogText = showDialogText;
        this.typeRequest = typeRequest;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(isShowProssDialog) {
            progressDialog = ProgressDialog.createDialog(mContext, this, false);
            if (!TextUtils.isEmpty(showDialogText)) {
                progressDialog.setMessage(showDialogText);
            }
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    @Override
    protected Object doInBackground(PubURL... params) {
        // Any HTTP proxy set on the device stops the request before it is sent: a "LoginInvalid"
        // broadcast goes out and the result is a NetException wrapping a CertificateException, so
        // callers see it as a certificate failure.
        if(isWifiProxy(mContext)){
            //检测到代理，按证书校验出错处理
            Intent intent = new Intent("LoginInvalid");
            mContext.sendBroadcast(intent);
            return new NetException(mContext, new CertificateException(), "javax.security.cert.CertificateException");
        }
        PubURL pubURL = params[0];
        try {
            HttpResponse httpResponse = null;
            HttpClient httpClient = getHttpClient();
            // This writes to the shared client's params, so every request after the first uses a
            // 30 s connect timeout instead of the 10 s CONNECTION_TIME_OUT set when the client was
            // built.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);//设置请求超时连接时间
            //取消之前账号登陆信息
            if ("login".equals(typeRequest)) {
                mCookieStore = new BasicCookieStore();
            }
            if (mCookies != null && !mCookies.isEmpty()) {
                for (Cookie cookie : mCookies) {
                    mCookieStore.addCookie(cookie);
                }
            }
            // The store must be attached before execute so cookies set by this response land in
            // mCookieStore and can be copied back below.
            mLocalContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
            HttpContext taskContext = new BasicHttpContext();
            taskContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
            Log.e("RequestTask", pubURL.getUrl() + ",param:" + pubURL.getPostData());
            if ("POST".equals(pubURL.getRequestType())) {
                HttpPost httpPost = new HttpPost(pubURL.getUrl());
                Map<String, String> herder = pubURL.getHerderData();
                if (null != herder && herder.size() > 0) {
                    Set<String> hkeSet = herder.keySet();
                    try {
                        for (String key : hkeSet) {
                            String value = herder.get(key);
                            httpPost.addHeader(key, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String str = pubURL.getBodyStr();
                // A non-empty body string takes precedence; the post data map is then ignored.
                if (!TextUtils.isEmpty(str)) {
                    httpPost.setEntity(new StringEntity(str, "UTF-8"));
                } else {
                    UrlEncodedFormEntity urlEncodedFormEntity = null;
                    try {
                        //遍历sortMap
                        Map<String, String> sortMap = pubURL.getPostData();
                        Set<String> sortMapKey = sortMap.keySet();
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        try {
                            for (String key : sortMapKey) {
                                String value = sortMap.get(key);
                                nvps.add(new BasicNameValuePair(key, value));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        urlEncodedFormEntity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // If encoding fails the entity is null and the POST goes out with no body.
                    httpPost.setEntity(urlEncodedFormEntity);
                }
                httpResponse = httpClient.execute(httpPost, taskContext);
            } else {
                String url = pubURL.getUrl();
                Map<String, String> postData = pubURL.getPostData();
                if (null != postData && postData.size() > 0) {
                    try {
                        boolean hasQuery = url.contains("?");
                        if (!hasQuery) {
                            url = url + "?";
                        } else {
                            url = url + "&";
                        }
                        Set<String> keys = postData.keySet();
                        for (String key : keys) {
                            url = url + key + "=" + postData.get(key) + "&";
                        }
                        // Drops the trailing "&" left by the loop.
                        url = url.substring(0, url.length() - 1);
                        //对URL进行UTF-8编码
                        url = baseGeturlEncode(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                HttpGet httpGet = new HttpGet(url);
                httpResponse = httpClient.execute(httpGet, taskContext);
            }
            // The cookies from this task's store are copied back after the first response, a login
            // or a response that sets cookies, whatever the status, so the next task starts with
            // them; a task that sets none leaves what another task set meanwhile.
            if (mCookies == null || "login".equals(typeRequest) || httpResponse.containsHeader("Set-Cookie")) {
                mCookies = mCookieStore.getCookies();
            }
            int code = httpResponse.getStatusLine().getStatusCode();
            // For login URLs the value of every response header is appended to the static
            // cookieLst, not only Set-Cookie values, and nothing here clears it, so it grows with
            // each login.
            if (pubURL.getUrl().contains("selvono_xsimple/login")) {
                Header[] headers = httpResponse.getAllHeaders();
                for (Header header : headers) {
                    String value = header.getValue();         //cook值
                    cookieLst.add(value);
                }
                String mCookiesHeader = headers.toString();
            }
            String body = null ;
            // Only a 200 body is read; any other status leaves body null, which replaceBlank turns
            // into "", and onPostExecute then reports an error because "" is not JSON.
            if (code == HttpStatus.SC_OK) {
                body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            }else if (code == HttpStatus.SC_MOVED_TEMPORARILY) {
                //登陆失效
                if(mCookies!=null){
                    Intent intent = new Intent("LoginInvalid");
                    mContext.sendBroadcast(intent);
                }
            }
            Log.e("RequestTask", "onPostCode-------" + code + "   pubURL.getUrl()-----------》" + pubURL.getUrl());
            return replaceBlank(body);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return new NetException(mContext, e, "请求超时");
        } catch (Exception e) {
            e.printStackTrace();
            return new NetException(mContext, e, e.getMessage());
        }
    }

    /**
     * The client is built once and then shared. If building throws, null is returned and the next
     * call tries again; a null client then fails in doInBackground and comes back as a
     * NetException.
     */
    public static HttpClient getHttpClient() {
        if (mHttpClient == null) { // 此处防止重复生成
            synchronized (RequestTask.class) { // 同步关键字
                if (mHttpClient == null) {
                    try {
                        final HttpParams httpParams = new BasicHttpParams();
                        //设置连接超时和请求超时
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIME_OUT);
                        HttpConnectionParams.setSoTimeout(httpParams, SO_TIME_OUT);
                        //设置每个路由的最大连接数
                        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_HOST_CONNECTIONS));
                        //设置连接管理器的最大连接数
                        ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
                        HttpProtocolParams.setUseExpectContinue(httpParams, true);
                        //关闭旧连接检查
                        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
                        //设置HTTP协议版本
                        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                        //设置编码
                        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
                        // Redirects are off so that a 302 reaches doInBackground unchanged, where
                        // it is read as an expired login instead of being followed.
                        HttpClientParams.setRedirecting(httpParams, false);
                        HttpProtocolParams.setUserAgent(httpParams, "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6");

                        HttpConnectionParams.setTcpNoDelay(httpParams, true);
                        HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);

                        //设置长连接保持策略
                        ConnectionKeepAliveStrategy connectionKeepAliveStrategy = new ConnectionKeepAliveStrategy() {
                            @Override
                            public long getKeepAliveDuration(final HttpResponse response, final HttpContext httpContext) {
                                Args.notNull(response, "HTTP response");
                                final HeaderElementIterator it = new BasicHeaderElementIterator(
                                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                                while (it.hasNext()) {
                                    final HeaderElement he = it.nextElement();
                                    final String param = he.getName();
                                    final String value = he.getValue();
                                    if (value != null && param.equalsIgnoreCase("timeout")) {
                                        try {
                                            // The Keep-Alive timeout is in seconds and the
                                            // strategy returns milliseconds, e.g. "timeout=5"
                                            // gives 5000.
                                            return Long.parseLong(value) * 1000;
                                        } catch (final NumberFormatException ignore) {
                                            //忽略无法解析的值
                                        }
                                    }
                                }
                                //默认的连接保持时间
                                return 1;
                            }
                        };

                        //支持HTTP、HTTPS两种模式
                        final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                        //设置 构造连接池key-value
                        final SchemeRegistry schemeRegistry = new SchemeRegistry();
                        //注册http请求
                        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                        //注册https请求
                        schemeRegistry.register(new Scheme("https", sf, 443));

                        final ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

                        //设置httpclient
                        mHttpClient = new DefaultHttpClient(conMgr, httpParams);
                        //设置长连接保持策略
                        ((DefaultHttpClient) mHttpClient).setKeepAliveStrategy(connectionKeepAliveStrategy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mHttpClient;
    }

    /**
     * Returns true only when both a host and a port other than -1 are set. From ICS on, the values
     * come from the JVM's http.proxyHost and http.proxyPort properties, with a missing port
     * counted as -1.
     */
    public static boolean isWifiProxy(Context context) {
        final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        int proxyPort;
        if (IS_ICS_OR_LATER) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            proxyAddress = android.net.Proxy.getHost(context);
            proxyPort = android.net.Proxy.getPort(context);
        }
        Log.d("代理信息", "proxyAddress: "+proxyAddress+"prot :"+proxyPort);
        if(TextUtils.isEmpty(proxyAddress) || proxyPort == -1){
            return false;
        }else{
            return true;
        }
    }
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        Log.e("RequestTask","onPostExecute-------"+o);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (o == null) {
            requestListener.responseException(mContext.getResources().getString(R.string.progress_return_error_txt));
            return;
        }
        // "picmap" is checked before the NetException test, so even a failed request reaches
        // responseResult, with the exception object stored under "img".
        if ("picmap".equals(typeRequest)) {
            JSONObject jsobj2 = new JSONObject();
            try {
                jsobj2.putOpt("img",o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestListener.responseResult(jsobj2);
        } else {
            if (o instanceof NetException) {
                requestListener.responseException(((NetException) o).getMessage());
            } else {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(o.toString());
                } catch (Exception e) {
                    // A body that is not JSON is passed on as a result only for "yzm" requests,
                    // wrapped under the key "yzm"; an empty body and every other type get the
                    // generic error text.
                    if ("yzm".equals(typeRequest)) {
                        if(!TextUtils.isEmpty(o.toString())){
                            //验证码请求返回的内容直接作为yzm回调
                            JSONObject jsobj2 = new JSONObject();
                            try {
                                jsobj2.put("yzm",o.toString());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            requestListener.responseResult(jsobj2);
                        }else{
                            requestListener.responseException(mContext.getResources().getString(R.string.progress_return_error_txt));
                        }
                    } else {
                        requestListener.responseException(mContext.getResources().getString(R.string.progress_return_error_txt));
                    }
                    return;
                }
                // These three types get the parsed JSON with no success check.
                if ("KND".equals(typeRequest)) {
                    requestListener.responseResult(jsonObject);
                } else if ("bubble".equals(typeRequest)) {
                    requestListener.responseResult(jsonObject);
                } else if ("login".equals(typeRequest)) {//登录界面专用
                    requestListener.responseResult(jsonObject);
                }else {
                    try {
                        boolean isResultCode = jsonObject.has("resultCode");
                        boolean isResCode = jsonObject.has("resCode");
                        boolean isStatus = jsonObject.has("status");
                        boolean isMsg = jsonObject.has("msg");
                        boolean isErrno = jsonObject.has("errno");
                        String resultCode = isResultCode ? jsonObject.getString("resultCode") : "";
                        String resCode = isResCode ? jsonObject.getString("resCode") : "";
                        String status = isStatus ? jsonObject.getString("status") : "";
                        String msg = isMsg?jsonObject.getString("msg"):"";
                        String errno = isErrno?jsonObject.getString("errno"):"";
                        // Any one of these counts as success: the mere presence of a "stat" key is
                        // enough, and "ZZJG" requests always pass.
                        if ("200".equals(resultCode) || "200".equals(resCode) || "success".equalsIgnoreCase(status) || "true".equalsIgnoreCase(status)
                                || jsonObject.has("stat") || "0".equals(errno) || "ZZJG".equals(typeRequest))
                        {
                            requestListener.responseResult(jsonObject);
                        }
                        else {
                            //统一处理错误信息
                            String errorMsg ="";
                            // The server's "msg" is shown when present; otherwise the whole JSON
                            // text becomes the error message.
                            if(TextUtils.isEmpty(msg)){
                                if(jsonObject instanceof JSONObject){
                                    errorMsg = NBSJSONObjectInstrumentation.toString(jsonObject);
                                }else{
                                    errorMsg = jsonObject.toString();
                                }
                            }else{
                                errorMsg = msg;
                            }
                            requestListener.responseException(errorMsg);
                        }
                    } catch (JSONException e) {
                        // When this is thrown neither listener method is called, so the caller
                        // gets no callback.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replace all Enter
     *
     * @param str 原字符串
     * @return String
     */
    public static String replaceBlank(String str) {
        if (str != null) {
            Pattern p = Pattern.compile("\n");
            Matcher m = p.matcher(str);
            return m.replaceAll("");
        }
        return "";
    }


    /**
     * Encodes only the value part of each pair after the first "?"; keys are kept as they are.
     * "h/p?a=1 2&b=c" becomes "h/p?a=1+2&b=c". With no "?" the whole string is treated as the
     * query. A pair without "=" is encoded whole as a value. A value that contains "&" or "=" is
     * split at that character, because the pairs are joined before this runs.
     */
    private static String baseGeturlEncode(String url) {
        StringBuffer sb = new StringBuffer();
        try {
            int num = url.indexOf("?");
            sb.append(url.substring(0, num + 1));
            String[] parseStrs = url.substring(num + 1, url.length()).split("&");
            for (int i = 0; i < parseStrs.length; i++) {
                String keyPart = parseStrs[i].substring(0, parseStrs[i].indexOf("=") + 1);
                String valuePart = parseStrs[i].substring(parseStrs[i].indexOf("=") + 1, parseStrs[i].length());
                if (i == 0) {
                    sb.append(String.format(keyPart + "%s", URLEncoder.encode(valuePart, "UTF-8")));
                } else {
                    sb.append(String.format("&" + keyPart + "%s", URLEncoder.encode(valuePart, "UTF-8")));
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the request over HttpURLConnection and keeps cookies in the static mCookieManager,
     * which is separate from the HttpClient cookie store. It returns the body with "\n" removed,
     * "" for a status other than 200, and null on any exception.
     */
    private String doReq(PubURL... params) {
        PubURL pubURL = params[0];
        StringBuffer str = new StringBuffer();
        String urlstr = pubURL.getUrl();
        if ("GET".equals(pubURL.getRequestType())) {
            Map<String, String> postData = pubURL.getPostData();
            if (null != postData && postData.size() > 0) {
                try {
                    boolean hasQuery = urlstr.contains("?");
                    if (!hasQuery) {
                        urlstr = urlstr + "?";
                    } else {
                        urlstr = urlstr + "&";
                    }
                    Set<String> keys = postData.keySet();
                    for (String key : keys) {
                        urlstr = urlstr + key + "=" + postData.get(key) + "&";
                    }
                    urlstr = urlstr.substring(0, urlstr.length() - 1);
                    //对URL进行UTF-8编码
                    urlstr = baseGeturlEncode(urlstr);
                    urlstr = URLDecoder.decode(urlstr, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            URL url = new URL(urlstr);
            HttpURLConnection conn = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection()); // 得到连接
            if (null != mCookieManager && mCookieManager.getCookieStore().getCookies().size() > 0) {
                // All stored cookies are joined with ";" into a single Cookie header.
                conn.setRequestProperty("Cookie", TextUtils.join(";", mCookieManager.getCookieStore().getCookies()));
            }
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(1000 * 75);
            if ("POST".equals(pubURL.getRequestType())) {
                conn.setRequestMethod("POST");// 设置请求方式
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                Map<String, String> herder = pubURL.getHerderData();
                if (null != herder && herder.size() > 0) {
                    Set<String> hkeSet = herder.keySet();
                    try {
                        for (String key : hkeSet) {
                            String value = herder.get(key);
                            conn.setRequestProperty(key, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The post body is written after connect: pairs are joined as key=value& without
                // URL encoding, and the last "&" is kept.
                conn.connect();
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                StringBuffer sb = new StringBuffer();
                Map<String, String> postData = pubURL.getPostData();
                if (null != postData && postData.size() > 0) {
                    Set<String> keys = postData.keySet();
                    for (String key : keys) {
                        sb.append(key + "=" + postData.get(key) + "&");
                    }
                }
                // writeBytes writes only the low byte of each char.
                out.writeBytes(sb.toString());
                out.flush();
                out.close();
            } else {
                conn.setRequestMethod("GET");// 设置请求方式
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    str.append(line);
                }
                in.close();
                // Set-Cookie headers are stored only after a 200 response, and only the first
                // cookie parsed from each header is kept.
                List<String> infos = conn.getHeaderFields().get("Set-Cookie");
                if (null != infos) {
                    for (String info : infos) {
                        List<java.net.HttpCookie> cookies = java.net.HttpCookie.parse(info);
                        java.net.HttpCookie httpCookie = cookies.get(0);
                        // A null URI stores the cookie without tying it to a host.
                        mCookieManager.getCookieStore().add(null, httpCookie);
                    }
                }
                conn.disconnect();
            }
            return replaceBlank(str.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Results arrive in onPostExecute: parsed JSON through responseResult, and readable error text
     * through responseException.
     */
    public interface RequestListener {
        void responseResult(JSONObject object);
        void responseException(String str);
    }
    
}
