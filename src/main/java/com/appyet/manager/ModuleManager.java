package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class ModuleManager {

    public ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }
}
