package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.FeedQueryManager;
import com.appyet.manager.ForumConfigHelper;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumState;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.OverlayManager;
import com.appyet.manager.PreferencesManager;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The app's Application: it creates the managers every screen reaches through its fields.
 */
public class ApplicationContext extends Application {

    public PreferencesManager preferences;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public ForumManager forumManager;
    public ForumConfigHelper forumConfigHelper;
    public ForumState forumState;
    public OverlayManager overlayManager;
    public SyncManager syncManager;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    public MediaManager mediaManager;
    public Metadata metadata;
    public FeedQueryManager feedQueryManager;
    public DatabaseHelper database;
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** No purchase is made here, so ads are never switched off. */
    public boolean adFree = false;
    public Long playingFeedItemId;
    public int playState;
    public String refreshAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco's Java decoders and buffers: its native pipeline is not available on every host.
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build());
        refreshAction = getPackageName() + ".REFRESH";
        preferences = new PreferencesManager(this);
        themeManager = new ThemeManager(this);
        // The metadata seeds the database when it is first opened, here on first start.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        database = new DatabaseHelper(this);
        database.getWritableDatabase();
        feedQueryManager = new FeedQueryManager(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        moduleManager = new ModuleManager(this);
        forumManager = new ForumManager(this);
        forumConfigHelper = new ForumConfigHelper(this);
        forumState = new ForumState(this);
        overlayManager = new OverlayManager(this);
        analytics = new Analytics(this);
        screenTracker = new ScreenTracker(this);
    }

    /** The number of syncs under way. */
    public int getActiveSyncCount() {
        return syncManager.activeSyncs.get();
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The file URL of the thumbnail kept for a media item or folder of this name. */
    public String getThumbnailUrl(String name) {
        return Uri.fromFile(new File(new File(getCacheDir(), "thumbnails"), Uri.encode(name) + ".jpg")).toString();
    }

    /** Opens the link in the app that handles it (a browser, say). */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /** Starts the activity from the application context too, which needs a new task. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /** Drops the decoded images held in memory. */
    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
