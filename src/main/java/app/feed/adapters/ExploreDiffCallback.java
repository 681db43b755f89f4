package app.feed.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.core.feed.ExploreData2;

/**
 * Tells ExploreListAdapter which rows moved or changed between the old and the new list: rows are
 * the same when their type and title match.
 */
public class ExploreDiffCallback extends DiffUtil.Callback {

    public List<ExploreData2.ExploreItem> newItems;
    public List<ExploreData2.ExploreItem> oldItems;

    public ExploreDiffCallback(List<ExploreData2.ExploreItem> newItems, List<ExploreData2.ExploreItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ExploreData2.ExploreItem oldItem = oldItems.get(oldItemPosition);
        ExploreData2.ExploreItem newItem = newItems.get(newItemPosition);
        return Objects.equals(oldItem.type, newItem.type) && Objects.equals(oldItem.title, newItem.title);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ExploreData2.ExploreItem oldItem = oldItems.get(oldItemPosition);
        ExploreData2.ExploreItem newItem = newItems.get(newItemPosition);
        return Objects.equals(oldItem.badge, newItem.badge) && oldItem.selected == newItem.selected
                && Objects.equals(oldItem.imageUrls, newItem.imageUrls);
    }
}
