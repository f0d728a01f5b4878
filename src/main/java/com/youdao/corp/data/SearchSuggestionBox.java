/*
 * Wraps the platform recent-suggestions store for this app's provider. Saving and clearing go
 * through SearchRecentSuggestions, while reading queries the provider directly to get plain
 * strings, newest first.
 */
package com.youdao.corp.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.youdao.corp.provider.GroupSearchRecentSuggestionsProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史：保存在 GroupSearchRecentSuggestionsProvider 里，最近的在前。
 */
public class SearchSuggestionBox {
    private final Context mContext;
    private final SearchRecentSuggestions mSuggestions;

    public SearchSuggestionBox(Context context) {
        mContext = context;
        mSuggestions = new SearchRecentSuggestions(context,
                GroupSearchRecentSuggestionsProvider.AUTHORITY, GroupSearchRecentSuggestionsProvider.MODE);
    }

    public void saveRecentQuery(String query) {
        // The second line is null, so only the query text is saved.
        mSuggestions.saveRecentQuery(query, null);
    }

    public void clearHistory() {
        mSuggestions.clearHistory();
    }

    public List<String> getSearchHistory() {
        List<String> history = new ArrayList<String>();
        // Reads the suggestions table that SearchRecentSuggestions writes, taking only the query
        // column, sorted by save date with the newest first.
        Uri uri = Uri.parse("content://" + GroupSearchRecentSuggestionsProvider.AUTHORITY + "/suggestions");
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] {"query"}, null, null, "date DESC");
        // A null cursor yields an empty list. The cursor is closed even if reading throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    history.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return history;
    }
}
