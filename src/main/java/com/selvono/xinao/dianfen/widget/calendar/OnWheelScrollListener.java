package com.selvono.xinao.dianfen.widget.calendar;

/**
 * Told when a wheel starts moving and when it has settled on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
