package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

/**
 * The app's modules, as the database holds them.
 */
public class ModuleManager {

    public ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    public Module getModule(long moduleId) {
        return context.database.getModule(moduleId);
    }
}
