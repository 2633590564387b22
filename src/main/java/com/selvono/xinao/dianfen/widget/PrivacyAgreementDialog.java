/*
 * Shows a bottom-anchored, non-cancelable privacy consent sheet whose text carries a tappable link
 * to the privacy policy page. The constructor inflates the layout and routes the views to onClick
 * and to a link span, and show() then sizes the window to full width at the screen bottom.
 * Rejecting writes the consent flag as false and exits the app. Agreeing hands control to the
 * registered listener and closes the dialog, so a listener must be set before the user can tap
 * agree.
 */
package com.selvono.xinao.dianfen.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selvono.xinao.dianfen.data.PreferenceUtils;
import com.selvono.xinao.dianfen.utils.AppManager;
import com.selvono.xinao.dianfen.utils.RouterUtil;
import com.selvono.xinao.icrm.R;

public class PrivacyAgreementDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept as an Activity because show() reads its window manager for the display width, and the
     * exit and routing calls receive it; the constructor therefore needs an Activity context, and
     * any other Context fails the cast.
     */
    private Activity mContext;

    private OnClickListener onClickListener;

    public PrivacyAgreementDialog(Context context) {
        super(context);
        this.mContext = (Activity) context;
        initDialog();
    }

    private void initDialog() {
        // The feature request must come before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.layout_privacy_agreement, null, false);
        setContentView(view, params);
        TextView tv_agree_text = findViewById(R.id.tv_agree_text);
        TextView tv_reject = findViewById(R.id.tv_reject);
        TextView tv_agree = findViewById(R.id.tv_agree);
        // Taps on the agreement text also reach onClick, where they fall to the default branch;
        // the link inside it is handled by the span instead.
        tv_agree_text.setOnClickListener(this);
        tv_reject.setOnClickListener(this);
        tv_agree.setOnClickListener(this);
        // LinkMovementMethod is what forwards touches to the ClickableSpan; without it the
        // highlighted range would be colored but not tappable.
        tv_agree_text.setMovementMethod(LinkMovementMethod.getInstance());
        tv_agree_text.setText(getClickableSpan(mContext));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_reject:
                // The flag is written as false before exiting, so a later read of isAgreePolicy
                // does not find consent recorded.
                PreferenceUtils.getInstance().putBoolen("isAgreePolicy", false);
                AppManager.getAppManager().AppExit(mContext,true);
                break;
            case R.id.tv_agree:
                // Nothing here stores a true consent value; that is left to the listener, which is
                // called without a null check and so must be registered before showing.
                onClickListener.agree();
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 设置文字可点击状态
     */

    private SpannableString getClickableSpan(final Context context) {
        SpannableString spanStr = new SpannableString(context.getString(R.string.Agree_text2));
        //设置部分文字点击事件
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String policyUrl = PreferenceUtils.getInstance().getString("policyUrl", "");
                // With no policy URL stored, the tap does nothing.
                if (!TextUtils.isEmpty(policyUrl)) {
                    RouterUtil.toWebTitle(mContext,policyUrl,"示例公司隐私政策");
                }
            }
        };
        // Both spans cover characters 6 to 15 of Agree_text2, with end index 16 exclusive, so the
        // link and its color only match the intended words while that string keeps them in that
        // range.
        spanStr.setSpan(clickableSpan, 6, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置部分文字颜色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.color_007aff));
        spanStr.setSpan(foregroundColorSpan, 6, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    @Override
    public void show() {
        super.show();
        // Size, background and gravity are applied after super.show(), once the window exists; the
        // transparent background replaces the default dialog frame so only the inflated layout is
        // visible.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //沉在屏幕底部
        getWindow().setGravity(Gravity.BOTTOM);
        // The display width in pixels is written into the window attributes along with
        // wrap-content height, stretching the sheet edge to edge.
        float width = mContext.getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = (int) width;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        // With both cancel paths turned off, back presses and outside taps leave the sheet open,
        // so only the two buttons close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public interface OnClickListener {
        void agree();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
