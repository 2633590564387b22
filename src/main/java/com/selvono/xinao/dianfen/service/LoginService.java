/*
 * Runs the app's login as a bound Android service. A client binds, gets the instance through
 * LoginBinder, registers a LoginListener, and then starts one of two request chains. The itCode
 * chain posts for a cookie and then fetches user info. That reply may end in a device-state
 * dialog; otherwise user, role, module and function data are cached and module changes are applied
 * on a worker thread before success is reported. The ticket chain trades fixed app credentials for
 * an access token, then trades that token and the ticket for an itCode, which it passes to the
 * listener. Outcomes are also recorded in state and data, so a listener registered after a
 * response still receives it.
 */
package com.selvono.xinao.dianfen.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.ConstantConfig;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.AccountDao;
import com.selvono.xinao.dianfen.data.db.DbOpenHelper;
import com.selvono.xinao.dianfen.entity.GetTokenResponse;
import com.selvono.xinao.dianfen.entity.GetUserByTicketResponse;
import com.selvono.xinao.dianfen.entity.UsageFunc;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.AndroidUtil;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.FilePathUtils;
import com.selvono.xinao.dianfen.utils.RoleUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods are called on the instance that LoginBinder returns. Each chain reports back only
 * through the listener passed to setLoginListener, so a listener should be set before a chain is
 * started.
 */
public class LoginService extends Service {

    /**
     * Holds only the most recent request. Each step of a chain builds a new RequestTask and
     * overwrites this field before executing it.
     */
    private RequestTask mRequestTask = null;
    /**
     * Created once in onCreate. Used on the callback path by getUserInfo, and on the worker thread
     * started by initFunctionAndGoMain.
     */
    private AccountDao mAccountDao = null;
    /**
     * Refers to the worker thread from the last initFunctionAndGoMain call; a new call replaces
     * it.
     */
    private Thread mThread = null;
    private LoginListener mLoginListener;
    private LoginBinder mBinder = new LoginBinder();
    private int state = 0;// 0表示没有响应，1表示响应成功，2，表示响应失败
    /**
     * Pairs with state. It holds the error text on failure, and on success either the itCode
     * (ticket chain) or an empty string (module thread).
     */
    private String data = null;

    /**
     * Replays a result that arrived before any listener was attached. With state 1 the order is
     * dismissLoading and then success; with state 2 it is failure and then dismissLoading. With
     * state 0 the listener is only stored. For example, if getIcomToken fails first and this is
     * called afterwards, requestLoginFailure receives the stored message.
     */
    public void setLoginListener(LoginListener loginListener) {
        this.mLoginListener = loginListener;
        if (state == 1) {
            mLoginListener.dismissLoading();
            mLoginListener.requestLoginSuccess(data);
        } else if (state == 2) {
            mLoginListener.requestLoginFailure(data);
            mLoginListener.dismissLoading();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {

        // The same LoginBinder is returned to every bind, so all clients reach this one service
        // instance.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The guard keeps a single AccountDao for the service's lifetime.
        if (mAccountDao == null) {
            mAccountDao = new AccountDao(LoginService.this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Start requests get the default Service behaviour; the login work is driven only through
        // the bound instance.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gives a client in the same process a direct reference to the service, so it can call
     * setLoginListener, getCookie and getIcomToken.
     */
    public class LoginBinder extends Binder {
        public LoginService getService() {
            return LoginService.this;
        }
    }

    /**
     * 获取 cookie
     */
    public void getCookie(final String itCode) {
        // First step of the itCode chain. Its success continues into getUserInfo with the same
        // itCode.
        PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.LoginActivity_getCookie.url.getValue());
        // 头
        Map<String, String> header = new HashMap<>();
        // The eqid header carries the value that AndroidUtil.getAesData builds for this context.
        String aesData = AndroidUtil.getAesData(this);
        header.put("eqid", aesData);
        pubURL.setHerderData(header);
        // 参数
        Map<String, String> params = new HashMap<>();
        params.put(RequestConfig.LoginActivity_getCookie.user.toString(), itCode);
        // Password and ycode are sent as empty strings; only the user code and the remember flag
        // carry values.
        params.put(RequestConfig.LoginActivity_getCookie.password.toString(), "");
        params.put(RequestConfig.LoginActivity_getCookie.remember.toString(),
                RequestConfig.LoginActivity_getCookie.remember.getValue());
        params.put("ycode", "");
        pubURL.setPostData(params);
        mRequestTask = new RequestTask(LoginService.this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject result) {
                Log.d("LoginService", "服务请求getCookie+responseResult: ");
                try {
                    // If status is absent, getBoolean throws. The catch only prints the trace, so
                    // no listener method runs and state keeps its previous value.
                    boolean status = result.getBoolean("status");
                    // A false status is tracked with ZhuGeUtil, recorded as state 2, and reported
                    // with loading dismissed first.
                    if (!status) {
                        String errorMessage = result.getString("errorMessage");
                        ZhuGeUtil.track(LoginService.this, "登录失败", "errorMessage", errorMessage);
                        state = 2;
                        data = errorMessage;
                        mLoginListener.dismissLoading();
                        mLoginListener.requestLoginFailure(errorMessage);
                    } else {
                        // Loading is left showing here, because the chain continues with the
                        // user-info request.
                        getUserInfo(itCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String errorMessage) {
                // A transport-level failure is handled the same way as a false status: state 2,
                // the message is stored and tracked, and loading is dismissed before the failure
                // callback.
                state = 2;
                mLoginListener.dismissLoading();
                data = errorMessage;
                ZhuGeUtil.track(LoginService.this, "登录失败", "errorMessage", errorMessage);
                mLoginListener.requestLoginFailure(errorMessage);
            }
        }, false, "", "login");
        mRequestTask.execute(pubURL);
    }

    /**
     * 获取用户信息，功能列表等
     *
     * @param itCode
     */
    private void getUserInfo(final String itCode) {
        // Second step of the itCode chain. Most parameters are fixed values from RequestConfig;
        // the device id, phone, itCode, local module data and push registration ID vary per call.
        PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.LoginActivity_getUserInfo.url.getValue());
        // 参数
        Map<String, String> params = new HashMap<>();
        params.put(RequestConfig.LoginActivity_getUserInfo.key.toString(),
                RequestConfig.LoginActivity_getUserInfo.key.getValue());
        String devId = AndroidUtil.getDevId(this);
        params.put(RequestConfig.LoginActivity_getUserInfo.token.toString(), devId);
        params.put(RequestConfig.LoginActivity_getUserInfo.plat.toString(),
                RequestConfig.LoginActivity_getUserInfo.plat.getValue());
        params.put(RequestConfig.LoginActivity_getUserInfo.ver.toString(),
                RequestConfig.LoginActivity_getUserInfo.ver.getValue());
        params.put(RequestConfig.LoginActivity_getUserInfo.tname.toString(),
                RequestConfig.LoginActivity_getUserInfo.tname.getValue());
        params.put(RequestConfig.LoginActivity_getUserInfo.vtype.toString(),
                RequestConfig.LoginActivity_getUserInfo.vtype.getValue());
        params.put(RequestConfig.LoginActivity_getUserInfo.phone.toString(), Util.getPhone(this));
        params.put(RequestConfig.LoginActivity_getUserInfo.from.toString(),
                RequestConfig.LoginActivity_getUserInfo.from.getValue());
        params.put(RequestConfig.LoginActivity_getUserInfo.login.toString(), itCode);
        params.put(RequestConfig.LoginActivity_getUserInfo.equver.toString(),
                RequestConfig.LoginActivity_getUserInfo.equver.getValue());
        params.put(RequestConfig.LoginActivity_getUserInfo.equmod.toString(),
                RequestConfig.LoginActivity_getUserInfo.equmod.getValue());
        // The module records AccountDao already holds are sent as modules. The reply's modules
        // array carries per-entry k1 actions, which initFunctionAndGoMain applies to the same DAO.
        final JSONArray oldData = mAccountDao.findOldData();
        String modules = "";
        if (oldData instanceof JSONArray) {
            modules = NBSJSONArrayInstrumentation.toString(oldData);
        } else {
            modules = oldData.toString();
        }
        // JSONArray serialization escapes slashes, and this regex turns each backslash-slash pair
        // back into a single slash, so "a\/b" is sent as "a/b".
        modules = modules.replaceAll("\\\\/", "/");
        params.put(RequestConfig.LoginActivity_getUserInfo.modules.toString(), modules);
        // The registration ID is read from JPushInterface twice: once for the log line and once
        // for the registrationID parameter.
        Log.d("LoginService", "推送id: " + JPushInterface.getRegistrationID(LoginService.this));
        params.put(RequestConfig.LoginActivity_getUserInfo.registrationID.toString(),
                JPushInterface.getRegistrationID(LoginService.this));
        pubURL.setPostData(params);
        mRequestTask = new RequestTask(LoginService.this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject object) {
                Log.d("LoginService", "服务请求getUserInfo+responseResult: ");
                // Loading is dismissed before status is read. A false status is tracked, and is
                // reported as a failure after the device-state checks.
                mLoginListener.dismissLoading();
                try {
                    boolean status = object.getBoolean("status");
                    if (!status) {
                        String errorMessage = object.optString("errorMessage");
                        ZhuGeUtil.track(LoginService.this, "登录失败", "获取用户信息失败errorMessage", errorMessage);
                    }
                    // deviceType is checked before status, so a device-state reply shows its
                    // dialog even when status is false. optString returns "" for a missing key, so
                    // a reply without deviceType skips all three branches.
                    String deviceType = object.optString("deviceType");
                    if (deviceType.equals("device")) { // 清除客户端
                        // The wipe runs off the main thread: database, preferences, then cached
                        // files. clear_client is written after the preference clear, so it
                        // survives it.
                        new Thread() {
                            @Override
                            public void run() {
                                DbOpenHelper.getInstance(LoginService.this).removeDB();
                                PreferenceUtils.getInstance().clear();
                                FilePathUtils.deleteAllCacel();
                                PreferenceUtils.getInstance().putBoolen("clear_client", true);
                            }
                        }.start();
                        // Pressing OK calls AppExit with true. The return stops the rest of the
                        // reply from being saved, and no success or failure callback is made.
                        showDeviceStateDialog(getString(R.string.clearDevice_message),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppManager.getAppManager().AppExit(LoginService.this, true);
                                    }
                                });
                        return;
                    } else if (deviceType.equals("dodelete") || deviceType.equals("account") ||
                            deviceType.equals("isdelete")) { // 清除账号
                        // The three account values only show the dialog and exit with false on OK;
                        // no local data is wiped on this path.
                        showDeviceStateDialog(getString(R.string.clearDevice_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppManager.getAppManager().AppExit(LoginService.this, false);
                                    }
                                });
                        return;
                    } else if (deviceType.equals("OFFLINE")) {
                        // time and dName fill the two format arguments of the txt_mdm_offline
                        // string resource.
                        String time = object.getString("time");
                        String dName = object.getString("dName");
                        String txt_mdm_offline = getResources().getString(R.string.txt_mdm_offline, time, dName);
                        showDeviceStateDialog(txt_mdm_offline,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppManager.getAppManager().AppExit(LoginService.this, false);
                                    }
                                });
                        return;
                    }
                    // A false status is reported only after none of the device-state branches
                    // matched. The error text is read again with optString, so it is "" when
                    // missing.
                    if (!status) {
                        state = 2;
                        data = object.optString("errorMessage");
                        mLoginListener.requestLoginFailure(data);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 保存升级信息
                AppContext.UpgradeUrl = object.optString("url");
                AppContext.UpgradeType = object.optString("vf");
                // 获取userInfo，保存
                PreferenceUtils.getInstance().putString("save_name", itCode);
                setUserInfo(object);

                // kim对接信息
                String kimDomain = object.optString("kimDomain");
                String kimHost = object.optString("kimHost");
                // 云盘对接信息
                String kndCloudUrl = object.optString("kndCloudUrl");

                JSONArray modules = object.optJSONArray(RequestConfig.LoginActivity_getUserInfo.modules.toString());
                JSONArray moduleSorts = object.optJSONArray("smodules");
                // appFunc
                JSONObject appFuncs = object.optJSONObject("appFuns");
                // Each appFuns entry is cached by its key before the module thread starts.
                initAppFuns(appFuncs);
                PreferenceUtils.getInstance().putBoolen("is_save_account", false);
                PreferenceUtils.getInstance().putString("save_name", itCode);
                // 功能列表
                String txt_userfuncs = object.optString("userfuncs");
                Gson gson = new Gson();

                // The anonymous TypeToken subclass keeps the List<UsageFunc> element type, which
                // Gson needs in order to build UsageFunc objects rather than untyped maps.
                Type usageFunctionsType = new TypeToken<List<UsageFunc>>() {
                }.getType();
                List<UsageFunc> funcs = (List<UsageFunc>) NBSGsonInstrumentation.fromJson(gson, txt_userfuncs, usageFunctionsType);
                DataCache.getInstance().put("usage_funcs", funcs);
                // This is the last step. Success is reported from the worker thread it starts, and
                // not from this callback.
                initFunctionAndGoMain(modules, moduleSorts);
            }

            @Override
            public void responseException(String errorMessage) {
                // Unlike the cookie step, this failure path also shows a toast, and it dismisses
                // loading after the failure callback.
                data = errorMessage;
                state = 2;
                mLoginListener.requestLoginFailure(errorMessage);
                ZhuGeUtil.track(LoginService.this, "登录失败", "获取用户信息失败errorMessage", errorMessage);
                ToastUtil.showToast(LoginService.this, "获取用户信息失败" + errorMessage);
                mLoginListener.dismissLoading();
            }
        }, false, getResources().getString(R.string.txt_is_login), "获取用户信息功能模块");
        mRequestTask.execute(pubURL);
    }

    /**
     * Builds a UserInfo from the emp object and keeps emp itself, with additions, as the cached
     * JSON form. The whole body sits in one try, so any exception stops the remaining steps. For
     * example, a missing emp fails at the first field read, and nothing is cached or saved.
     */
    protected void setUserInfo(JSONObject object) {
        try {
            JSONObject emp = object.optJSONObject("emp");
            UserInfo userInfo = new UserInfo();
            userInfo.id = emp.optString("id");
            String loginName = emp.optString("loginName");
            // loginName is lower-cased in both the UserInfo and emp, so "AbC" is stored as "abc"
            // in both cached forms.
            userInfo.loginName = loginName.toLowerCase();
            emp.put("loginName", loginName.toLowerCase());
            userInfo.userName = emp.optString("userName");
            userInfo.email = emp.optString("email");
            userInfo.address = emp.optString("address");
            userInfo.sex = emp.optString("sex");
            userInfo.phone = emp.optString("phone");
            userInfo.telephone = emp.optString("telephone");
            userInfo.imageAddress = emp.optString("imageAddress");
            userInfo.signature = emp.optString("signature");
            userInfo.orgName = emp.optString("orgName");
            userInfo.post = emp.optString("post");
            userInfo.userId = emp.optString("userId");
            userInfo.parentOrgName = emp.optString("parentOrgName");
            userInfo.userSystem = emp.optString("userSystem");
            userInfo.userType = emp.optString("userType");
            userInfo.regionCode = emp.optString("regionCode");
            userInfo.regionName = emp.optString("regionName");
            userInfo.manageCompanyCode = emp.optString("manageCompanyCode");
            userInfo.manageCompanyName = emp.optString("manageCompanyName");
            userInfo.companyName = emp.optString("companyName");
            userInfo.companyId = emp.optString("companyId");
            userInfo.companyCode = emp.optString("companyCode");
            userInfo.orgCode = emp.optString("orgCode");
            userInfo.code = emp.optString("code");
            userInfo.corpCode = emp.optString("corpCode");
            userInfo.corpName = emp.optString("corpName");

            // 根据path前缀设置来源标志
            String path = emp.optString("path");
            // The flag is true only for a non-empty path starting with the fixed prefix. It is
            // written on every call, so a login without that prefix resets it to false.
            if (!TextUtils.isEmpty(path) && path.startsWith("77688.77696")) {
                SPStaticUtils.put("xinaoSourceFlag", true);
            } else {
                SPStaticUtils.put("xinaoSourceFlag", false);
            }

            String itCode = PreferenceUtils.getInstance().getString("save_name", "");
            // The alias uses the numeric user id and the upper-cased saved code, so "ab12" becomes
            // "AB12". A non-numeric id, including "" from optString, makes parseInt throw, and the
            // method stops before roles and the caches are written.
            JPushInterface.setAlias(this, Integer.parseInt(userInfo.id), itCode.toUpperCase());
            JSONArray authOrgs = emp.optJSONArray("authOrgs");
            Gson gson = new Gson();
            // authOrgs is optional; when it is absent, UserInfo keeps whatever authOrgs it had by
            // default.
            if (authOrgs != null) {
                String orgs;
                if (authOrgs instanceof JSONArray) {
                    orgs = NBSJSONArrayInstrumentation.toString(authOrgs);
                } else {
                    orgs = authOrgs.toString();
                }
                Type type = new TypeToken<List<UserInfo.AuthOrg>>() {
                }.getType();
                List<UserInfo.AuthOrg> orgList = (List<UserInfo.AuthOrg>) NBSGsonInstrumentation.fromJson(gson, orgs, type);
                userInfo.setAuthOrgs(orgList);
            }

            // roles is copied into emp so that the cached user_info JSON carries it alongside the
            // profile fields.
            JSONArray roles = object.optJSONArray("roles");
            // 放入json中
            emp.put("roles", roles);
            String roleJson = "";
            if (roles instanceof JSONArray) {
                roleJson = NBSJSONArrayInstrumentation.toString(roles);
            } else {
                roleJson = roles.toString();
            }
            Type type = new TypeToken<List<UserInfo.Role>>() {
            }.getType();
            List<UserInfo.Role> roleList = (List<UserInfo.Role>) NBSGsonInstrumentation.fromJson(gson, roleJson, type);
            userInfo.setRoles(roleList);
            List<String> userRoles = RoleUtils.getRoleList(roleList);
            // The highest role is stored only when at least one role name is found; otherwise the
            // previously stored ROLE_NAVIGATION value is kept.
            if (userRoles != null && userRoles.size() > 0) {
                RoleUtils.Role role = RoleUtils.getMaxRole(userRoles);
                // 处理登录角色
                PreferenceUtils.getInstance().putInt(ConstantConfig.ROLE_NAVIGATION, role.value);
            }

            // 管理员
            boolean manager = RoleUtils.isManager(userRoles);
            // Unlike the navigation role, the manager flag is written on every successful pass,
            // true or false.
            PreferenceUtils.getInstance().putBoolen(ConstantConfig.ROLE_MANAGER, manager);

            JSONObject basicData = object.optJSONObject("basicData");
            emp.put("basicData", basicData);
            // The user is cached twice, as the emp JSON string and as the UserInfo object, and is
            // then persisted through PreferenceUtils.
            DataCache.getInstance().put("user_info", NBSJSONObjectInstrumentation.toString(emp));
            DataCache.getInstance().put("user_info_object", userInfo);
            // 保存用户登录信息
            PreferenceUtils.getInstance().saveUserInfo(userInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the server's module changes on a new thread and then reports success. Entries whose
     * k1 is not add, update or del, compared case-insensitively, are ignored. A null moduleInfos
     * gives size 0, so only initSort and findWorkModule run.
     */
    protected void initFunctionAndGoMain(final JSONArray moduleInfos, final JSONArray moduleSorts) {
        mThread = new Thread() {

            @Override
            public void run() {
                int size = moduleInfos == null ? 0 : moduleInfos.length();
                for (int i = 0; i < size; i++) {
                    JSONObject module = moduleInfos.optJSONObject(i);
                    String action = module.optString("k1");
                    if ("add".equalsIgnoreCase(action)) {
                        mAccountDao.addModule(module);
                    } else if ("update".equalsIgnoreCase(action)) {
                        mAccountDao.updateModule(module);
                    } else if ("del".equalsIgnoreCase(action)) {
                        mAccountDao.deleteModule(module);
                    }
                }
                // Sorting runs after all add, update and delete actions, so it sees the final
                // module set.
                mAccountDao.initSort(moduleSorts);
                mAccountDao.findWorkModule();

                // state is set before the callback, so a listener attached later replays success
                // with an empty string.
                state = 1;
                data = "";
                mLoginListener.requestLoginSuccess("");

            }
        };
        mThread.start();

    }

    /**
     * Copies each top-level appFuns entry into DataCache under its own key. A value that is not a
     * JSON object is stored as null, because optJSONObject returns null for it. A null appFuns is
     * ignored.
     */
    protected void initAppFuns(JSONObject appFuns) {
        if (appFuns == null) {
            return;
        }
        Iterator<String> itr = appFuns.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            JSONObject value = appFuns.optJSONObject(key);
            DataCache.getInstance().put(key, value);
        }
    }

    /**
     * 获取token
     *
     * @param ticket
     */
    public void getIcomToken(String ticket) {
        // First step of the ticket chain. It posts a fixed JSON body with appId and appSecret
        // fields, and the ticket is only used later, in getItcode.
        PubURL pubURL = new PubURL();
        String params = "{" +
                "\t\"appId\":\"YOUR_APP_ID\"," +
                "\t\"appSecret\":\"YOUR_APP_SECRET\"" +
                "}";
        pubURL.setBodyStr(params);
        pubURL.setUrl(RequestConfig.LoginActivity_getTokenByicom.url.getValue());
        // 头
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        pubURL.setHerderData(header);

        mRequestTask = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject object) {
                // 解析进行登录
                Gson gson = new Gson();
                String json = "";
                // Parsing happens only for a non-null reply that serializes to a non-empty string;
                // otherwise the callback ends without calling the listener.
                if (object != null && (!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object)).length() > 0) {
                    if (object instanceof JSONObject) {
                        json = NBSJSONObjectInstrumentation.toString(object);
                    } else {
                        json = object.toString();
                    }
                    GetTokenResponse response = NBSGsonInstrumentation.fromJson(gson, json, GetTokenResponse.class);
                    // On a non-zero errno the failure is reported and loading is dismissed.
                    if (response.getErrno() == 0) {
                        String accessToken = response.getData().getAccess_token();
                        // Only errno 0 continues the chain, passing the access token together with
                        // the original ticket.
                        getItcode(accessToken, ticket);
                    } else {
                        state = 2;
                        data = "获取token失败";
                        mLoginListener.dismissLoading();
                        ToastUtil.showToast(LoginService.this, "获取token失败");
                        mLoginListener.requestLoginFailure(data);
                    }
                }

            }

            @Override
            public void responseException(String errorMessage) {
                state = 2;
                data = errorMessage;
                mLoginListener.dismissLoading();
                ToastUtil.showToast(LoginService.this, "获取token失败");
                mLoginListener.requestLoginFailure(errorMessage);
            }
        }, false, "","");
        mRequestTask.execute(pubURL);
    }

    /**
     * 获取itcode
     *
     * @param accessToken
     * @param ticket
     */
    private void getItcode(String accessToken, String ticket) {
        // Final step of the ticket chain. On success it hands the itCode to the listener, which
        // can then start getCookie with it.
        PubURL pubURL = new PubURL();
        // 值经转义后写入JSON
        String params = "{" +
                "\t\"ticket\":" + JSONObject.quote(String.valueOf(ticket)) + "," +
                "\t\"access_token\":" + JSONObject.quote(String.valueOf(accessToken)) +
                "}";
        pubURL.setBodyStr(params);
        pubURL.setUrl(RequestConfig.LoginActivity_getItcodeByicom.url.getValue());
        // 头
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        pubURL.setHerderData(header);
        mRequestTask = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject object) {
                // 解析进行登录
                Gson gson = new Gson();
                String json = "";
                if (object != null && (!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString(object)).length() > 0) {
                    if (object instanceof JSONObject) {
                        json = NBSJSONObjectInstrumentation.toString(object);
                    } else {
                        json = object.toString();
                    }
                    GetUserByTicketResponse response = NBSGsonInstrumentation.fromJson(gson, json, GetUserByTicketResponse.class);
                    // On success the itCode is handed to the listener without dismissing loading.
                    // On a non-zero errno the failure is reported.
                    if (response.getErrno() == 0) {
                        String itCode = response.getData().getAccount();
                        state = 1;
                        data = itCode;
                        mLoginListener.requestLoginSuccess(itCode);
                    } else {
                        state = 2;
                        data = "获取itcode失败";
                        mLoginListener.dismissLoading();
                        ToastUtil.showToast(LoginService.this, "获取itcode失败");
                        mLoginListener.requestLoginFailure(data);
                    }
                }
            }

            @Override
            public void responseException(String errorMessage) {
                // Transport failures here and in getIcomToken show the same toast as an errno
                // failure and record state 2.
                mLoginListener.dismissLoading();
                ToastUtil.showToast(LoginService.this, "获取itcode失败");
                data = errorMessage;
                state = 2;
                mLoginListener.requestLoginFailure(errorMessage);
            }
        }, false, "","");
        mRequestTask.execute(pubURL);
    }

    /**
     * requestLoginSuccess receives the itCode from the ticket chain, or an empty string from the
     * module thread of the itCode chain. requestLoginFailure receives server or transport error
     * text, or a fixed message.
     */
    public interface LoginListener {
        void requestLoginSuccess(String itcode);

        void requestLoginFailure(String errorMessage);

        void dismissLoading();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. Cancel only closes it, and only the
     * OK listener runs the exit. It shows over the screen opened last, as a service has no window.
     */
    private void showDeviceStateDialog(String msg, DialogInterface.OnClickListener listener) {
        // The dialog is built on the activity that ActivityUtils reports as the top one at the
        // moment it is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUtils.getTopActivity());
        builder.setTitle(getString(R.string.clear_title));
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);

        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
