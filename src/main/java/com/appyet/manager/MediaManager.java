package com.appyet.manager;

import com.appyet.context.ApplicationContext;

public class MediaManager {

    public ApplicationContext context;
    /** The activity's mini player frame (its bottom sheet); hidden while nothing plays. */
    public android.view.View miniPlayer;

    /** Brings the mini player back, when something plays. */
    public void showMiniPlayer() {
        if (miniPlayer != null && context.playingFeedItemId != null) {
            com.google.android.material.bottomsheet.BottomSheetBehavior.from(miniPlayer)
                    .setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            com.google.android.material.bottomsheet.BottomSheetBehavior.from(miniPlayer)
                    .setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }
}
