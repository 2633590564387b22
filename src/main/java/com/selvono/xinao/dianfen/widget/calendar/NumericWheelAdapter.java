package com.selvono.xinao.dianfen.widget.calendar;

/**
 * The numbers from min to max (every step-th one) as the items of a wheel, each written with
 * the format, e.g. "%02d" gives "05".
 */
public class NumericWheelAdapter {

    private final int minValue;
    private final int maxValue;
    private final int step;
    private final String format;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, 1, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this(minValue, maxValue, 1, format);
    }

    public NumericWheelAdapter(int minValue, int maxValue, int step, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.format = format;
    }

    int getItemsCount() {
        return (maxValue - minValue) / step + 1;
    }

    String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = minValue + index * step;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    /** Length of the longest item text. */
    int getMaximumLength() {
        int length = Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
        return length;
    }
}
