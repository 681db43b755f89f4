package com.appyet.data;

import java.util.List;

/**
 * A feed of a module as stored in the Feed table; after a parse it also carries the items read.
 */
public class Feed {

    public enum FeedTypeEnum {
        RSS,
        ATOM,
        RDF
    }

    public Long FeedId;
    public Long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public FeedTypeEnum FeedType;
    /** Hash of the document at the last successful parse; a parser answers NoChange while it matches. */
    public String ContentHash;
    public List<FeedItem> FeedItems;

    public Long getFeedId() {
        return FeedId;
    }

    public void setFeedId(Long feedId) {
        FeedId = feedId;
    }

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return FeedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        FeedType = feedType;
    }

    public String getContentHash() {
        return ContentHash;
    }

    public void setContentHash(String contentHash) {
        ContentHash = contentHash;
    }

    public List<FeedItem> getFeedItems() {
        return FeedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        FeedItems = feedItems;
    }
}
