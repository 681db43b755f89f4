package com.appyet.manager;

import android.net.Uri;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class MediaManager {

    /** The stop reason a paused download keeps until it is resumed. */
    public static final int STOP_REASON_PAUSED = 1;

    public ApplicationContext context;
    /** The activity's mini player frame (its bottom sheet); hidden while nothing plays. */
    public View miniPlayer;

    /** Brings the mini player back, when something plays. */
    public void showMiniPlayer() {
        if (miniPlayer != null && context.playingFeedItemId != null) {
            BottomSheetBehavior.from(miniPlayer).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            BottomSheetBehavior.from(miniPlayer).setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }

    /** Stops the article's download, keeping what it has fetched. */
    public void pauseDownload(FeedItem feedItem) {
        ExoDownLoadManger.getSingle().downloadManager.setStopReason(feedItem.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    /** Restarts the article's stopped or failed download from where it got to. */
    public void resumeDownload(FeedItem feedItem) {
        ExoDownLoadManger.getSingle().downloadManager.addDownload(
                new DownloadRequest.Builder(feedItem.getFeedItemId().toString(), Uri.parse(feedItem.getMediaUrl())).build());
    }

    /** Removes the article's download and its fetched data. */
    public void removeDownload(FeedItem feedItem) {
        ExoDownLoadManger.getSingle().downloadManager.removeDownload(feedItem.getFeedItemId().toString());
    }
}
