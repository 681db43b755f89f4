package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class SyncManager {

    public ApplicationContext context;

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }
}
