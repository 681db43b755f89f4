package app.feed.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.core.feed.NewsData;
import app.feed.ui.ExploreData;
import app.feed.ui.HomeData;

/**
 * Tells HomeListAdapter (rows of ExploreData.Entry) and HomeListAdapter2 (rows of
 * HomeData.HomeItem) which rows moved or changed: rows are the same when their type, module and
 * title match. The news and explore callbacks use it for their row models too.
 */
public class HomeItemDiffCallback extends DiffUtil.Callback {

    public List<?> newItems;
    public List<?> oldItems;

    public HomeItemDiffCallback(List<?> newItems, List<?> oldItems) {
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
        return Objects.equals(fields(oldItems.get(oldItemPosition)).subList(0, 3), fields(newItems.get(newItemPosition)).subList(0, 3));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(fields(oldItems.get(oldItemPosition)), fields(newItems.get(newItemPosition)));
    }

    /** The three fields that say which row it is first, then what else the row shows. */
    public static List<Object> fields(Object item) {
        if (item instanceof NewsData.NewsItem) {
            NewsData.NewsItem newsItem = (NewsData.NewsItem) item;
            return Arrays.asList(newsItem.isHeader, newsItem.id, null, newsItem.title, newsItem.badge, newsItem.imageUrls);
        }
        if (item instanceof ExploreData.ExploreItem) {
            ExploreData.ExploreItem exploreItem = (ExploreData.ExploreItem) item;
            return Arrays.asList(exploreItem.type, null, exploreItem.title, exploreItem.badge, exploreItem.selected, exploreItem.imageUrls);
        }
        if (item instanceof ExploreData.Entry) {
            ExploreData.Entry entry = (ExploreData.Entry) item;
            return Arrays.asList(entry.type, entry.moduleId, entry.title, entry.subtitle, entry.badgeText, entry.selected, entry.images);
        }
        HomeData.HomeItem homeItem = (HomeData.HomeItem) item;
        return Arrays.asList(homeItem.type, null, homeItem.title, homeItem.selected, homeItem.thumbnails);
    }
}
