package app.feed.ui;

import java.util.List;

/**
 * Rows of the home list. An item's type picks its row kind: "_HEADER", "_GROUP", anything else
 * is an item.
 */
public class HomeData {

    public static class HomeItem {
        public String type;
        public String title;
        public boolean selected;
        public List<String> thumbnails;
    }
}
