package app.feed.ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.feed.adapters.HomeListAdapter;

/**
 * The rows of the module navigation and the search over them: the search row asks for the items
 * whose title holds the query, and the adapter then shows those under their groups.
 */
public class ExploreData {

    /** Every row. The adapter is given a copy, since it refills its own list in place. */
    public List<Entry> entries = new ArrayList<>();
    /** The adapter that shows the rows; search hands it the matching ones. */
    public HomeListAdapter adapter;

    /**
     * Shows the header and search rows, the items whose title contains the query (ignoring case)
     * and the groups that still have an item; a null or empty query shows every row again.
     */
    public void search(String query) {
        List<Entry> result = new ArrayList<>();
        Entry group = null;
        for (Entry entry : entries) {
            if (TextUtils.isEmpty(query)) {
                result.add(entry);
            } else if ("_GROUP".equals(entry.type)) {
                group = entry;
            } else if (!entry.isItem()) {
                result.add(entry);
                group = null;
            } else if (entry.title != null && entry.title.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                if (group != null) {
                    result.add(group);
                    group = null;
                }
                result.add(entry);
            }
        }
        adapter.updateItems(result);
    }

    /**
     * A row. Its type picks the row kind: "_HEADER", "_GROUP", "_SEARCH", or for an item the
     * module's type.
     */
    public static class Entry {
        public String type;
        /** The module an item opens. */
        public Long moduleId;
        public String title;
        public String subtitle;
        /** Null hides the badge. */
        public String badgeText;
        public boolean selected;
        public List<String> images;

        public boolean isItem() {
            return !"_HEADER".equals(type) && !"_GROUP".equals(type) && !"_SEARCH".equals(type);
        }
    }

    /**
     * A row of the explore list. Its type picks its row kind: "_HEADER", "_GROUP", "_SEARCH",
     * anything else is an item.
     */
    public static class ExploreItem {
        public String type;
        public String title;
        /** Null hides the badge. */
        public String badge;
        public boolean selected;
        public List<String> imageUrls;
    }
}
