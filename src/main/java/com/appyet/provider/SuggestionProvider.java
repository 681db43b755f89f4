package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent searches of the article list and offers them as the search view's
 * suggestions.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "mel.mitsapp.png.news.feeds.ky.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
