package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class MediaManager {

    public ApplicationContext context;

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }
}
