package com.appyet.metadata;

/**
 * A module as the metadata ships it; seeds the Module table.
 */
public class MetadataModule {

    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
