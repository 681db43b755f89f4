package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class OverlayManager {

    public ApplicationContext context;

    public OverlayManager(ApplicationContext context) {
        this.context = context;
    }
}
