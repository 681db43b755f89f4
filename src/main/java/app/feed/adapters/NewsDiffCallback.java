package app.feed.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.core.feed.NewsData;

/**
 * Tells NewsListAdapter which rows moved or changed between the old and the new list: rows are
 * the same when their ids (or both header flags, for id-less rows) match.
 */
public class NewsDiffCallback extends DiffUtil.Callback {

    public List<NewsData.NewsItem> newItems;
    public List<NewsData.NewsItem> oldItems;

    public NewsDiffCallback(List<NewsData.NewsItem> newItems, List<NewsData.NewsItem> oldItems) {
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
        NewsData.NewsItem oldItem = oldItems.get(oldItemPosition);
        NewsData.NewsItem newItem = newItems.get(newItemPosition);
        return oldItem.isHeader == newItem.isHeader && Objects.equals(oldItem.id, newItem.id);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        NewsData.NewsItem oldItem = oldItems.get(oldItemPosition);
        NewsData.NewsItem newItem = newItems.get(newItemPosition);
        return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.badge, newItem.badge)
                && Objects.equals(oldItem.imageUrls, newItem.imageUrls);
    }
}
