/*
 * Reports presses and long presses of the Home key to one listener by watching the system's
 * close-dialogs broadcast. start() and stop() register and unregister a single receiver and are
 * guarded by a flag. Between them, the receiver reads the listener that is current when each
 * broadcast arrives.
 */
package com.selvono.xinao.dianfen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Watches the Home key: the system closes its dialogs with the reason "homekey" for a press and
 * "recentapps" (or "assist" on some devices) for a long press.
 */
public class HomeListen {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomeBtnPressLitener mListener;
    /**
     * This flag keeps the receiver from being registered twice. It also stops unregisterReceiver
     * from running when nothing is registered, where that call would throw
     * IllegalArgumentException.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Broadcasts without a reason, or arriving before a listener is set, are dropped. Any
            // reason other than the three names below is ignored.
            if (reason == null || mListener == null) {
                return;
            }
            if ("homekey".equals(reason)) {
                mListener.onHomeBtnPress();
            } else if ("recentapps".equals(reason) || "assist".equals(reason)) {
                mListener.onHomeBtnLongPress();
            }
        }
    };

    public HomeListen(Context context) {
        mContext = context;
    }

    /**
     * The listener can be set or replaced before or after start(), because onReceive looks it up
     * again on every broadcast.
     */
    public void setOnHomeBtnPressListener(OnHomeBtnPressLitener listener) {
        mListener = listener;
    }

    public void start() {
        if (!mRegistered) {
            // The close-dialogs broadcast is sent by the system and not by this app, so the
            // receiver is registered as exported.
            ContextCompat.registerReceiver(mContext, mReceiver, mFilter, ContextCompat.RECEIVER_EXPORTED);
            mRegistered = true;
        }
    }

    public void stop() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    public interface OnHomeBtnPressLitener {
        void onHomeBtnPress();

        void onHomeBtnLongPress();
    }
}
