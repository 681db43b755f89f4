package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ThemeManager {

    public ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }
}
