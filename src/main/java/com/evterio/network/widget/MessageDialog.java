package com.evterio.network.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with one OK button; type 2 is an error, any other type a notice.
 */
public class MessageDialog {
    private final Context context;

    public MessageDialog(Context context) {
        this.context = context;
    }

    public AlertDialog show(String msg, int type) {
        return new AlertDialog.Builder(context)
                .setIcon(type == 2 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
