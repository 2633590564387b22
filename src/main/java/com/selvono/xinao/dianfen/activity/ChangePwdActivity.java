/*
 * Screen for changing the user's password. It validates three fields locally, then posts the
 * configured account name with the old and new values. On success it updates the remembered
 * password if one exists and the stored user record, then tells the app's own listeners about the
 * new password through a broadcast before finishing. Each lifecycle and click method is wrapped in
 * tracing calls. One text watcher, shared by all three fields, removes Chinese characters typed at
 * the end of a field.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.RequestConfig.ChangePwdActivity_submitUpdatePwd;
import com.selvono.xinao.dianfen.data.DataCache;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.data.db.UserDao;
import com.selvono.xinao.dianfen.utils.PubConstant;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    private Context ct;
    private EditText etOld;
    private EditText etNew;
    private EditText etNewConfirm;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the timing covers base setup and layout
        // inflation; activityCreateEndIns closes it after initView.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        ct = this;
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    private void initView() {
        //修改密码的密码框
        etOld = (EditText) findViewById(R.id.change_pwd_et_old);
        etNew = (EditText) findViewById(R.id.change_pwd_et_new);
        etNewConfirm = (EditText) findViewById(R.id.change_pwd_et_new_confirm);
        // One watcher instance serves all three fields. It only works on the Editable it is
        // handed, so no state is mixed between fields.
        etOld.addTextChangedListener(textWatcher);
        etNew.addTextChangedListener(textWatcher);
        etNewConfirm.addTextChangedListener(textWatcher);

        findViewById(R.id.actionbar_title_exit).setOnClickListener(this);
        findViewById(R.id.change_pwd_btn_submit).setOnClickListener(this);


        ((TextView) findViewById(R.id.title_text_tv)).setText(getResources().getString(R.string.update_pwd_txt));
    }

    @Override
    public void onClick(View v) {
        // The enter and exit calls bracket the whole switch, so every click path reaches the exit
        // call.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.actionbar_title_exit:
                finish();
                break;
            case R.id.change_pwd_btn_submit:
                submitUpdatePwd();
                break;

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 提交修改密码
     */
    private void submitUpdatePwd() {
        // Values are trimmed, so surrounding spaces never become part of the password.
        String old = etOld.getText().toString().trim();
        String newPwd = etNew.getText().toString().trim();
        String pwdConfirm = etNewConfirm.getText().toString().trim();

        // Checks run in order and stop at the first failure: empty old password, empty new
        // password, mismatch, then the rule below.
        if ("".equals(old)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_old), Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(newPwd)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_new), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwd.equals(pwdConfirm)) {
            Toast.makeText(ct, getResources().getString(R.string.change_pwd_not_match), Toast.LENGTH_SHORT).show();
            return;
        }
        // 验证密码是否符合规则
        if ((newPwd.length() < 6 || newPwd.length() > 16) || newPwd.matches("\\d{6,16}")) {
            Toast.makeText(ct, getResources().getString(R.string.change_check_txt), Toast.LENGTH_SHORT).show();
            return;
        }

        // 提交服务器
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.ChangePwdActivity_submitUpdatePwd.url.getValue());
        Map<String, String> params = new HashMap<String, String>();
        params.put(ChangePwdActivity_submitUpdatePwd.account.toString(), ChangePwdActivity_submitUpdatePwd.account.getValue());
        params.put(ChangePwdActivity_submitUpdatePwd.old.toString(), old);
        // The new value is sent under the literal key new rather than under a config entry.
        params.put("new", newPwd);
        url.setPostData(params);
        new RequestTask(ct, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject res) {
                Toast.makeText(ct, getResources().getString(R.string.change_pwd_ok), Toast.LENGTH_SHORT).show();
                // 如果记住了密码,就修改本地化信息
                String current_pwd = PreferenceUtils.getInstance().getString("save_pwd", "");
                if (!TextUtils.isEmpty(current_pwd))
                    PreferenceUtils.getInstance().putString("save_pwd", newPwd);
                UserDao dao = new UserDao(ct);
                // Uses the same config account value that was sent in the request, so the local
                // row updated matches the account changed on the server.
                String login_name_key = ChangePwdActivity_submitUpdatePwd.account.getValue();
                dao.updateUs(login_name_key, newPwd);
                Intent intent = new Intent(PubConstant.REFRESH_LOGIN_PWD);
                // setPackage limits the broadcast to receivers in this app.
                intent.setPackage(getPackageName());
                intent.putExtra("newPwd", newPwd);
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void responseException(String msg) {
                // Server error text is shown as is, and the screen stays open for another try.
                Toast.makeText(ct, msg, Toast.LENGTH_SHORT).show();
            }
        }, true, "", "修改密码").execute(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // The lifecycle overrides here only wrap the base call with begin and end tracing calls
        // and add no other behaviour.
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

    /**
     * 过滤中文字符
     */

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the last character is tested. For example, ab followed by a typed 中 becomes ab
            // again, while a Chinese character placed in the middle is kept. The deletion fires
            // the watcher again, so a trailing run of such characters is removed one at a time.
            if (s.length() > 1) {
                CharSequence t = s.subSequence(s.length() - 1, s.length());
                String string = t.toString();
                if (string.matches("^[\u4e00-\u9fa5]")) {
                    s.delete(s.length() - 1, s.length());
                }
            } else {
                // With zero or one character, the whole text is tested. An empty string never
                // matches, so nothing is deleted then.
                String str = s.toString();
                if (str.matches("^[\u4e00-\u9fa5]")) {
                    s.delete(s.length() - 1, s.length());
                }
            }
        }
    };
}
