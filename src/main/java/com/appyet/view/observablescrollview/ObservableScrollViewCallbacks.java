package com.appyet.view.observablescrollview;

/**
 * Told about an observable list's scrolling.
 */
public interface ObservableScrollViewCallbacks {

    /** The list scrolled to scrollY (in pixels from its top). */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /** A touch went down on the list. */
    void onDownMotionEvent();

    /** The touch was released or cancelled; scrollState says which way the list went. */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
