package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ForumManager {

    public ApplicationContext context;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }
}
