/*
 * Turns fragment lifecycle and visibility-hint callbacks into onUserVisible and onUserInvisible
 * hooks for subclasses. onActivityCreated calls the abstract refreshFragment and then marks the
 * view as created. Until that flag is set, setUserVisibleHint only forwards to the superclass.
 * After it is set, onResume re-applies the current hint, and onPause reports onUserInvisible while
 * the hint is true. mContext is set on attach and set again once the activity is created.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.LogUtils;

public abstract class BaseFragment extends Fragment {
    protected Context mContext = null;

    /**
     * 是否第一次resume
     */
    protected boolean isFirstResume = true;

    /**
     * 是否第一次可见
     */
    protected boolean isFirstVisible = true;

    /**
     * 是否第一次不可见
     */
    private boolean isFirstInvisible = true;

    private boolean isPrepared;

    /**
     * 界面是否已创建完成
     */
    private boolean isViewCreated;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refreshFragment runs while isViewCreated is still false, so a visibility hint set during
        // it does not fire onUserVisible or onUserInvisible.
        refreshFragment();
        isViewCreated = true;
        mContext = getContext();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * 刷新Fragment视图
     */
    public abstract void refreshFragment();

    @Override
    public void onResume() {
        super.onResume();
        // Routing the current hint through setUserVisibleHint makes a fragment that resumes while
        // visible receive onUserVisible again.
        setUserVisibleHint(getUserVisibleHint());
        if (this.isFirstResume) {
            this.isFirstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onUserInvisible();
        }
    }

    /**
     * Fragment数据懒加载
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.i("setUserVisibleHint" + isVisibleToUser);
        if (isViewCreated) {
            if (isVisibleToUser) {
                onUserVisible();
                // Cleared after the first onUserVisible returns, so a subclass can read it inside
                // that hook to tell the first display apart from later ones.
                isFirstVisible = false;
            } else {
                onUserInvisible();
            }
        }
    }

    /**
     * Whether url has the scheme, host and port of htmlPath; false when either is null.
     */
    protected static boolean isSameOrigin(String url, String htmlPath) {
        if (url == null || htmlPath == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri main = Uri.parse(htmlPath);
        String pageHost = page.getHost();
        String mainHost = main.getHost();
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(main.getScheme())
                && (pageHost == null ? mainHost == null : pageHost.equalsIgnoreCase(mainHost))
                && page.getPort() == main.getPort();
    }

    /**
     * 当界面可见时调用
     */
    protected void onUserVisible() {
    }

    private void onFirstUserInvisible() {
    }

    /**
     * 当Fragment不可见时调用
     */
    protected void onUserInvisible() {
    }
}
