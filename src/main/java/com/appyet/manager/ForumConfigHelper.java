package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ForumConfigHelper {

    public ApplicationContext context;

    public ForumConfigHelper(ApplicationContext context) {
        this.context = context;
    }
}
