package com.selvono.xinao.dianfen.activity;

import android.os.Bundle;

import com.selvono.xinao.dianfen.activity.fragment.SettingFragment;

/**
 * 设置: the settings menu (service and support, update check, about, feedback, QR code, log out),
 * shown by SettingFragment as the whole screen.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment looks its views up through this activity once its view is in the window.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingFragment()).commit();
        }
    }
}
