package com.selvono.xinao.dianfen.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog in the given theme whose body the caller sets with setContentView.
 */
public class EcswCustomDialog extends Dialog {

    public EcswCustomDialog(Context context, int theme) {
        super(context, theme);
    }
}
