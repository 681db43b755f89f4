package com.appyet.manager;

import android.content.Context;

import com.appyet.context.ApplicationContext;

public class PreferencesManager {

    public ApplicationContext context;

    public PreferencesManager(ApplicationContext context) {
        this.context = context;
    }

    /** How list thumbnails are cut: 1 = round, anything else = rounded corners. */
    public int getThumbnailStyle() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getInt("thumbnail_style", 0);
    }
}
