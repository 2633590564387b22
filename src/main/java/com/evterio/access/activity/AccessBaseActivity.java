/*
 * Base for the access screens that locks them to portrait, requesting the orientation before the
 * framework's onCreate runs.
 */
package com.evterio.access.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class AccessBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }

}
