/*
 * Holds the same kind of recent-query store, but its authority is built at class load from the
 * lowercased fully qualified class name.
 */
package com.youdao.corp.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * 搜索历史provider
 */
public class SearchSuggestProvider extends SearchRecentSuggestionsProvider {

    public final static int MODE = DATABASE_MODE_QUERIES;
    public final static String AUTHORITY = SearchSuggestProvider.class.getName().toLowerCase();

    public SearchSuggestProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
