package com.selvono.xinao.dianfen.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round avatar that shows a newly clipped picture before it is uploaded.
 */
public class UpLoadCircleImageView extends CircleImageView {

    public UpLoadCircleImageView(Context context) {
        super(context);
    }

    public UpLoadCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpLoadCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
