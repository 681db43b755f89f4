package app.feed.adapters;

import java.util.List;

import app.feed.ui.ExploreData;

/**
 * Tells ExploreListAdapter which rows moved or changed between the old and the new list: rows are
 * the same when their type and title match.
 */
public class ExploreDiffCallback extends HomeItemDiffCallback {

    public ExploreDiffCallback(List<ExploreData.ExploreItem> newItems, List<ExploreData.ExploreItem> oldItems) {
        super(newItems, oldItems);
    }
}
