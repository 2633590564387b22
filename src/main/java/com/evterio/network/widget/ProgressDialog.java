/*
 * Builds the busy dialog's view in code and ties it to one task field. createDialog sets that
 * field and replaceTask swaps it, while the cancel listener reads it only when the dialog is
 * cancelled, so it cancels whichever task was set last. Whether the back key cancels at all
 * depends on the flag given to createDialog.
 */
package com.evterio.network.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evterio.network.NetworkInstance;
import com.evterio.network.utils.AsyncTask;

/**
 * The library's busy dialog: a spinner (NetworkInstance.progressDialogIcon when one is set) and
 * a message. Cancelling it with the back key cancels the task it was made for.
 */
public class ProgressDialog extends Dialog {
    /**
     * Null is allowed; cancelling then only closes the dialog.
     */
    private AsyncTask<?, ?, ?> task;
    private final TextView message;

    private ProgressDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp converted to pixels and truncated: at density 1.5 the padding is 24 px on each
        // side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        // Alpha 0xcc is 204 of 255, so the dark grey panel is about 80% opaque.
        layout.setBackgroundColor(Color.argb(0xcc, 0x33, 0x33, 0x33));
        ProgressBar bar = new ProgressBar(context);
        // Zero means no icon is configured, and the platform spinner is kept.
        if (NetworkInstance.progressDialogIcon != 0) {
            bar.setIndeterminateDrawable(context.getResources().getDrawable(NetworkInstance.progressDialogIcon, null));
        }
        layout.addView(bar);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        layout.addView(message);
        setContentView(layout);
        if (getWindow() != null) {
            // Clears the window's own background so only the grey panel shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The task is read at cancel time, not when the listener is made, so a later
                // replaceTask still takes effect.
                if (task != null) {
                    task.cancel(true);
                }
            }
        });
    }

    public static ProgressDialog createDialog(Context context, AsyncTask<?, ?, ?> task, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.task = task;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    /**
     * The dialog now stands for this task: cancelling it cancels the new one.
     */
    public void replaceTask(AsyncTask<?, ?, ?> newTask) {
        task = newTask;
    }
}
