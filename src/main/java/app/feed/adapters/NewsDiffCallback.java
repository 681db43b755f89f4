package app.feed.adapters;

import java.util.List;

import app.core.feed.NewsData;

/**
 * Tells NewsListAdapter which rows moved or changed between the old and the new list: rows are
 * the same when their ids (or both header flags, for id-less rows) match.
 */
public class NewsDiffCallback extends HomeItemDiffCallback {

    public NewsDiffCallback(List<NewsData.NewsItem> newItems, List<NewsData.NewsItem> oldItems) {
        super(newItems, oldItems);
    }
}
