/*
 * Collects free-text feedback, shows a live character counter against a 200-character limit, and
 * posts the text to the feedback endpoint. A text watcher caches the current text and its length
 * on each edit. The click handler validates those cached values, then sends the request and
 * records a tracking event. Any other click, such as the back icon, closes the screen. Lifecycle
 * and key overrides wrap the base behaviour with tracing begin and end calls.
 */
package com.selvono.xinao.dianfen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.dianfen.utils.StatusBarUtils;
import com.selvono.xinao.dianfen.utils.ToastUtil;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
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

/**
 * 意见反馈
 */

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{

    public NBSTraceUnit _nbs_trace;
    private EditText feedBack_et;
    /**
     * Updated only by the text watcher, so it stays null until the first edit; the submit check
     * handles that case.
     */
    private String feedBackStr;
    /**
     * Length of feedBackStr, kept in step with it by the watcher; values above 200 are refused at
     * submit.
     */
    private int textNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is measured; the call at the
        // end of the method closes it.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        StatusBarUtils.setStatusBarDarkFont(this, true);
        setContentView(R.layout.activity_feed_back);
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        TextView tv_submit = (TextView) findViewById(R.id.tv_submit);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        final TextView tvNum = (TextView) findViewById(R.id.tv_num);
        feedBack_et = (EditText) findViewById(R.id.feedBack_et);
        tv_submit.setVisibility(View.VISIBLE);
        tv_submit.setOnClickListener(this);
        tvTitle.setText("意见反馈");
        findViewById(R.id.iv_back).setOnClickListener(this);

        feedBack_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                feedBackStr = feedBack_et.getText().toString();
                textNum = feedBackStr.length();
                // Only lengths above 200 turn red, so exactly 200 stays grey; 201 characters shows
                // "201/200" in red and submit is then refused.
                tvNum.setTextColor(Color.parseColor(textNum > 200 ? "#EE0A24" : "#C8C9CC"));
                tvNum.setText(textNum + "/200");
            }
        });
    }



    /**
     * @param opinion 提交的反馈内容
     */

    private void submitFeedBack(String opinion){
        PubURL pubURL = new PubURL();
        pubURL.setUrl(RequestConfig.SubmitFeedBack.url.getValue());
        Map<String, String> postData = new HashMap<>();
        // The form field name comes from the RequestConfig entry's string form, and its value is
        // the raw text.
        postData.put(RequestConfig.SubmitFeedBack.opinion.toString(),opinion);
        pubURL.setPostData(postData);
        new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject jsonObject) {
                ToastUtil.showToast(FeedBackActivity.this,"提交成功");
                // Closes only on success; on failure the screen stays open with the text kept, so
                // the user can resubmit.
                finish();
            }

            @Override
            public void responseException(String s) {
                ToastUtil.showToast(FeedBackActivity.this,"提交失败");
            }
        },true,"请稍候!","submitFeedBack").execute(pubURL);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()){
            case R.id.tv_submit:

                // Null covers opening the screen and pressing submit without typing; the click is
                // then ignored silently.
                if (feedBackStr == null || "".equals(feedBackStr)){
                    // Each early return must close the click trace opened at the top of the
                    // method, or enter and exit calls go unpaired.
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                //意见反馈内容不大于200个字符
                if (textNum > 200){
                    ToastUtil.show(this,"反馈内容长度不能超过200个字符！");
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                submitFeedBack(feedBackStr);
                // Tracking runs as soon as the request is started, whether or not it later
                // succeeds.
                ZhuGeUtil.trackEvent(FeedBackActivity.this,"iCRM_首页","我的按钮名称","提交");
                break;
            // Any view other than submit, which here means the back icon, closes the activity.
            default:
                finish();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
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
