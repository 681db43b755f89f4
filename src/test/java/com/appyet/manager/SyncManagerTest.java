/*
 * Checks that a later sync of a module stores only items the database has not seen, keeps a stored
 * item's read flag and does not bring back a deleted one. Each feed link points at a local
 * FeedFiles server, a receiver counts refresh broadcasts, and awaitRefresh gates every syncModule
 * call before the database is read.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedFiles;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    ApplicationContext app;
    /**
     * Written only by the receiver, which runs when the main looper is idled.
     */
    int refreshes;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes++;
            }
        }, new IntentFilter(app.refreshAction));
    }

    /** Waits for the sync's refresh broadcast. */
    void awaitRefresh(int count) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s; the idle delivers queued broadcasts to the
        // receiver.
        for (int i = 0; i < 600 && refreshes < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exact count, so an extra refresh fails too; no sync may still be active.
        assertEquals(count, refreshes);
        assertEquals(0, app.getActiveSyncCount());
    }

    @Test
    public void laterSyncStoresOnlyNewItems() throws Exception {
        FeedFiles server = new FeedFiles();
        try {
            // SQL concatenation gives each feed its own path: FeedId 1 yields the url of "/f1",
            // the key the feed text is put under.
            app.database.getWritableDatabase().execSQL("UPDATE Feed SET Link = ? || FeedId", new Object[] {server.url("/f")});
            String head = "<rss version=\"2.0\"><channel><title>T</title>";
            String one = "<item><title>One</title><guid>g1</guid><pubDate>Mon, 14 Dec 2026 08:30:00 +0000</pubDate></item>";
            String two = "<item><title>Two</title><guid>g2</guid><pubDate>Tue, 15 Dec 2026 08:30:00 +0000</pubDate></item>";
            String three = "<item><title>Three</title><link>/a/3</link><pubDate>Wed, 16 Dec 2026 08:30:00 +0000</pubDate></item>";
            server.files.put("/f1", head + one + two + "</channel></rss>");
            app.syncManager.syncModule(1L, true);
            awaitRefresh(1);
            // The later checks rely on newest first: index 0 is Two, which is deleted, and index 1
            // is One, which is marked read.
            List<FeedItem> items = app.database.getModuleFeedItems(1L, 50, 0);
            assertEquals(2, items.size());
            app.database.setRead(items.get(1), true);
            app.database.deleteFeedItem(items.get(0), true);

            // Three is new, Two was deleted and One again keeps guid g1.
            server.files.put("/f1", head + three + two + one.replace("One", "One again") + "</channel></rss>");
            app.syncManager.syncModule(1L, true);
            awaitRefresh(2);
            items = app.database.getModuleFeedItems(1L, 50, 0);
            List<String> titles = new ArrayList<>();
            for (FeedItem item : items) {
                titles.add(item.getTitle());
            }
            // g1 keeps its stored title and Two stays gone.
            assertEquals(List.of("Three", "One"), titles);
            assertTrue(items.get(1).getIsRead());
            // Three has no guid, so its resolved link is expected instead.
            assertEquals(server.url("/a/3"), items.get(0).getGuid());
        } finally {
            server.stop();
        }
    }
}
