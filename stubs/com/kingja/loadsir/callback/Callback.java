/* Stand-in for the LoadSir library (com.kingja.loadsir), which is not served: a state page (error, empty, no network) that a LoadService shows in place of the content. */
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.io.Serializable;

public abstract class Callback implements Serializable {

    /** The layout of this page, or 0 when onBuildView makes it. */
    protected abstract int onCreateView();

    /** Builds the page in code; null means: inflate onCreateView(). */
    protected View onBuildView(Context context) {
        return null;
    }

    /** Used by LoadLayout. */
    public View createView(Context context) {
        View view = onBuildView(context);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(onCreateView(), null);
        }
        return view;
    }

    public interface OnReloadListener extends Serializable {
        void onReload(View v);
    }
}
