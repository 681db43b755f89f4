package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ForumState {

    public ApplicationContext context;

    public ForumState(ApplicationContext context) {
        this.context = context;
    }
}
