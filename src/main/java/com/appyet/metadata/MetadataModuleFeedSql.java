package com.appyet.metadata;

/**
 * The SQL of a FeedQuery module: a WHERE clause over the FeedItem table.
 */
public class MetadataModuleFeedSql {

    public long ModuleId;
    public String Query;
}
