/*
 * Cursor loader for a pseudo-folder named by the parent id: the favorites folder, queried with the
 * limit, or a tag folder, queried without one. Either is queried in the chosen sort mode. When
 * filtering is on, entries go through the encrypted-entry filter cursor. Whether any entries were
 * hidden is attached to the returned ExtraCursor as a Bundle flag under the fragment's
 * CURSOR_HAS_ENCRYPT key.
 */
package com.youdao.note.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.ExtraCursor;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YDocEncryFilterBrowserFragment;
import com.youdao.note.ui.config.YDocGlobalListConfig;

public class YDocEncryFilterListEntryInDirLoader extends YNoteCursorLoader {
    private final String mParentId;
    private final int mLimits;
    private final YDocGlobalListConfig.SortMode mSortMode;
    private final boolean mFilter;

    public YDocEncryFilterListEntryInDirLoader(Context context, String parentId, int limits, boolean filter, YDocGlobalListConfig.SortMode mode) {
        super(context);
        mParentId = parentId;
        mLimits = limits;
        mSortMode = mode;
        mFilter = filter;
    }

    @Override
    public Cursor doQuery() {
        Cursor result = null;
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        // The favorites pseudo-folder is matched by exact id, and only these queries use mLimits.
        if ("dummy_favorite_id".equals(mParentId)) {
            switch (mSortMode) {
                case SORT_BY_TIME: {
                    result = ds.getYdocFavoriteEntries(mLimits);
                    break;
                }
                case SORT_BY_TITLE: {
                    result = ds.getYdocFavoriteEntriesSortByTitle(mLimits);
                    break;
                }
                case SORT_BY_CREATE_TIME: {
                    result = ds.getYDocFavoriteEntriesSortByCreateTime(mLimits);
                    break;
                }
            }
        } else if (mParentId.startsWith("dummy_tag_")) {
            // The tag id is the text after the prefix; for example "dummy_tag_42" gives "42".
            String tagId = mParentId.substring("dummy_tag_".length());
            switch (mSortMode) {
                case SORT_BY_TIME: {
                    result = ds.getYdocEntriesByTagId(tagId);
                    break;
                }
                case SORT_BY_TITLE: {
                    result = ds.getYdocEntriesByTagIdSortByTitle(tagId);
                    break;
                }
                case SORT_BY_CREATE_TIME: {
                    result = ds.getYdocEntriesByTagIdSortByCreateTime(tagId);
                    break;
                }
            }
        }

        // Stays false when filtering is off or nothing was removed.
        Boolean isHasEncrypted = false;
        if (mFilter) {
            Cursor filterCursor = new YDocEntryHeadlineListLoader.EncryptFilterCursor(ds, result);
            // The filtered cursor replaces the original only when it has fewer rows; otherwise the
            // unfiltered cursor is kept and the flag stays false.
            if (filterCursor.getCount() < result.getCount()) {
                isHasEncrypted = true;
                result = filterCursor;
            }
        }


        Bundle bundle = new Bundle();
        bundle.putBoolean(YDocEncryFilterBrowserFragment.CURSOR_HAS_ENCRYPT, isHasEncrypted);
        // The flag travels with the cursor in its Bundle, so the browser fragment can read it
        // without another query.
        ExtraCursor cursor = ExtraCursor.newInstance(result, bundle);
        return cursor;
    }

    @Override
    public String getLoaderTag() {
        return "YDocEncryFilterListEntryInDirLoader";
    }
}
