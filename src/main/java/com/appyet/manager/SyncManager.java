package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.ErrorLogger;
import app.feed.parsing.formats.AtomParser;
import app.feed.parsing.formats.ParseResult;
import app.feed.parsing.formats.RdfParser;
import app.feed.parsing.formats.RssParser;

/**
 * Fetches the active feeds in the background, stores the articles not stored yet and tells the
 * lists with the broadcast appContext.refreshAction when done.
 */
public class SyncManager {

    public ApplicationContext context;
    public final AtomicInteger activeSyncs = new AtomicInteger();

    public SyncManager(ApplicationContext context) {
        this.context = context;
    }

    /** Syncs every active feed; without force nothing starts while another sync is under way. */
    public void syncAll(boolean force) {
        start(null, force);
    }

    /** Syncs the feeds of one module. */
    public void syncModule(Long moduleId, boolean force) {
        start(moduleId, force);
    }

    public Thread start(final Long moduleId, boolean force) {
        if (!force && activeSyncs.get() > 0) {
            return null;
        }
        activeSyncs.incrementAndGet();
        Thread thread = new Thread(() -> {
            try {
                for (Feed feed : context.database.getActiveFeeds(moduleId)) {
                    syncFeed(feed);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                activeSyncs.decrementAndGet();
                context.sendBroadcast(new Intent(context.refreshAction));
            }
        }, "sync");
        thread.start();
        return thread;
    }

    /** Parses one feed (RSS, then Atom, then RDF) and stores its new items; returns them, or null. */
    public List<FeedItem> syncFeed(Feed feed) {
        ParseResult result = new RssParser(context).parse(feed);
        Feed.FeedTypeEnum type = Feed.FeedTypeEnum.RSS;
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(context).parse(feed);
            type = Feed.FeedTypeEnum.ATOM;
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(context).parse(feed);
            type = Feed.FeedTypeEnum.RDF;
        }
        if (result.getStatus() != ParseResult.Status.Success) {
            return null;
        }
        feed.setFeedType(type);
        for (FeedItem item : feed.getFeedItems()) {
            processFeedItem(feed, item);
        }
        List<FeedItem> stored = context.database.insertNewFeedItems(feed, feed.getFeedItems());
        processFeedItems(stored, true);
        context.database.updateFeedState(feed);
        return stored;
    }

    /**
     * Readies a parsed item for storing and showing: it belongs to the feed, its links are made
     * absolute against the feed's link, it has a Guid (its link, else its title) and a date.
     */
    public void processFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setLink(resolve(feed, item.getLink()));
        item.setImageLink(resolve(feed, item.getImageLink()));
        item.setEnclosureLink(resolve(feed, item.getEnclosureLink()));
        if (item.getGuid() == null || item.getGuid().isEmpty()) {
            item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
        }
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
    }

    /** Flags a batch of items: New for items a sync has just stored, None otherwise. */
    public void processFeedItems(List<FeedItem> items, boolean isNew) {
        for (FeedItem item : items) {
            item.setFlag(isNew ? FeedItem.FlagEnum.New : FeedItem.FlagEnum.None);
        }
    }

    public static String resolve(Feed feed, String link) {
        if (link == null || feed.getLink() == null) {
            return link;
        }
        try {
            return new URL(new URL(feed.getLink()), link).toString();
        } catch (Exception e) {
            return link;
        }
    }
}
