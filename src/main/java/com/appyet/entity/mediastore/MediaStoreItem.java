package com.appyet.entity.mediastore;

/**
 * A media file or folder from the device's media store, or a header row above a group of them.
 */
public class MediaStoreItem {

    /** 0 for a header row, any other value for a media or folder tile. */
    public int viewType;
    /** The kind of media, e.g. "Local.Video". */
    public String type;
    public String name;
    /** Number of files in a folder. */
    public int count;
    public String path;
    public String albumArt;
    /** Duration in milliseconds. */
    public long duration;
}
