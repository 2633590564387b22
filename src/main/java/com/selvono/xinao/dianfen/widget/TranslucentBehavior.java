/*
 * Fades in a Toolbar's blue background as a sibling TextView moves down the CoordinatorLayout,
 * with alpha rising in step with the TextView's Y position.
 */
package com.selvono.xinao.dianfen.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class TranslucentBehavior extends CoordinatorLayout.Behavior<Toolbar> {
    private int mFadeDistance = 0;

    public TranslucentBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, Toolbar child, View dependency) {
        return dependency instanceof TextView;
    }
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, Toolbar child, View dependency) {
        if (mFadeDistance == 0) {
            // Set on the first change as twice the toolbar's bottom; for example, a bottom of 150
            // gives 300, so a TextView at Y 150 yields rate 0.5 and alpha 127.
            mFadeDistance = child.getBottom()*2;
        }
        //子view Y坐标变化的百分比
        float rate = dependency.getY() / mFadeDistance;
        // Both ends are clamped.
        if (rate >= 1) {
            rate = 1f;
        } else if (rate < 0) {
            rate = 0f;
        }
        //rgb 用95 167 251
        int alpha = (int) (255 * rate);
        int color = Color.argb(alpha, 0x5f, 0xa7, 0xfb);
        child.setBackgroundColor(color);
        // Returning true tells CoordinatorLayout that the child's appearance changed.
        return true;
    }
}
