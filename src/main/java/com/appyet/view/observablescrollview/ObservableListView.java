/*
 * ACTION_DOWN stores the offset and sets dragging and firstScroll; each onScroll passes both flags
 * with the new offset, then clears firstScroll; ACTION_UP or ACTION_CANCEL compares against the
 * stored offset. The scroll listener is set in init, and a later setOnScrollListener call would
 * replace it.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its scroll offset and, when a touch is released, whether the list went
 * up or down since the touch went down. The offset counts the rows above the first visible one at
 * that row's height.
 */
public class ObservableListView extends ListView {

    public ObservableScrollViewCallbacks callbacks;
    /**
     * The offset at ACTION_DOWN, the baseline for the direction reported on release.
     */
    public int downScrollY;
    public boolean dragging;
    /**
     * True from ACTION_DOWN until the first onScroll that reaches the callbacks, so they can tell
     * the gesture's first scroll.
     */
    public boolean firstScroll;

    public ObservableListView(Context context) {
        super(context);
        init();
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no rows there is nothing to measure, so no callback fires and firstScroll
                // stays set.
                if (callbacks != null && getChildCount() > 0) {
                    callbacks.onScrollChanged(getScrollOffset(), firstScroll, dragging);
                    firstScroll = false;
                }
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int getScrollOffset() {
        View first = getChildAt(0);
        // First visible position 3, row height 100, top -40: 3 × 100 + 40 = 340.
        return first == null ? 0 : getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (callbacks != null) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = getScrollOffset();
                    dragging = true;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    int scrollY = getScrollOffset();
                    // Down at 340 and up at 500 reports UP, a smaller offset DOWN, an equal one
                    // STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        // The list still handles every touch itself; the callbacks only observe.
        return super.onTouchEvent(e);
    }
}
