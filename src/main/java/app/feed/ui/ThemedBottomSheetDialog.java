package app.feed.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet dialog in the given theme (the app's dark or light bottom sheet style).
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
