/*
 * Chooses the data-source query for a list by its parent id. Four sentinel ids select the latest
 * entries, favorites, one tag's entries or the user's shared entries, and any other id is treated
 * as a folder. The sort mode then picks among that source's query variants, and the cursor is
 * returned as is, or null when no branch assigns one.
 */
package com.youdao.note.loader;

import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.config.YDocGlobalListConfig;

public class YDocEntryListInDirLoader extends YNoteCursorLoader {
    private final String mParentId;
    private final int mLimits;
    private final YDocGlobalListConfig.SortMode mSortMode;
    
    public YDocEntryListInDirLoader(Context context, String parentId, 
            int limits, YDocGlobalListConfig.SortMode sortMode) {
        super(context);
        mParentId = parentId;
        mLimits = limits;
        mSortMode = sortMode;
    }
    
    @Override
    public Cursor doQuery() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Cursor cur = null;
        // The latest entries ignore the sort mode and are returned without the encrypted-folder
        // filter that YDocEntryHeadlineListLoader applies.
        if ("dummy_headline_id".equals(mParentId)) {
            cur = ds.getYDocLastestEntry(mLimits);
        } else if ("dummy_favorite_id".equals(mParentId)) {
            switch (mSortMode) {
            case SORT_BY_TIME: 
                cur = ds.getYdocFavoriteEntries(mLimits);
                break;
                
            case SORT_BY_TITLE:
                cur = ds.getYdocFavoriteEntriesSortByTitle(mLimits);
                break;
            case SORT_BY_CREATE_TIME:
                cur = ds.getYDocFavoriteEntriesSortByCreateTime(mLimits);
            default:
                break;
            }
        } else if (mParentId.startsWith("dummy_tag_")) {
            // The tag id is the text after the prefix, so "dummy_tag_42" gives "42"; the tag
            // queries take no limit.
            String tagId = mParentId.substring("dummy_tag_".length());
            switch (mSortMode) {
            case SORT_BY_TIME:
                cur = ds.getYdocEntriesByTagId(tagId);
                break;
            case SORT_BY_TITLE:
                cur = ds.getYdocEntriesByTagIdSortByTitle(tagId);
                break;
            case SORT_BY_CREATE_TIME:
                cur = ds.getYdocEntriesByTagIdSortByCreateTime(tagId);
            }
        } else if ("dummy_my_shared_id".equals(mParentId)) {
            switch (mSortMode) {
            case SORT_BY_TIME:
                cur = ds.getMySharedEntries(mLimits);
                break;
            case SORT_BY_TITLE:
                cur = ds.getMySharedEntriesSortByTitle(mLimits);
                break;
            case SORT_BY_CREATE_TIME:
                cur = ds.getMySharedEntriesSortByCreateTime(mLimits);
                break;
            }
        } else {
            switch (mSortMode) {
            case SORT_BY_TIME:
                // Any id that is not a sentinel is passed straight through as a folder id.
                cur = ds.getYDocEntriesByParentId(mParentId, mLimits);
                break;
            case SORT_BY_TITLE:
                cur = ds.getYDocEntriesByParentIdSortByTitle(mParentId, mLimits);
                break;
            case SORT_BY_CREATE_TIME:
                cur = ds.getYDocEntriesByParentIdSortByCreateTime(mParentId, mLimits);
                break;
            default:
                break;
            }
            
        }
        return cur;
    }

    @Override
    public String getLoaderTag() {
        return "YDocEntryListInDirLoader";
    }
}
