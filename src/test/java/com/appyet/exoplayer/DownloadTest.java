package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.activity.AppRun;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Downloads of an article's enclosure from the stand-in server, through the app's manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final String URL = "http://localhost:" + StandInServer.PORT + "/media/episode1.wav";

    ApplicationContext app;
    DownloadTracker tracker;
    FeedItem item = new FeedItem();

    @Before
    public void setUp() throws Exception {
        AppRun.startHost();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        item.setFeedItemId(7L);
        item.setTitle("Episode");
        item.setEnclosureLink(URL);
        // As the article list's downloadMedia starts it.
        tracker.download(null, item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(app));
    }

    /** Idles the main looper, where the manager reports, until the download reaches the state. */
    Download waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Download download = tracker.getDownload(URL);
            if (download != null && download.state == state) return download;
            Thread.sleep(50);
        }
        fail("state " + state + " not reached: " + tracker.getDownloads().values());
        return null;
    }

    @Test
    public void pauseStopsAndResumeCompletes() throws Exception {
        // Before the main looper runs, the network is not yet met: the pause lands before any byte.
        app.mediaManager.pauseDownload(item);
        waitFor(Download.STATE_STOPPED);
        app.mediaManager.resumeDownload(item);
        assertEquals(100f, waitFor(Download.STATE_COMPLETED).getPercentDownloaded(), 0.01f);
    }
}
