package com.selvono.xinao.dianfen;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.kingja.loadsir.callback.Callback;

/**
 * The page shown in place of the content while there is no network; a tap reloads.
 */
public class NoNetCallback extends Callback {

    @Override
    protected int onCreateView() {
        return 0;
    }

    @Override
    protected View onBuildView(Context context) {
        TextView view = new TextView(context);
        view.setText("当前网络不可用，点击重试");
        view.setTextSize(16);
        view.setTextColor(Color.parseColor("#666666"));
        view.setBackgroundColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
