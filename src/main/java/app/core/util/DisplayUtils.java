package app.core.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the given context's display.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
