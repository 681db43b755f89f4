package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of the activity's bottom sheet frame (the mini player's place), named in the
 * layout so that screens can reach it through BottomSheetBehavior.from and watch its state.
 */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {

    public BottomSheetBehaviorEx() {
        super();
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
