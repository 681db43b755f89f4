package com.appyet.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.handler.RootFragmentHandler;
import com.appyet.manager.AdHelper;

/**
 * The launcher activity: the app's frame (toolbar, tabs, content frame, bottom bar, mini player)
 * and its navigation between modules.
 */
public class MainActivity extends AppCompatActivity {

    public void setRootFragmentHandler(RootFragmentHandler handler) {
    }

    public boolean isToolbarShown() {
        return true;
    }

    public boolean isToolbarHidden() {
        return !isToolbarShown();
    }

    public void hideToolbar(Runnable onDone) {
    }

    public void showToolbar(Runnable onDone) {
    }

    public void showToolbar(Runnable onDone, boolean animate) {
    }

    public boolean isBottomBarShown() {
        return true;
    }

    public void hideBottomBar(Runnable onDone) {
    }

    public void showBottomBar(Runnable onDone) {
    }

    public AdHelper getAdHelper() {
        return null;
    }

    public void refreshAds() {
    }

    public void handleNavigation() {
    }

    public void setTabStripVisibility(int visibility) {
    }

    public void resetToolbar() {
    }

    public void setCurrentFragment(Fragment fragment) {
    }

    public void setToolbarTitle(String title) {
    }

    public void refreshUnreadCount() {
    }

    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean clearBackStack) {
    }
}
