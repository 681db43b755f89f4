package app.core.feed;

import java.util.List;

/**
 * Rows of the explore list. An item's type picks its row kind: "_HEADER", "_GROUP", "_SEARCH",
 * anything else is an item.
 */
public class ExploreData2 {

    public static class ExploreItem {
        public String type;
        public String title;
        /** Null hides the badge. */
        public String badge;
        public boolean selected;
        public List<String> imageUrls;
    }
}
