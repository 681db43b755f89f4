package app.feed.catalog.enums;

/**
 * What an article list shows: one module's items, a search, a feed query, a feed group, a live
 * preview of a feed link, the downloads, a media module or every item.
 */
public enum DisplayType {
    Module,
    Search,
    FeedQuery,
    FeedGroup,
    Preview,
    Download,
    Media,
    All
}
