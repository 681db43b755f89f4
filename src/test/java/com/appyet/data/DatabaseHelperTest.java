/*
 * Tests DatabaseHelper on the database seeded at first start: modules and feeds from metadata,
 * paged item lists under the sort-order and hide-read preferences, search, hiding and restoring
 * deleted items, marking read by module, query and item list, feed-group and filtered queries, and
 * clean-up of an inactive module. store inserts one item at a time into a seeded feed, and its day
 * argument orders the publication dates so larger days are newer. readMarks and reloadFeedItems
 * read flags back from the database, not from the FeedItem objects the test holds.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feed.models.FeedGroupData;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    ApplicationContext app;
    DatabaseHelper db;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
    }

    /** Stores one item in the seeded feed with the given id; day orders the dates. */
    FeedItem store(long feedId, String title, int day, String text, String enclosure) {
        // Only the feed id is set; it names which seeded feed the item goes into.
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        FeedItem item = new FeedItem();
        // The guid joins feed id and title, e.g. feed 1 and "d3" give "1d3", so distinct titles in
        // a feed never share a guid.
        item.setGuid(feedId + title);
        item.setTitle(title);
        item.setDescription(text);
        // The long literal keeps the product in long: day 5 gives 432,000,000 ms, five days after
        // the epoch.
        item.setPubDate(new Date(day * 86400000L));
        item.setEnclosureLink(enclosure);
        // The insert returns the stored items; this helper inserts one, so element 0 is it, with
        // its database id.
        return db.insertNewFeedItems(feed, new ArrayList<>(Arrays.asList(item))).get(0);
    }

    static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void firstStartSeedsModulesAndFeedsFromMetadata() {
        List<String> types = new ArrayList<>();
        for (Module module : db.getModules()) {
            types.add(module.getType());
        }
        // Module order follows the seed, one module of each type, with the Forum module at id 6.
        assertEquals(Arrays.asList("Feed", "FeedQuery", "FeedGroup", "Media", "Download", "Forum"), types);
        assertEquals("{\"Url\":\"http://localhost:18080/forum/mobiquo.php\"}", db.getModule(6L).getJsonData());
        assertEquals(4, db.getFeeds().size());
        // The fourth seeded feed belongs to module 4, the podcast module the other tests use.
        assertEquals(Long.valueOf(4), db.getFeeds().get(3).getModuleId());
        assertTrue(app.metadata.MetadataSetting.IsAllowPodcastDownload);
    }

    @Test
    public void pagesFollowSortOrderAndHideRead() {
        for (int day = 1; day <= 5; day++) {
            // Five items in feed 1 with days 1 to 5, so d5 is the newest.
            store(1, "d" + day, day, null, null);
        }
        // The newest item of all sits in feed 4, so module 1's pages must leave it out.
        store(4, "other", 9, null, null);
        // Arguments are module id, page size and offset: size 2 at offset 0 gives d5,d4 and at
        // offset 2 gives d3,d2 under the default newest-first order.
        assertEquals(Arrays.asList("d5", "d4"), titles(db.getModuleFeedItems(1L, 2, 0)));
        assertEquals(Arrays.asList("d3", "d2"), titles(db.getModuleFeedItems(1L, 2, 2)));
        // The all-items query spans every module: five in feed 1 plus one in feed 4.
        assertEquals(6, db.getAllFeedItems(50, 0).size());

        // Sort order 1 lists oldest first.
        app.preferences.setSortOrder(1);
        assertEquals(Arrays.asList("d1", "d2", "d3"), titles(db.getModuleFeedItems(1L, 3, 0)));

        // Under sort order 1 the first item is d1, which is marked read.
        db.setRead(db.getModuleFeedItems(1L, 1, 0).get(0), true);
        app.preferences.setHideRead(true);
        assertEquals(Arrays.asList("d2", "d3", "d4", "d5"), titles(db.getModuleFeedItems(1L, 50, 0)));
        // Reloading reads the preferences back from storage, showing both setters stored their
        // values.
        app.preferences.reload();
        assertTrue(app.preferences.isHideRead());
        assertEquals(1, app.preferences.getSortOrder());
    }

    @Test
    public void searchMatchesTitleOrText() {
        store(1, "Harbour news", 1, "boats", null);
        store(2, "Market", 2, "the harbour stalls", null);
        store(3, "Bakery", 3, "bread", null);
        // "harbour" matches the title "Harbour news" and the text "the harbour stalls" regardless
        // of case; Market comes first as the newer (day 2 against day 1).
        assertEquals(Arrays.asList("Market", "Harbour news"), titles(db.searchFeedItems("harbour", 50, 0)));
    }

    @Test
    public void deleteHidesItemsAndUndoBringsThemBack() {
        FeedItem a = store(1, "a", 1, null, null);
        FeedItem b = store(1, "b", 2, null, null);
        store(1, "c", 3, null, null);
        // The true flag hides the items and the call returns how many it changed; false brings
        // them back.
        assertEquals(2, db.deleteFeedItems(Arrays.asList(a, b), true));
        assertEquals(Arrays.asList("c"), titles(db.getAllFeedItems(50, 0)));
        assertEquals(2, db.deleteFeedItems(Arrays.asList(a, b), false));
        assertEquals(3, db.getAllFeedItems(50, 0).size());

        db.deleteFeedItem(a, true);
        // The single-item form also sets the flag on the object passed in.
        assertTrue(a.getIsDeleted());
        assertEquals(2, db.getAllFeedItems(50, 0).size());
        db.deleteFeedItem(a, false);
        assertEquals(3, db.getAllFeedItems(50, 0).size());
    }

    @Test
    public void marksReadByModuleByFeedQueryAndByItems() {
        FeedItem news = store(1, "news", 1, null, null);
        FeedItem cast = store(4, "cast", 2, null, null);
        FeedItem log = store(2, "log", 3, null, null);
        FeedItem notes = store(3, "notes", 4, null, null);

        // Marking module 4 read touches only items of its feed, so the feed 1 item stays unread.
        db.markModuleRead(4L);
        assertEquals(Arrays.asList(true, false), readMarks(cast, news));

        // The FeedQuery module's SQL (starred items) lists and marks read only starred ones.
        db.setStarred(log.getFeedItemId(), true);
        Module starred = db.getModule(2L);
        assertEquals(Arrays.asList("log"), titles(app.feedQueryManager.queryFeedItems(starred, 50, 0)));
        // Marks read with the first metadata feed SQL, which selects starred items; only log is
        // starred.
        db.markReadByQuery(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        assertEquals(Arrays.asList(true, false, false), readMarks(log, news, notes));

        // An adapter's list holds null slots.
        db.markItemsRead(Arrays.asList(null, notes));
        assertEquals(Arrays.asList(true, false), readMarks(notes, news));
    }

    List<Boolean> readMarks(FeedItem... items) {
        List<Boolean> marks = new ArrayList<>();
        for (FeedItem item : items) {
            // Reloads the item from the database so the stored read flag is compared, not the
            // object's.
            marks.add(db.reloadFeedItems(Arrays.asList(item)).get(0).getIsRead());
        }
        return marks;
    }

    @Test
    public void feedGroupDownloadsReloadAndCleanUp() {
        FeedItem news = store(1, "news", 1, null, null);
        store(2, "log", 2, null, null);
        store(3, "notes", 3, null, null);
        FeedItem e1 = store(4, "e1", 4, null, "http://x/1.wav");
        FeedItem e2 = store(4, "e2", 5, null, "http://x/2.wav");

        // The feed group's settings are JSON in module 3's data; newest first it lists notes then
        // news.
        FeedGroupData group = new com.google.gson.Gson().fromJson(db.getModule(3L).getJsonData(), FeedGroupData.class);
        assertEquals(Arrays.asList("notes", "news"), titles(db.getFeedGroupItems(group, 50, 0)));
        // The condition filters within the given ids: of e2 and news only e2 has an enclosure
        // link.
        assertEquals(Arrays.asList("e2"), titles(db.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0",
                Arrays.asList(e2.getFeedItemId(), news.getFeedItemId()), 50, 0)));

        // A row whose stored copy changed compares unequal until the change is applied.
        db.setStarred(e1.getFeedItemId(), true);
        db.setEnclosurePosition(e1.getFeedItemId(), 700);
        // The null slot yields no row, so element 0 is e1's stored copy with its new star and
        // position.
        FeedItem saved = db.reloadFeedItems(Arrays.asList(null, e1)).get(0);
        // compare sees the stored copy differ from the object until applyChange copies the stored
        // values over.
        assertFalse(saved.compare(e1, app));
        e1.applyChange(saved);
        assertTrue(saved.compare(e1, app));
        assertEquals(Integer.valueOf(700), e1.getEnclosureCurrentPosition());

        db.setModuleActive(4L, false);
        // With module 4 inactive, clean-up drops its items e1 and e2 and keeps the module row, now
        // inactive.
        db.cleanUp();
        assertEquals(Arrays.asList("notes", "log", "news"), titles(db.getAllFeedItems(50, 0)));
        assertFalse(db.getModule(4L).getIsActive());
    }
}
