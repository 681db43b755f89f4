/*
 * Extends RecyclerView to report scrolling to a single ObservableScrollViewCallbacks. Each scroll
 * sends the current vertical offset. A touch's ACTION_DOWN records that offset and marks a drag.
 * ACTION_UP or ACTION_CANCEL compares the offset with the recorded one and reports a ScrollState.
 * Until setScrollViewCallbacks receives a non-null object, nothing is reported and these fields
 * are not touched.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scroll offset and, when a touch is released, whether the list
 * went up or down since the touch went down.
 */
public class ObservableRecyclerView extends RecyclerView {

    /**
     * Holds a single listener; setting it to null turns all reporting off.
     */
    public ObservableScrollViewCallbacks callbacks;
    public int downScrollY;
    public boolean dragging;
    /**
     * Set true at each ACTION_DOWN and cleared after the first onScrolled that follows it, so only
     * that first scroll callback is flagged.
     */
    public boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }

    /** Every touch's ACTION_DOWN passes here, also one that a row then consumes. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (callbacks != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downScrollY = computeVerticalScrollOffset();
            dragging = true;
            firstScroll = true;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (callbacks != null) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    int scrollY = computeVerticalScrollOffset();
                    // A larger offset at release means the content moved up, giving UP. For
                    // example, an offset of 0 at down and 240 at release gives UP. A smaller
                    // offset gives DOWN, and an equal one gives STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.onTouchEvent(e);
    }
}
