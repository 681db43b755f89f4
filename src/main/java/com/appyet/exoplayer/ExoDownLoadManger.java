package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one download manager: ExoPlayer's DownloadManager with its cache and database in the
 * app's storage, and the tracker that follows its downloads. The app creates it at start.
 */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    public DatabaseProvider databaseProvider;
    public Cache downloadCache;
    public DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        databaseProvider = new StandaloneDatabaseProvider(context);
        downloadCache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, downloadCache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // A new manager holds its downloads paused until told to run them; the app has no download
        // service to do that.
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Creates the manager; called once from the application's onCreate. */
    public static void init(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    /** The manager the app created, or null before the app has started. */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
