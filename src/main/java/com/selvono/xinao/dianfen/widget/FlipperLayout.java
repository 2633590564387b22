package com.selvono.xinao.dianfen.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A slide-out menu: the first child is the menu lying underneath, the last child the content on
 * top of it. slideToRight() moves the content aside to uncover the menu, slideToLeft() moves it
 * back; show(view) brings that content view back over the menu.
 */
public class FlipperLayout extends ViewGroup {

    /** Part of the width the content moves aside by. */
    private static final float OPEN_RATIO = 0.8f;
    private static final int DURATION = 300;

    private final Scroller scroller;
    private int contentOffset;

    public FlipperLayout(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int offset = i == count - 1 && count > 1 ? contentOffset : 0;
            child.layout(offset, 0, offset + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    private View content() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /** Uncovers the menu. */
    public void slideToRight() {
        animateTo((int) (getWidth() * OPEN_RATIO));
    }

    /** Covers the menu with the content again. */
    public void slideToLeft() {
        animateTo(0);
    }

    /** Puts the given content view on top and covers the menu with it. */
    public void show(View view) {
        if (view.getParent() == this && view != content()) {
            removeView(view);
            addView(view);
        }
        slideToLeft();
    }

    private void animateTo(int target) {
        scroller.forceFinished(true);
        scroller.startScroll(contentOffset, 0, target - contentOffset, 0, DURATION);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setContentOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private void setContentOffset(int offset) {
        View content = content();
        if (content != null) {
            content.offsetLeftAndRight(offset - contentOffset);
        }
        contentOffset = offset;
    }
}
