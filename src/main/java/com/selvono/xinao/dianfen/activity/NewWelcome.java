/*
 * Shows the welcome layout for two seconds, then opens LoginActivity and finishes. The timer's
 * total and interval are both 2000 ms, so onFinish fires once after two seconds; onDestroy cancels
 * it so leaving early does not launch login.
 */
package com.selvono.xinao.dianfen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.icrm.R;

public class NewWelcome extends BaseActivity {
    private CountDownTimer mCountDownTimer=new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            AppManager.getAppManager().startActivity(NewWelcome.this, new Intent(NewWelcome.this,LoginActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mCountDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCountDownTimer.cancel();
    }
}
