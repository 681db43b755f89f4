package app.feed.catalog.enums;

/**
 * The screens the screen tracker is told about.
 */
public enum ScreenType {
    FeedArticleView
}
