package com.evterio.network.utils;

import android.content.Context;

/**
 * A failed request, handed from doInBackground to onPostExecute; its message goes to
 * responseException, so it is never null.
 */
public class NetException extends Exception {

    public NetException(Context context, Exception cause, String msg) {
        super(msg == null ? String.valueOf(cause) : msg, cause);
    }
}
