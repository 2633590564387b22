/*
 * Builds and shows a two-button alert in one call, with the caller supplying every text, both
 * listeners and the cancel rule.
 */
package com.selvono.xinao.dianfen.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    public static void showDialog(Context context, String title, String message,
                                  String okText, DialogInterface.OnClickListener okListener,
                                  String cancelText, DialogInterface.OnClickListener cancelListener,
                                  boolean cancelable) {
        // With cancelable set to false, neither the back key nor an outside tap closes the dialog,
        // only its buttons. The dialog is not returned, so callers cannot dismiss it in code.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .setCancelable(cancelable)
                .create();
        dialog.show();
    }
}
