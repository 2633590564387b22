/*
 * Builds the "My" tab: it inflates the layout, pushes it below the status bar, fills the user card
 * from the stored UserInfo and wires every settings row to one click handler. onCreateView keeps
 * the root view, and onActivityCreated then runs initView, so initView depends on that order. The
 * cache-size label is recalculated on every resume and whenever the fragment is shown again. Row
 * taps open screens, dialogs or titleless web pages, and most of them also record a tracking
 * event. The remaining lifecycle overrides wrap their super calls in performance-tracing session
 * calls.
 */
package com.selvono.xinao.dianfen.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.SPStaticUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.activity.FeedBackActivity;
import com.selvono.xinao.dianfen.activity.SoftInfoActivity;
import com.selvono.xinao.dianfen.activity.UserInfoActivity;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.DataCleanManagerUtils;
import com.selvono.xinao.dianfen.utils.RouterUtil;
import com.selvono.xinao.dianfen.utils.StatusBarUtils;
import com.selvono.xinao.dianfen.utils.Util;
import com.selvono.xinao.dianfen.utils.ZhuGeUtil;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 我的 页面
 */

public class MyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared by initView (lookup), getCacheNum (refresh) and the clear-cache dialog, which
     * receives this label so it can update it.
     */
    private TextView tvCacheSize;

    /**
     * Root view kept from onCreateView; initView looks up every child through it, so it must be
     * set first.
     */
    private View view;

    public MyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MyFragment", container);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.tab_project_my, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MyFragment");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before super because it only needs the already-inflated view, not anything super
        // sets up.
        initView();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void refreshFragment() {

    }

    private void initView() {
        LinearLayout llMy = view.findViewById(R.id.ll_my);
        // Copies the current width, height and margins into FrameLayout params, so the parent of
        // ll_my is expected to be a FrameLayout.
        FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(llMy.getLayoutParams());//取控件当前的布局参数
        // Overwrites all four margins, leaving only a top margin equal to the status bar height,
        // so the content starts below the bar.
        linearParams.setMargins(0, StatusBarUtils.getStatusBarHeight(getActivity()), 0, 0);
        llMy.setLayoutParams(linearParams);

        ConstraintLayout clUser = view.findViewById(R.id.cl_user);
        ImageView ivHead = view.findViewById(R.id.iv_head);
        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvLabel = view.findViewById(R.id.tv_label);

        tvCacheSize = view.findViewById(R.id.tv_cache_size);
        RelativeLayout rlAbout = view.findViewById(R.id.rl_about);
        RelativeLayout rlHandbook = view.findViewById(R.id.rl_handbook);
        RelativeLayout rlOpinion = view.findViewById(R.id.rl_opinion);
        RelativeLayout rlLogin = view.findViewById(R.id.rl_login);
        RelativeLayout rlClearCache = view.findViewById(R.id.rl_clear_cache);
        RelativeLayout rlPermission = view.findViewById(R.id.rl_permission);

        // The flag comes from shared preferences; a missing key reads as false, which hides the
        // permission row.
        if (SPStaticUtils.getBoolean("xinaoSourceFlag")) {
            rlPermission.setVisibility(View.VISIBLE);
            // With the permission row shown, the handbook row gets a flat white background; with
            // it hidden, it gets the shape_white_bottom8 drawable instead.
            rlHandbook.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            rlPermission.setVisibility(View.GONE);
            rlHandbook.setBackground(getResources().getDrawable(R.drawable.shape_white_bottom8));
        }

        // The default head image is loaded first, so the avatar is filled even when there is no
        // user or no image; a later load into ivHead replaces it.
        Glide.with(getActivity())
                .load(R.mipmap.ic_head)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .into(ivHead);
        // If no user is stored, the name and label keep whatever the layout defines.
        UserInfo userInfo = PreferenceUtils.getInstance().getUserInfo();
        if (userInfo != null) {
            tvName.setText(userInfo.userName);
            // The label is only made visible here, never hidden, so an empty company name leaves
            // the layout's default visibility.
            if (!TextUtils.isEmpty(userInfo.companyName)) {
                tvLabel.setVisibility(View.VISIBLE);
                tvLabel.setText(userInfo.companyName);
            }
            if (!TextUtils.isEmpty(userInfo.imageAddress)) {
                Glide.with(getActivity())
                        .load(AppContext.getInstance().getAppHost() + userInfo.imageAddress)
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .into(ivHead);
            }
        }

        // All seven rows share this fragment as listener and are told apart by id in onClick.
        clUser.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        rlOpinion.setOnClickListener(this);
        rlLogin.setOnClickListener(this);
        rlClearCache.setOnClickListener(this);
        rlHandbook.setOnClickListener(this);
        rlPermission.setOnClickListener(this);
    }

    public NBSTraceUnit _nbs_trace;
    /**
     * 当此fragment的界面可见时回调此方法
     */
    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(MyFragment.this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MyFragment");




        super.onResume();
        // Runs after super.onResume so the cache size is recomputed each time the tab comes back
        // to the foreground.
        getCacheNum();
        NBSFragmentSession.fragmentSessionResumeEnd(MyFragment.this.getClass()
                .getName(), "com.selvono.xinao.dianfen.activity.fragment.MyFragment");

    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        // Show/hide transactions do not trigger onResume, so the size is also refreshed when the
        // fragment becomes visible again.
        if (!isHidden) {
            getCacheNum();
        }
    }

    /**
     * 获取缓存大小
     */
    private void getCacheNum() {
        // Any exception from the size calculation leaves the label reading "0MB" rather than stale
        // text.
        try {
            String totalCacheSize = DataCleanManagerUtils.getTotalCacheSize(getActivity());
            tvCacheSize.setText(totalCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
            tvCacheSize.setText("0MB");
        }
    }

    @Override
    public void onClick(View v) {
        // Paired with the exit call at the end; every branch falls through to it, including ids
        // that match nothing.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.cl_user) {
            // Opens the profile screen; unlike most rows, this one records no tracking event.
            startActivity(new Intent(getActivity(), UserInfoActivity.class));
        } else if (id == R.id.rl_about) {
            startActivity(new Intent(getActivity(), SoftInfoActivity.class));
            ZhuGeUtil.trackEvent(getContext(), "iCRM_首页", "我的按钮名称","关于软件");
        } else if (id == R.id.rl_opinion) {
            startActivity(new Intent(getActivity(), FeedBackActivity.class));
            ZhuGeUtil.trackEvent(getContext(), "iCRM_首页", "我的按钮名称","意见反馈");
        } else if (id == R.id.rl_clear_cache) {
            // The dialog gets tvCacheSize so it can refresh the label itself after clearing.
            Util.showClearCacheDialog(getActivity(), tvCacheSize);
            ZhuGeUtil.trackEvent(getContext(), "iCRM_首页", "我的按钮名称","清除缓存");
        } else if (id == R.id.rl_login) {
            // Logging out records no tracking event.
            Util.showLogOutDialog(getActivity(), false);
        } else if (id == R.id.rl_handbook) {//用户手册
            String url = "http://docs.example/app-newBusiness/toDoNoticeApp/toDoNoticeApp/#/onePage";
            // The manual is opened in a web page without a title bar.
            RouterUtil.toWebNoTitle(getActivity(), url);
            ZhuGeUtil.trackEvent(getContext(), "iCRM_首页", "我的按钮名称","用户手册");
        } else if (id == R.id.rl_permission) {//权限管理
            String url = "http://portal.example/#/roleList?from=appCenter&Source=nMain";
            RouterUtil.toWebNoTitle(getActivity(), url);
            ZhuGeUtil.trackEvent(getContext(), "iCRM_首页", "我的按钮名称","权限管理");
        }
        NBSActionInstrumentation.onClickEventExit();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is measured, and it ends
        // after it.
        NBSTraceEngine.startTracingInFragment(MyFragment.this.getClass().getName());




        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(MyFragment.this.getClass().getName());
    }


    /**
     * 当此在运行不可见时回调此方法，
     */

    @Override
    public void onPause() {
        // Reports whether the fragment is currently visible when the session pauses.
        NBSFragmentSession.getInstance().fragmentSessionPause(MyFragment.this.getClass().getName(), this.isVisible());


        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The visibility hint is reported to the tracer before the superclass stores it.
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, this.getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onStart() {
        // Session start is reported before super.onStart and closed right after it.
        NBSFragmentSession.getInstance().fragmentSessionStarted(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MyFragment");


        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.selvono.xinao.dianfen.activity.fragment.MyFragment");
    }

}
