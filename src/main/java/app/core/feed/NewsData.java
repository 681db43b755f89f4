package app.core.feed;

import java.util.List;

/**
 * Rows of the news list: header rows and items with a title, a badge and thumbnails.
 */
public class NewsData {

    public static class NewsItem {
        /** Null only on the header and footer rows. */
        public Long id;
        public boolean isHeader;
        public String title;
        /** Null hides the badge. */
        public String badge;
        public List<String> imageUrls;
    }
}
