/*
 * Shows the service hotline and contact email, filled in from a GET to the
 * RequestConfig.ServiceAndSupport URL that starts in onCreate. Tapping the number places a call,
 * tapping the address opens a chooser for sending mail to it, and the back button finishes. Both
 * taps read the text on screen at click time. They therefore use the fetched values once the
 * response has arrived, or the layout's text if it has not arrived or has failed.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selvono.xinao.dianfen.RequestConfig;
import com.selvono.xinao.icrm.R;
import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.RequestTask;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务与支持
 */
public class ServiceAndSupportActivity extends BaseActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Filled by the request callback; the click handlers look the same views up again by id and
     * read their current text.
     */
    private TextView servicePhone, serviceEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_and_support);
        initView();
        // Runs after initView because the response callback writes into servicePhone and
        // serviceEmail.
        loadData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        servicePhone = findViewById(R.id.hotline_num);
        serviceEmail = findViewById(R.id.mail_address);
        findViewById(R.id.back_bt).setOnClickListener(this);
        servicePhone.setOnClickListener(this);
        serviceEmail.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.hotline_num:
                // Calls whatever number is currently displayed, so until loadData returns this is
                // the text the layout supplies. ACTION_CALL places the call without a dialer step
                // and needs the CALL_PHONE permission; without it the dialer opens with the number.
                TextView mTel = findViewById(R.id.hotline_num);
                try {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mTel.getText().toString())));
                } catch (SecurityException e) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTel.getText().toString())));
                }
                break;
            case R.id.mail_address:
                TextView mEmail = findViewById(R.id.mail_address);
                // Subject and body are passed empty, so only the recipient is filled in.
                sendEmail(mEmail.getText().toString(), "", "");
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Builds an ACTION_SEND intent; EXTRA_EMAIL takes an array, here holding the one address, and
     * the generic octet-stream type decides which apps the chooser lists.
     */
    private void sendEmail(final String emailAddress, String emailSubject, String emailContent) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
        // createChooser makes the user pick an app each time instead of using a remembered
        // default.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.select_mail_app)));
    }

    private void loadData() {
        PubURL url = new PubURL();
        url.setUrl(RequestConfig.ServiceAndSupport.url.getValue());
        url.setRequestType("GET");
        RequestTask task = new RequestTask(this, new RequestTask.RequestListener() {
            @Override
            public void responseResult(JSONObject json) {
                try {
                    // getString throws JSONException for a missing key; the phone is set first, so
                    // a response lacking "email" still updates the number and leaves the address
                    // as it was.
                    servicePhone.setText(json.getString("telNum"));
                    serviceEmail.setText(json.getString("email"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void responseException(String result) {
            }
        }, true, "请稍候!", "ServiceAndSupport");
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
