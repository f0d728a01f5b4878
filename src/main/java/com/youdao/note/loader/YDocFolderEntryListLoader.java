/*
 * Loads the folder entries under one parent, optionally steered by a selection collection that
 * decides what is excluded or which query runs.
 */
package com.youdao.note.loader;

import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.SelectFolderEntryCollection;

public class YDocFolderEntryListLoader extends YNoteCursorLoader {

    String mParentId;
    int mLimits;
    String[] mExcludes;
    SelectFolderEntryCollection mSelectCollection;

    /**
     * With no excludes passed, the varargs array is empty rather than null.
     */
    public YDocFolderEntryListLoader(Context context, String parentId, int limits,
            SelectFolderEntryCollection sc, String... excludes) {
        super(context);
        mParentId = parentId;
        mLimits = limits;
        mSelectCollection = sc;
        mExcludes = excludes;
    }

    @Override
    public Cursor doQuery() {
        // Has four outcomes. With no collection, or a collection for a different parent, it runs
        // the plain query excluding mExcludes. With the same parent in select mode, it runs that
        // query with the collection's selected entries in place of mExcludes. With the same parent
        // otherwise, it runs the special-folder query with the selected entries. When a collection
        // is given, mParentId must not be null because equals is called on it.
        return mSelectCollection == null ? YNoteApplication.getInstance().getDataSource()
                .getYdocFolderEntriesByParentId(mParentId, mLimits, mExcludes)
                : !mParentId.equals(mSelectCollection.getParentId()) ? YNoteApplication
                        .getInstance().getDataSource()
                        .getYdocFolderEntriesByParentId(mParentId, mLimits, mExcludes)
                        : mSelectCollection.getSelectMode() ? YNoteApplication.getInstance()
                                .getDataSource()
                                .getYdocFolderEntriesByParentId(mParentId, mLimits,
                                        mSelectCollection.getSelectEntries())
                                : YNoteApplication
                                        .getInstance()
                                        .getDataSource()
                                        .getYdocSpecialFolderEntriesByParentId(
                                                mParentId,
                                                mLimits,
                                                mSelectCollection.getSelectEntries()) ;
    }

    @Override
    public String getLoaderTag() {
        return "YDocFolderEntryListLoader";
    }
}
