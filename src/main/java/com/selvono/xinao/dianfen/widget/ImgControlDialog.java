/*
 * Bottom-anchored menu dialog built from head_menu_dialog. The static show() creates it, attaches
 * the callback, shows it, then widens its window to the display width. Taps on cancle or all_re
 * only dismiss. album_choice, the other registered view, reaches the default branch, which
 * dismisses and passes the tapped view id to the callback.
 */
package com.selvono.xinao.dianfen.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.selvono.xinao.dianfen.MenuCallback;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class ImgControlDialog extends Dialog implements View.OnClickListener {

    /**
     * Assigned only by show(), through the private setter, before the dialog is displayed.
     */
    private MenuCallback lisenter;

    public ImgControlDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.setContentView(R.layout.head_menu_dialog);
        this.getWindow().setGravity(Gravity.BOTTOM);
        initView();
    }

    private void initView() {
        findViewById(R.id.cancle).setOnClickListener(this);
        findViewById(R.id.album_choice).setOnClickListener(this);
        findViewById(R.id.all_re).setOnClickListener(this);
    }

    /**
     * 对外提供监听事件
     *
     * @param lisenter
     */
    private void setMenuCallback(MenuCallback lisenter) {
        this.lisenter = lisenter;
    }

    /**
     * 展开dialog
     *
     * @param context
     * @param callback
     */
    public static void show(Context context, MenuCallback callback) {
        ImgControlDialog dialog = new ImgControlDialog(context, R.style.dialog_style);
        dialog.setMenuCallback(callback);
        dialog.show();
        // The cast requires context to be an Activity; any other Context throws
        // ClassCastException. The window width is applied after show(), taken from the default
        // display's width.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        wl.width = display.getWidth();
        dialog.getWindow().setAttributes(wl);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.all_re:
                dismiss();
                break;
            case R.id.cancle:
                dismiss();
                break;
            default:
                dismiss();
                // Dismisses first, then reports the id, so the callback receives album_choice's id
                // after the menu is gone.
                lisenter.onMenuResult(v.getId());
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
