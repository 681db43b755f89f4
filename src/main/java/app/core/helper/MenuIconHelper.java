/*
 * Sets the tinted icon back on the item; an item without an icon is left untouched.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class MenuIconHelper {

    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // Mutating keeps the tint off other drawables that share this resource's state.
            icon = icon.mutate();
            icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
