/*
 * Returns the data source's non-dirty entries under one parent, capped at mLimits.
 */
package com.youdao.note.loader;

import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;

public class YDocListNonDirtryFileInDirLoader extends YNoteCursorLoader {
    String mParentId;
    int mLimits;

    public YDocListNonDirtryFileInDirLoader(Context context, String parentId, int limits) {
        super(context);
        mParentId = parentId;
        mLimits = limits;
    }

    @Override
    public Cursor doQuery() {
        // No sort mode or extra filter applies; the data-source cursor is returned unwrapped.
        return YNoteApplication.getInstance().getDataSource()
                .getYdocNonDirtyEntriesByParentId(mParentId, mLimits);
    }

    @Override
    public String getLoaderTag() {
        return "YDocListNonDirtryFileInDirLoader";
    }
}
