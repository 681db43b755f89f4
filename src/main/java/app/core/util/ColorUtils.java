package app.core.util;

import android.graphics.Color;

/**
 * Colours that stay readable on a given background colour.
 */
public class ColorUtils {

    /** White on a dark background, black on a light one; the colour is a "#rrggbb" string. */
    public static int getContrastColor(String color) {
        return getTitleColor(Color.parseColor(color));
    }

    public static int getTitleColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
