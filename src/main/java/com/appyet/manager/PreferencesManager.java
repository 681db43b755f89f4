package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class PreferencesManager {

    public ApplicationContext context;

    public PreferencesManager(ApplicationContext context) {
        this.context = context;
    }
}
