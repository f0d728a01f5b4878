/*
 * Stores recent search queries under a fixed authority. DATABASE_MODE_QUERIES keeps only the query
 * text, with no second description line.
 */
package com.youdao.corp.provider;

import android.content.SearchRecentSuggestionsProvider;

public class GroupSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider  {
    public final static String AUTHORITY = "com.youdao.corp.provider.GroupSearchRecentSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public GroupSearchRecentSuggestionsProvider(){
        setupSuggestions(AUTHORITY, MODE);
    }
}
