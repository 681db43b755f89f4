package app.feed.ui;

/**
 * Implemented by the screen shown in the content frame: the toolbar's navigation button calls it.
 */
public interface NavigationCallback {
    void onNavigate();
}
