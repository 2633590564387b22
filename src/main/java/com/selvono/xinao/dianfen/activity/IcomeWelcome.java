/*
 * Welcome screen that, when opened through the selvono.xinao scheme, logs the allLoginMsg extra;
 * other launches only show the layout.
 */
package com.selvono.xinao.dianfen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selvono.xinao.icrm.R;

public class IcomeWelcome extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        if ("selvono.xinao".equals(scheme)) {
            // The empty-string prefix logs a missing extra as "null".
            Log.e("ok==allLoginmsg","" + intent.getStringExtra("allLoginMsg"));
        }
    }
}
