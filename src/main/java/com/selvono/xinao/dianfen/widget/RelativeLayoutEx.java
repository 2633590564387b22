/*
 * Detects the soft keyboard by comparing each incoming height spec with a stored baseline, and
 * keeps measuring children at that baseline so content is not squeezed when the keyboard opens.
 * The keyboard height is cached in preferences under KEYBOARD_HEIGHT and reported, with the shown
 * state, to a registered KeyboardListener during measurement.
 */
package com.selvono.xinao.dianfen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.selvono.xinao.dianfen.AppContext;
import com.selvono.xinao.dianfen.data.PreferenceUtils;

public class RelativeLayoutEx extends RelativeLayout {
    public RelativeLayoutEx(Context context) {
        super(context);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private KeyboardListener mListener;
    public int mHeightMeasureSpec;
    public int mKeyboardHeight;
    public int mHeight;
    public boolean isShow = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isFirstMeasure = mHeightMeasureSpec == 0;
        float density = getResources().getDisplayMetrics().density;
        // 只要通过heightMeasureSpec参数带来的高度值
        if (mHeightMeasureSpec == 0 || mHeightMeasureSpec - heightMeasureSpec < 100 * density) {
            mHeightMeasureSpec = heightMeasureSpec;
        }
        if (AppContext.getInstance() != null && mKeyboardHeight == 0) {
            // Until a keyboard is seen, the height comes from the stored value or, on first use,
            // half of the measured height.
            mKeyboardHeight = PreferenceUtils.getInstance().getInt("KEYBOARD_HEIGHT",MeasureSpec.getSize(heightMeasureSpec) / 2);
        }
        int height = mHeightMeasureSpec - heightMeasureSpec;
        boolean isShow = false;
        boolean isUpdate = false;
        if (height > 100 * density) {
            isShow = true;
            if (mKeyboardHeight != height) {
                mKeyboardHeight = height;
                isUpdate = true;
            }
            PreferenceUtils.getInstance().putInt("KEYBOARD_HEIGHT",mKeyboardHeight);
        }
        if (mListener != null) {
            // Fires on the first measure, on a show or hide change, on a new height, and on every
            // measure while shown, so true may repeat.
            if (isFirstMeasure || isShow != this.isShow || isUpdate || isShow) {
                this.isShow = isShow;
                mListener.onKeyboardStateChange(isShow);
            }
        }
        // Measuring with the baseline instead of the incoming spec keeps children at full height
        // behind the keyboard.
        super.onMeasure(widthMeasureSpec, mHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Uses the same baseline rule on the bottom edge, but with 100 raw pixels, not scaled by
        // density.
        if (mHeight == 0 || mHeight - b < 100) {
            mHeight = b;
        }
    }

    public void setKeyboardListener(KeyboardListener listener) {
        mListener = listener;
    }


    public interface KeyboardListener {
        void onKeyboardStateChange(boolean isShow);
    }
}
