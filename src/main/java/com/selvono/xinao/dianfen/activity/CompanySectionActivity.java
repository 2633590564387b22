package com.selvono.xinao.dianfen.activity;

import android.os.Bundle;

import com.selvono.xinao.dianfen.activity.fragment.CompanySectionFragment;

/**
 * 公司部门: the company's department tree, shown by CompanySectionFragment as the whole screen.
 * Extras depId and depName (the department row of the contact list) go to the fragment as
 * arguments.
 */
public class CompanySectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CompanySectionFragment fragment = new CompanySectionFragment();
            Bundle args = new Bundle();
            args.putString("depId", getIntent().getStringExtra("depId"));
            args.putString("depName", getIntent().getStringExtra("depName"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }
}
