package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class FeedQueryManager {

    public ApplicationContext context;

    public FeedQueryManager(ApplicationContext context) {
        this.context = context;
    }
}
