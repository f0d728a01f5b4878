/*
 * Loads the cursor of all task lists in one group, for the group id given at construction, through
 * the application's DataSource.
 */
package com.youdao.note.loader.group.taskmgmt;

import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.loader.YNoteCursorLoader;

public class ListAllGtasklistsLoader extends YNoteCursorLoader {

    private final long mGroupId;

    public ListAllGtasklistsLoader(Context context, long groupId) {
        super(context);
        mGroupId = groupId;
    }

    @Override
    public Cursor doQuery() {
        // The query runs on each doQuery call, so every reload sees current data.
        return YNoteApplication.getInstance()
                .getDataSource().listAllGtasklistInGroup(mGroupId);
    }

    @Override
    public String getLoaderTag() {
        return "ListAllGtasklistsLoader";
    }
}
