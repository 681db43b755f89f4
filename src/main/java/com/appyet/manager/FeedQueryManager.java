package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Hashtable;
import java.util.List;

/**
 * Runs FeedQuery modules (their SQL from the metadata) and holds the feed tables the article
 * lists share: the stored feeds, the feeds by id and each feed's metadata entry by feed id.
 */
public class FeedQueryManager {

    public ApplicationContext context;
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();

    public FeedQueryManager(ApplicationContext context) {
        this.context = context;
    }

    /** One page of the articles the module's feed-query SQL selects; null when it has none. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        String query = getQuery(module);
        return query == null ? null : context.database.getFeedItemsWhere(query, null, limit, offset);
    }

    /** The WHERE clause of the module's feed-query SQL; null when it has none. */
    public String getQuery(Module module) {
        for (MetadataModuleFeedSql sql : context.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : context.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return sql.Query;
                }
            }
        }
        return null;
    }
}
