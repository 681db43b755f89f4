package com.appyet.manager;

import android.util.Log;

import com.appyet.context.ApplicationContext;

/**
 * Stand-in for the analytics service, which this app does not rebuild: it logs what it is told.
 */
public class Analytics {

    public ApplicationContext context;

    public Analytics(ApplicationContext context) {
        this.context = context;
    }

    public void trackScreen(String name) {
        Log.i("Analytics", "screen " + name);
    }
}
