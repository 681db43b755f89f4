package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ScreenTracker {

    public ApplicationContext context;

    public ScreenTracker(ApplicationContext context) {
        this.context = context;
    }
}
