package com.appyet.manager;

import android.util.Log;

import app.feed.catalog.enums.ScreenType;
import com.appyet.context.ApplicationContext;

/**
 * Stand-in for the screen tracking service, which this app does not rebuild: it logs the screen.
 */
public class ScreenTracker {

    public ApplicationContext context;
    public ScreenType currentScreen;

    public ScreenTracker(ApplicationContext context) {
        this.context = context;
    }

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
        Log.i("ScreenTracker", "screen " + screen);
    }
}
