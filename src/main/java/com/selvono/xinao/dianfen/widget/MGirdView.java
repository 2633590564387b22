/*
 * GridView whose measure pass lets it take its full content height rather than a height limited by
 * the parent.
 */
package com.selvono.xinao.dianfen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 处理GirdView 高度显示的问题
 **/
public class MGirdView extends GridView {

    public MGirdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MGirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGirdView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Shifted right by two because MeasureSpec keeps the mode in the top two bits.
        // Integer.MAX_VALUE >> 2 is 536870911, which fits in the size bits, and AT_MOST with it
        // lets every row be measured.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);
    }

}
