package com.appyet.data;

import com.appyet.context.ApplicationContext;

public class DatabaseHelper {

    public ApplicationContext context;

    public DatabaseHelper(ApplicationContext context) {
        this.context = context;
    }
}
