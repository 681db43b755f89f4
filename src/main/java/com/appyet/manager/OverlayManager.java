package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;

/**
 * Hides and shows the app bar's search box along with the toolbar: a box hidden here comes back
 * on show; one the screen had hidden stays hidden.
 */
public class OverlayManager {

    public ApplicationContext context;
    /** The activity's app bar search box. */
    public View overlay;
    public boolean hidden;

    public OverlayManager(ApplicationContext context) {
        this.context = context;
    }

    public void hide() {
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            overlay.setVisibility(View.GONE);
            hidden = true;
        }
    }

    public void show() {
        if (overlay != null && hidden) {
            overlay.setVisibility(View.VISIBLE);
            hidden = false;
        }
    }
}
