package com.appyet.manager;

/**
 * Stand-in for the ad service, which this app does not rebuild: it loads no ads.
 */
public class AdHelper {
}
