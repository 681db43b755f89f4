package com.appyet.metadata;

/**
 * A feed of a module as the metadata ships it; seeds the Feed table.
 */
public class MetadataModuleFeed {

    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public boolean IsAllowDelete;
}
