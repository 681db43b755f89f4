package com.appyet.manager;

/**
 * The colours of the app's current theme, as "#rrggbb" strings.
 */
public class Theme {

    public String ActionBarBgColor;
    public String AccentColor;
    public boolean IsDark;
}
