package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.BindException;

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
        // Another test run may hold the port for a while.
        for (int i = 0; StandInServer.server == null; i++) {
            try {
                StandInServer.start();
            } catch (BindException e) {
                if (i == 60) throw e;
                Thread.sleep(2000);
            }
        }
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // The manager waits for a validated network, which Robolectric's network lacks until told.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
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
    public void downloadCompletesAndTrackerFollows() throws Exception {
        Download download = waitFor(Download.STATE_COMPLETED);
        assertEquals(100f, download.getPercentDownloaded(), 0.01f);
        assertEquals(new File("stubs/www/media/episode1.wav").length(), download.getBytesDownloaded());
        // The Download list reads the article ids back from the requests.
        assertEquals("7", tracker.getDownloads().get(Uri.parse(URL)).request.id);
        // A tracker made at a later start finds the stored download.
        assertEquals(Download.STATE_COMPLETED, new DownloadTracker(ExoDownLoadManger.getSingle().downloadManager).getDownload(URL).state);
    }

    @Test
    public void pauseStopsAndResumeCompletes() throws Exception {
        // Before the main looper runs, the network is not yet met: the pause lands before any byte.
        app.mediaManager.pauseDownload(item);
        waitFor(Download.STATE_STOPPED);
        app.mediaManager.resumeDownload(item);
        assertEquals(100f, waitFor(Download.STATE_COMPLETED).getPercentDownloaded(), 0.01f);
    }

    @Test
    public void removeDeletesTheDownloadAndItsData() throws Exception {
        waitFor(Download.STATE_COMPLETED);
        app.mediaManager.removeDownload(item);
        for (int i = 0; i < 200 && tracker.getDownload(URL) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(tracker.getDownload(URL));
        assertTrue(tracker.getDownloads().isEmpty());
        assertTrue(ExoDownLoadManger.getSingle().downloadCache.getKeys().isEmpty());
    }
}
