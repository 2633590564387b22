/*
 * Runs the about screen, which shows the app version and three rows that open the privacy policy,
 * a QR code dialog or a version check. The check POSTs the key, plat, ver and vtype values to the
 * update URL. A non-empty "url" in the reply is stored in AppContext.UpgradeUrl, the new-version
 * indicator is shown and an update dialog opens, while an empty one shows a toast. Because that
 * field is static, the indicator set in onCreate reflects any URL stored by an earlier check.
 * LoadSoftInfo separately fetches a "detail" text and saves it in preferences under "strValue".
 */
package com.selvono.xinao.dianfen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.AppUpdateBean;
import com.selvono.xinao.dianfen.utils.LogUtil;
import com.selvono.xinao.dianfen.utils.RouterUtil;
import com.selvono.xinao.dianfen.utils.StatusBarUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.widget.QrCodeDialog;
import com.selvono.xinao.icrm.R;
import com.google.gson.Gson;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关于软件
 */
public class SoftInfoActivity extends BaseActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    private TextView mTextView;
    /**
     * Indicator whose visibility follows whether an upgrade URL is known.
     */
    private ImageView ivVersion;
    private QrCodeDialog qrCodeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soft_info);
        // 设置Android状态栏的背景颜色
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        // 设置状态栏中的标题文字颜色（亮色，暗色）
        StatusBarUtils.setStatusBarDarkFont(this, true);
        TextView tvTitle = findViewById(R.id.tv_title);
        ImageView ivBack = findViewById(R.id.iv_back);
        ivVersion = findViewById(R.id.iv_version);
        RelativeLayout rlVersion = findViewById(R.id.rl_version_update);
        RelativeLayout rlQrcode = findViewById(R.id.rl_qrcode);
        RelativeLayout rlPrivacyAgreement = findViewById(R.id.rl_privacy_agreement);
        // Shown only if AppContext.UpgradeUrl already holds a URL; otherwise it keeps the
        // visibility the layout gives it.
        if (!TextUtils.isEmpty(AppContext.UpgradeUrl)) {
            ivVersion.setVisibility(View.VISIBLE);
        }
        tvTitle.setText("关于软件");

        ivBack.setOnClickListener(this);
        rlVersion.setOnClickListener(this);
        rlQrcode.setOnClickListener(this);
        rlPrivacyAgreement.setOnClickListener(this);

        // Built once and reused for every tap on the QR code row.
        qrCodeDialog = new QrCodeDialog(this);

        mTextView = (TextView) findViewById(R.id.soft_version);
        mTextView.setText("Version " + Util.getSoftVersion());
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * POSTs only the key parameter; a failure is just logged.
     */
    private void LoadSoftInfo() {
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.SoftInfoActivity_LoadSoftInfo.url.getValue());
        Map<String, String> Params = new HashMap<String, String>();
        Params.put(RequestConfig.SoftInfoActivity_LoadSoftInfo.key.toString(), RequestConfig.SoftInfoActivity_LoadSoftInfo.key.getValue());
        url.setPostData(Params);
        RequestTask task = new RequestTask(this, new RequestTask.RequestListener() {

            @Override
            public void responseResult(JSONObject json) {
                // optString gives "" for a missing key, and replace turns each two-character
                // backslash-n sequence into a real line break, so the literal text a\nb arrives as
                // four characters and is stored as two lines.
                String strValue = json.optString("detail").replace("\\n", "\n");
                PreferenceUtils.getInstance().putString("strValue", strValue);
            }

            @Override
            public void responseException(String result) {
                LogUtil.e("获取软件信息失败===", "" + result.toString());
            }
        }, false, "", "获取软件信息");
        task.execute(url);

    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.rl_privacy_agreement:
                // A missing "policyUrl" preference yields the "" default, which takes the toast
                // branch instead of opening a page.
                String privacyUrl = PreferenceUtils.getInstance().getString("policyUrl", "");
                if (!TextUtils.isEmpty(privacyUrl)) {
                    RouterUtil.toWebTitle(this, privacyUrl, "蓝山科技隐私政策");
                } else {
                    Toast.makeText(SoftInfoActivity.this, "您点的文件不存在，稍后您再试试", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.rl_qrcode:
                qrCodeDialog.show();
                break;
            case R.id.iv_back:
                finish();

                break;
            case R.id.rl_version_update:
                checkUodate();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 检查更新
     */
    private void checkUodate() {
        PubURL url = new PubURL();
        Map<String, String> Params = new HashMap<String, String>();
        url.setUrl(RequestConfig.SettingFragment_checkUodate.url.getValue());
        // Each parameter name is the enum constant's toString and its value its getValue, giving
        // four pairs: key, plat, ver and vtype.
        Params.put(RequestConfig.SettingFragment_checkUodate.key.toString(), RequestConfig.SettingFragment_checkUodate.key.getValue());
        Params.put(RequestConfig.SettingFragment_checkUodate.plat.toString(), RequestConfig.SettingFragment_checkUodate.plat.getValue());
        Params.put(RequestConfig.SettingFragment_checkUodate.ver.toString(), RequestConfig.SettingFragment_checkUodate.ver.getValue());
        Params.put(RequestConfig.SettingFragment_checkUodate.vtype.toString(), RequestConfig.SettingFragment_checkUodate.vtype.getValue());
        url.setPostData(Params);
        RequestTask task = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject json) {
                LogUtils.i(NBSJSONObjectInstrumentation.toString(json));
                // Hides the indicator first so that after any reply it is visible only when the
                // reply carries a URL.
                ivVersion.setVisibility(View.GONE);
                String urlset = json.optString("url");
                // A missing "url" reads as "" and is treated as no newer version.
                if (TextUtils.isEmpty(urlset)) {
                    ToastUtil.showToast(SoftInfoActivity.this, R.string.setting_the_new_version);
                } else {
                    ivVersion.setVisibility(View.VISIBLE);
                    try {
                        // Stored before parsing, so if Gson parsing or the dialog throws, the
                        // exception is printed while the URL and the visible indicator stay set.
                        AppContext.UpgradeUrl = urlset;
                        // The whole reply is turned back into a string and parsed into
                        // AppUpdateBean for the version, remark and vf values the dialog receives.
                        AppUpdateBean bean = NBSGsonInstrumentation.fromJson(new Gson(), NBSJSONObjectInstrumentation.toString(json), AppUpdateBean.class);
                        Util.showUpdateDialog(SoftInfoActivity.this, AppContext.UpgradeUrl, bean.getVer(), bean.getRemark(), bean.getVf(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void responseException(String result) {
            }
        }, true, "请稍后", "update");
        task.execute(url);
    }

    /**
     * The key and lifecycle overrides only wrap the superclass call with tracing-agent hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
