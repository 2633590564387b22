/*
 * Shows the signed-in user's profile screen. onCreate sets a white status bar with dark icons,
 * inflates the layout and calls initView once. initView reads the stored UserInfo and fills the
 * name, code, company, authorized groups and roles, using "-" for empty values, then loads a
 * circular avatar. Two one-shot pre-draw listeners adjust the vertical alignment of the two list
 * fields once their line counts are known. The lifecycle and key overrides only wrap the super
 * calls with tracing begin/end calls, so each super call must stay between its pair.
 */
package com.selvono.xinao.dianfen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.entity.UserInfo;
import com.selvono.xinao.dianfen.utils.BitmapUtil;
import com.selvono.xinao.dianfen.utils.StatusBarUtils;
import com.selvono.xinao.icrm.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Description：个人信息页面
 */
public class UserInfoActivity extends BaseActivity {
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation, layout inflation included,
        // falls inside the trace that activityCreateEndIns closes.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // A white status bar needs dark font, set on the next line, or the status icons would be
        // white on white.
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
        StatusBarUtils.setStatusBarDarkFont(this, true);
        setContentView(R.layout.activity_user_info);
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        ImageView ivBack = findViewById(R.id.iv_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvCode = findViewById(R.id.tv_code);
        TextView tvGroup = findViewById(R.id.tv_group);
        TextView tvAuthGroup = findViewById(R.id.tv_auth_group);
        TextView tvRole = findViewById(R.id.tv_role);
        ImageView ivHead = findViewById(R.id.iv_head);

        tvTitle.setText("个人信息");
        // The default head image is loaded first so ivHead shows a circular placeholder even when
        // there is no stored user or no avatar address.
        Glide.with(this).load(R.mipmap.ic_head).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivHead);
        //获取用户信息
        UserInfo userInfo = PreferenceUtils.getInstance().getUserInfo();
        // With no stored user, every text view keeps its layout default and only the placeholder
        // avatar is shown.
        if (userInfo != null) {
            tvName.setText(userInfo.userName);
            tvCode.setText(TextUtils.isEmpty(userInfo.code) ? "-" : userInfo.code);
            tvGroup.setText(TextUtils.isEmpty(userInfo.companyName) ? "-" : userInfo.companyName);
            //获取工作分组权限
            List<UserInfo.AuthOrg> authOrgs = userInfo.getAuthOrgs();
            StringBuffer authBuffer = new StringBuffer();
            // Names are joined with commas and no trailing separator, e.g. groups A, B, C give
            // "A,B,C"; an empty or null list leaves the buffer empty, which shows as "-".
            if (authOrgs != null && authOrgs.size() > 0) {
                for (int i = 0; i < authOrgs.size(); i++) {
                    if (i == 0) {
                        authBuffer.append(authOrgs.get(0).getName());
                    } else {
                        authBuffer.append(",");
                        authBuffer.append(authOrgs.get(i).getName());
                    }
                }
            }
            tvAuthGroup.setText(TextUtils.isEmpty(authBuffer.toString()) ? "-" : authBuffer.toString());

            ViewTreeObserver observer = tvAuthGroup.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the alignment check runs on a single
                    // pre-draw only.
                    tvAuthGroup.getViewTreeObserver().removeOnPreDrawListener(this);
                    // getLineCount is only meaningful after layout, which is why this runs in a
                    // pre-draw callback rather than right after setText.
                    int line_count = tvAuthGroup.getLineCount();
                    if (line_count >= 3) {
                        tvAuthGroup.setGravity(Gravity.TOP);
                    } else {
                        tvAuthGroup.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    // Returning false cancels this draw pass, so the next frame is drawn with the
                    // new gravity.
                    return false;
                }
            });
            //获取角色信息
            List<UserInfo.Role> roles = userInfo.getRoles();
            StringBuffer roleBuffer = new StringBuffer();
            if (roles != null && roles.size() > 0) {
                // Roles coded "EMPLOYEE" are removed from the list returned by getRoles, and i is
                // stepped back so the element that shifts into the freed slot is not skipped.
                for (int i = 0; i < roles.size(); i++) {
                    if (roles.get(i).getCode().equals("EMPLOYEE")) {
                        roles.remove(i);
                        i--;
                    } else if (i<roles.size()){
                        // After removals the kept roles are packed from index 0, so index 0 is
                        // always the first appended name. For example, [EMPLOYEE, A, B] removes
                        // EMPLOYEE at i=0, i returns to 0, then appends "A" and then ",B", giving
                        // "A,B".
                        if (i == 0) {
                            roleBuffer.append(roles.get(0).getRoleName());
                        } else {
                            roleBuffer.append(",");
                            roleBuffer.append(roles.get(i).getRoleName());
                        }
                    }
                }
            }
            tvRole.setText(TextUtils.isEmpty(roleBuffer.toString()) ? "-" : roleBuffer.toString());
            ViewTreeObserver observer1 = tvRole.getViewTreeObserver();
            observer1.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    tvRole.getViewTreeObserver().removeOnPreDrawListener(this);
                    int line_count = tvRole.getLineCount();
                    if (line_count >= 3) {
                        tvRole.setGravity(Gravity.TOP);
                    } else {
                        tvRole.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    return false;
                }
            });
            //设置用户头像
            if (!TextUtils.isEmpty(userInfo.imageAddress)) {
                // The stored address is appended to the app host. This second request into ivHead
                // replaces the earlier placeholder load, and ic_head is also passed to
                // headOptions.
                Glide.with(this).load(AppContext.getInstance().getAppHost() + userInfo.imageAddress).apply(BitmapUtil.headOptions(R.mipmap.ic_head)).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivHead);
            }
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is bracketed by enter/exit tracing calls, so finish() is recorded as
                // part of this click event.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // The app-state monitor is told about the start before super.onStart, and the end marker
        // follows it, so the trace spans the whole super call.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // The stop is recorded before super.onStop, and no end marker follows.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
