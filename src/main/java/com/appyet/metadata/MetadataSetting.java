package com.appyet.metadata;

/**
 * What the metadata allows the user to do in the article lists.
 */
public class MetadataSetting {

    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
