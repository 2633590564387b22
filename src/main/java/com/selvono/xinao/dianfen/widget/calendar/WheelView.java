/*
 * Turns drags and flings into a pixel offset of the item rows, and turns each whole item height of
 * that offset into a change of the current item, which change listeners hear about. Touch goes
 * through a GestureDetector. Drags call doScroll directly, while flings and item-to-item moves run
 * a Scroller that the animation runnable samples each frame, passing the change in its y to
 * doScroll. When a movement ends, justify turns the wheel onto the nearest item, and only then are
 * scroll listeners told it finished. scrollingOffset, currentItem and the scroller are shared by
 * all these paths.
 */
package com.selvono.xinao.dianfen.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A scroll wheel of numbers: dragged or flung, it settles on the item in the middle, which is
 * the current item. It can run round (cyclic) and shows a label after the current item.
 */
public class WheelView extends View {

    /**
     * Rows that fit in the measured height; onDraw also draws one more row above and below, for
     * rows sliding in.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Length in milliseconds of animated moves to an item and of justifying.
     */
    private static final int SCROLL_DURATION = 300;

    /** Text size of the items, in pixels. */
    public int TEXT_SIZE;

    /**
     * Null until setAdapter; until then every path treats the wheel as empty, since itemsCount
     * gives 0.
     */
    private NumericWheelAdapter adapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private String label;

    /**
     * Used both for measuring and for drawing; its text size is set again in onMeasure and onDraw
     * because TEXT_SIZE is public and can change.
     */
    private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    /**
     * Drives flings and moves onto an item. Its y starts at 0 for each run, and lastScrollY keeps
     * the last sampled y so that only the change is applied.
     */
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /** How far the items are drawn off their places, in pixels (positive: moved down). */
    private int scrollingOffset;
    private int lastScrollY;
    /**
     * True between the started and finished notifications, so each is sent once per movement.
     */
    private boolean scrolling;
    /**
     * True while the scroller runs a move meant to land on an item; if such a move ends at offset
     * 0 the movement is finished, otherwise justify runs again.
     */
    private boolean justifying;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 20 dp in pixels, e.g. 40 at density 2, which makes each item 80 pixels high.
        TEXT_SIZE = (int) (20 * getResources().getDisplayMetrics().density);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling or justify so the finger takes over; returning true lets
                // the detector go on with the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the distance since the last event and is positive when the finger
                // goes up; negating it makes a downward drag move the items down, which brings
                // earlier items to the middle.
                startScrolling();
                doScroll((int) -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollY = 0;
                // A wheel that does not run round can be flung at most the height of all its items
                // either way; a cyclic fling is practically unbounded.
                int range = cyclic ? Integer.MAX_VALUE : getItemHeight() * itemsCount();
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -range, range);
                // A fling does not aim at an item, so when it stops the runnable calls justify
                // instead of finishing.
                justifying = false;
                postOnAnimation(animation);
                return true;
            }
        });
        // With long press on, a finger held still before dragging would stop the detector from
        // reporting onScroll.
        gestureDetector.setIsLongpressEnabled(false);
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        linePaint.setStrokeWidth(2);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // Keeps currentItem inside the new range; an empty adapter gives 0.
        if (currentItem >= itemsCount()) {
            currentItem = Math.max(0, itemsCount() - 1);
        }
        // The measured width depends on the item length.
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes the item at index current; animated, the wheel turns there.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indexes are ignored unless the wheel is cyclic, where they wrap: index -1
        // with 12 items becomes 11.
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        // An equal index returns at once, even while the rows are drawn off their places.
        if (index == currentItem) {
            return;
        }
        if (animated) {
            startScrolling();
            scroller.forceFinished(true);
            lastScrollY = 0;
            justifying = true;
            // The distance that brings the target to the middle and cancels the present offset.
            // From item 2 to item 5, with offset 10 and 80-pixel items, it is -3*80-10 = -250, and
            // doScroll turns that into item 5 at offset 0.
            scroller.startScroll(0, 0, 0, (currentItem - index) * getItemHeight() - scrollingOffset, SCROLL_DURATION);
            postOnAnimation(animation);
        } else {
            // Jumps without scroll notifications; only change listeners hear of it.
            scrollingOffset = 0;
            int old = currentItem;
            currentItem = index;
            notifyChanged(old, currentItem);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void notifyChanged(int oldValue, int newValue) {
        // Iterates a copy, so a listener may add listeners while it is being told.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        // Redraws even when no movement was running.
        invalidate();
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        return TEXT_SIZE * 2;
    }

    /** Moves the items by delta pixels, turning the current item on by every full item height. */
    private void doScroll(int delta) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        int itemHeight = getItemHeight();
        scrollingOffset += delta;
        // Division truncates toward zero, so only whole item heights move the current item. With
        // 80-pixel items: item 5, offset 0 and delta 170 give steps 2, item 3 and a new offset of
        // 170-160 = 10.
        int steps = scrollingOffset / itemHeight;
        int pos = currentItem - steps;
        if (cyclic) {
            pos = ((pos % count) + count) % count;
        } else if (pos < 0) {
            steps = currentItem;
            pos = 0;
        } else if (pos >= count) {
            steps = currentItem - count + 1;
            pos = count - 1;
        }
        // Read before the listeners run, because a listener that calls setCurrentItem resets
        // scrollingOffset.
        int offset = scrollingOffset;
        if (pos != currentItem) {
            int old = currentItem;
            currentItem = pos;
            notifyChanged(old, currentItem);
        }
        scrollingOffset = offset - steps * itemHeight;
        if (!cyclic) {
            // no further than half an item past either end
            if (currentItem == 0 && scrollingOffset > itemHeight / 2) {
                scrollingOffset = itemHeight / 2;
            } else if (currentItem == count - 1 && scrollingOffset < -itemHeight / 2) {
                scrollingOffset = -itemHeight / 2;
            }
        }
        invalidate();
    }

    /** Turns the wheel the rest of the way onto the nearest item. */
    private void justify() {
        int itemHeight = getItemHeight();
        int offset = scrollingOffset;
        int count = itemsCount();
        // Pulled past the first or last item of a non-cyclic wheel, where there is no neighbour to
        // move on to, so it must spring back.
        boolean atEnd = !cyclic && ((offset > 0 && currentItem == 0) || (offset < 0 && currentItem == count - 1));
        int delta;
        // Past half an item it finishes the step to the neighbour: offset 50 with 80-pixel items
        // gives delta 30, and doScroll moves one item on at offset 0. Otherwise it goes back by
        // -offset.
        if (Math.abs(offset) > itemHeight / 2 && !atEnd) {
            delta = offset > 0 ? itemHeight - offset : -itemHeight - offset;
        } else {
            delta = -offset;
        }
        // Already on an item, so there is nothing to animate and the movement is reported finished
        // here.
        if (delta == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        justifying = true;
        scroller.startScroll(0, 0, 0, delta, SCROLL_DURATION);
        postOnAnimation(animation);
    }

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // Reposts while the scroller runs. A justifying move that ended on an item finishes
            // the movement. The end of a fling, or a move that stopped off an item, goes through
            // justify, which either starts another move or finishes.
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (justifying && scrollingOffset == 0) {
                justifying = false;
                finishScrolling();
            } else {
                justify();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while the view is disabled or has no adapter.
        if (!isEnabled() || adapter == null) {
            return true;
        }
        // On lifting the finger the detector returns false unless it took a fling, so a plain drag
        // or tap is justified here; after a fling the runnable justifies when the scroller stops.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        // Always true, so the move and up events of the gesture keep coming.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        itemPaint.setTextSize(TEXT_SIZE);
        int maxLength = adapter == null ? 2 : adapter.getMaximumLength();
        // Counts every character as wide as "0"; without an adapter, room for two is made.
        float itemWidth = itemPaint.measureText("0") * maxLength;
        float labelWidth = label == null ? 0 : itemPaint.measureText(label);
        // TEXT_SIZE is added as a margin beside the text and label.
        int width = (int) (itemWidth + labelWidth + TEXT_SIZE) + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size within the parent's limits.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = itemsCount();
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        itemPaint.setTextSize(TEXT_SIZE);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        // The two lines frame the middle row, the slot of the current item.
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        if (count == 0) {
            return;
        }
        // half is 3, so rows -3 to 3 are drawn: one more on each side than fit.
        int half = VISIBLE_ITEMS / 2 + 1;
        // Half of ascent plus descent; subtracting it from y puts the middle of the text height at
        // y.
        float baseline = (itemPaint.descent() + itemPaint.ascent()) / 2f;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            float y = centerY + i * itemHeight + scrollingOffset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * half));
            // Only the current row is dark, and only while it is less than half an item off. Other
            // rows are gray, and their alpha falls with distance: at offset 0, row 1 has distance
            // 1/3 and alpha 195, row 3 has distance 1 and alpha 76.
            itemPaint.setColor(i == 0 && Math.abs(scrollingOffset) < itemHeight / 2
                    ? Color.parseColor("#333333") : Color.argb((int) (255 * (1 - distance * 0.7f)), 0x99, 0x99, 0x99));
            canvas.drawText(text, centerX, y - baseline, itemPaint);
        }
        if (label != null) {
            itemPaint.setColor(Color.parseColor("#333333"));
            itemPaint.setTextAlign(Paint.Align.LEFT);
            float textWidth = itemPaint.measureText(adapter.getItem(currentItem));
            // The label starts to the right of the current item's text, a quarter of the text size
            // past half its width from the center.
            canvas.drawText(label, centerX + textWidth / 2f + TEXT_SIZE / 4f, centerY - baseline, itemPaint);
        }
    }
}
