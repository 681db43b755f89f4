package com.appyet.manager;

import android.graphics.Color;

import com.appyet.context.ApplicationContext;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;
import mel.mitsapp.png.news.feeds.ky.R;

/**
 * The current theme and the colours the lists, badges and snackbars take from it.
 */
public class ThemeManager {

    public ApplicationContext context;
    public Theme currentTheme;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
        // The app's theme is the light one with the app's primary and accent colours.
        currentTheme = new Theme();
        currentTheme.ActionBarBgColor = toHex(context.getResources().getColor(R.color.primary));
        currentTheme.AccentColor = toHex(context.getResources().getColor(R.color.accent));
        currentTheme.IsDark = false;
    }

    public Theme getCurrentTheme() {
        return currentTheme;
    }

    public boolean isDarkTheme() {
        return currentTheme.IsDark;
    }

    public int getPrimaryColor() {
        return Color.parseColor(currentTheme.ActionBarBgColor);
    }

    public int getAccentColor() {
        return Color.parseColor(currentTheme.AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return getAccentColor();
    }

    /** Black or white, whichever reads on the badge background. */
    public int getBadgeTextColor() {
        return ColorUtils.getContrastColor(currentTheme.AccentColor);
    }

    /** The snackbar in the theme's bar colour, its action in the accent colour. */
    public void applySnackbarStyle(Snackbar snackbar) {
        snackbar.setBackgroundTint(getPrimaryColor());
        snackbar.setTextColor(ColorUtils.getContrastColor(currentTheme.ActionBarBgColor));
        snackbar.setActionTextColor(getAccentColor());
    }

    private static String toHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
