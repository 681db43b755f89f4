package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

/**
 * The user's settings, kept in the app's default SharedPreferences and read again by reload().
 */
public class PreferencesManager {

    public ApplicationContext context;
    public SharedPreferences sharedPreferences;

    public int searchDisplayMode;
    public String defaultLayout;
    public boolean confirmMarkAllRead;
    public boolean hideRead;
    public int sortOrder;
    public boolean unreadOnStar;

    public PreferencesManager(ApplicationContext context) {
        this.context = context;
        reload();
    }

    /** Reads every setting again from the stored preferences. */
    public void reload() {
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        searchDisplayMode = sharedPreferences.getInt("SearchDisplayMode", 1);
        defaultLayout = sharedPreferences.getString("DefaultLayout", "LIST");
        confirmMarkAllRead = sharedPreferences.getBoolean("ConfirmMarkAllRead", true);
        hideRead = sharedPreferences.getBoolean("HideRead", false);
        sortOrder = sharedPreferences.getInt("SortOrder", 0);
        unreadOnStar = sharedPreferences.getBoolean("UnreadOnStar", false);
    }

    /** 1 shows search as a menu item, 2 as a box in the app bar. */
    public int getSearchDisplayMode() {
        return searchDisplayMode;
    }

    /** The layout of a module that names none (GRID, LIST, CARD_MAGAZINE, ...). */
    public String getDefaultLayout() {
        return defaultLayout;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        sharedPreferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** Index into R.array.sortarticleby_entries: 0 newest first, 1 oldest first. */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        sharedPreferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    /** Whether starring an article also marks it unread. */
    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    /** How list thumbnails are cut: 1 = round, anything else = rounded corners. */
    public int getThumbnailStyle() {
        return sharedPreferences.getInt("thumbnail_style", 0);
    }
}
