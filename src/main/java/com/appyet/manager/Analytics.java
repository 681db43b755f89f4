package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class Analytics {

    public ApplicationContext context;

    public Analytics(ApplicationContext context) {
        this.context = context;
    }
}
