package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed as stored in the FeedItem table, with the download and playback state the
 * lists show beside it.
 */
public class FeedItem {

    /** Marks an item in a batch: New for one a sync has just stored. */
    public enum FlagEnum {
        None,
        New
    }

    public Long FeedItemId;
    public Feed Feed;
    public String Guid;
    public String Title;
    public String Link;
    public Date PubDate;
    public String Description;
    public String ImageLink;
    public String EnclosureLink;
    public String EnclosureType;
    /** Length of the enclosure in milliseconds, when the feed gives it. */
    public Integer EnclosureDuration;
    /** Where playback of the enclosure stopped, in milliseconds. */
    public Integer EnclosureCurrentPosition;
    public boolean IsRead;
    public boolean IsStar;
    public boolean IsDeleted;
    public FlagEnum Flag = FlagEnum.None;

    /** The download's state (ExoPlayer Download.STATE_*), -1 when none, -2 until looked up. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return FeedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        FeedItemId = feedItemId;
    }

    public Feed getFeed() {
        return Feed;
    }

    public void setFeed(Feed feed) {
        Feed = feed;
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

    public Date getPubDate() {
        return PubDate;
    }

    public void setPubDate(Date pubDate) {
        PubDate = pubDate;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public String getEnclosureLink() {
        return EnclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        EnclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return EnclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        EnclosureType = enclosureType;
    }

    /** The URL the enclosure is played and downloaded from. */
    public String getMediaUrl() {
        return EnclosureLink;
    }

    public Integer getEnclosureDuration() {
        return EnclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        EnclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return EnclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        EnclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    public boolean getIsStar() {
        return IsStar;
    }

    public void setIsStar(boolean isStar) {
        IsStar = isStar;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        Flag = flag;
    }

    /** True when the other copy shows the same row: same text, image, marks and enclosure position. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        return other != null
                && Objects.equals(Title, other.Title)
                && Objects.equals(Description, other.Description)
                && Objects.equals(ImageLink, other.ImageLink)
                && Objects.equals(PubDate, other.PubDate)
                && IsRead == other.IsRead
                && IsStar == other.IsStar
                && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureDuration, other.EnclosureDuration)
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition);
    }

    /** Copies over what compare looks at from the stored copy. */
    public void applyChange(FeedItem saved) {
        Title = saved.Title;
        Description = saved.Description;
        ImageLink = saved.ImageLink;
        PubDate = saved.PubDate;
        IsRead = saved.IsRead;
        IsStar = saved.IsStar;
        IsDeleted = saved.IsDeleted;
        EnclosureDuration = saved.EnclosureDuration;
        EnclosureCurrentPosition = saved.EnclosureCurrentPosition;
    }
}
