package com.appyet.metadata;

import java.util.List;

/**
 * The app's metadata, read with Gson from the asset metadata.json: its modules, their feeds, the
 * feed queries' SQL and the settings.
 */
public class Metadata {

    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataSetting MetadataSetting;
}
