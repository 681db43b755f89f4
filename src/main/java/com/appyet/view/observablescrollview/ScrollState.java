package com.appyet.view.observablescrollview;

/**
 * Which way a scroll went between a touch going down and its release: UP when the content moved
 * up (towards the end of the list), DOWN when it moved back, STOP when it did not move.
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
