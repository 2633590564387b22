/* Stand-in for the LoadSir library (com.kingja.loadsir), which is not served: the frame that holds the wrapped content and the state pages, one of them visible. */
package com.kingja.loadsir.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadLayout extends FrameLayout {
    private final View successView;
    private final Map<Class<? extends Callback>, Callback> callbacks = new HashMap<>();
    private final Map<Class<? extends Callback>, View> pages = new HashMap<>();
    private final Callback.OnReloadListener onReloadListener;

    LoadLayout(Context context, View successView, List<Callback> callbacks, Callback.OnReloadListener listener) {
        super(context);
        this.successView = successView;
        this.onReloadListener = listener;
        for (Callback callback : callbacks) {
            this.callbacks.put(callback.getClass(), callback);
        }
        addView(successView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void showSuccess() {
        successView.setVisibility(VISIBLE);
        for (View page : pages.values()) {
            page.setVisibility(GONE);
        }
    }

    void showCallback(Class<? extends Callback> type) {
        Callback callback = callbacks.get(type);
        if (callback == null) {
            throw new IllegalArgumentException(type.getName() + " is not registered with this LoadSir");
        }
        View page = pages.get(type);
        if (page == null) {
            page = callback.createView(getContext());
            page.setClickable(true);
            // In this stub every click on a state page goes straight to the reload listener.
            // LoadSir itself first passes the click to the callback's onReloadEvent, which can
            // consume it.
            page.setOnClickListener(v -> {
                if (onReloadListener != null) {
                    onReloadListener.onReload(v);
                }
            });
            pages.put(type, page);
            addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        successView.setVisibility(GONE);
        for (View other : pages.values()) {
            other.setVisibility(other == page ? VISIBLE : GONE);
        }
    }
}
