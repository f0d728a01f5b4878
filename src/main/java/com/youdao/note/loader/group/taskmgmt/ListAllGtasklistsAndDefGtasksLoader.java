/*
 * Builds one merged cursor for a group's task screen: the group's task lists, then unfinished
 * tasks in no list, then a one-row marker holding the finished count, then the finished tasks in
 * no list. The counts travel as cursor extras, so the reader can locate each section and the
 * marker row.
 */
package com.youdao.note.loader.group.taskmgmt;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.ExtraCursor;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.loader.YNoteCursorLoader;

public class ListAllGtasklistsAndDefGtasksLoader extends
        YNoteCursorLoader {

    private final long mGroupId;

    public ListAllGtasklistsAndDefGtasksLoader(Context context, long groupId) {
        super(context);
        mGroupId = groupId;
    }

    @Override
    public Cursor doQuery() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Cursor lists = ds.listAllGtasklistInGroup(mGroupId);
        // -1 selects the tasks that belong to no task list
        Cursor inboxTasks = ds.listAllUnFinishedGtaskInList(mGroupId, -1L);
        Cursor inboxFinished = ds.listAllFinishedGtaskInList(mGroupId, -1L);
        int countFinished = inboxFinished.getCount();
        // The marker row sits between the unfinished and finished sections and carries the
        // finished count, so one list can draw a separator there, for example "3 finished".
        MatrixCursor cInboxFinished = new MatrixCursor(new String[]{"dummy_row_count"}, 1);
        cInboxFinished.addRow(new Object[]{countFinished});
        // The order of the cursors sets the row order: lists, unfinished, marker, finished.
        MergeCursor mc = new MergeCursor(new Cursor[]{lists, inboxTasks, cInboxFinished, inboxFinished});
        Bundle extras = new Bundle();
        extras.putInt("count", countFinished);
        // count_sum counts only data rows and leaves out the marker row; 2 lists, 4 unfinished and
        // 3 finished give 9, while the merged cursor has 10 rows.
        extras.putInt("count_sum", lists.getCount() + inboxTasks.getCount() + countFinished);
        return ExtraCursor.newInstance(mc, extras);
    }

    @Override
    public String getLoaderTag() {
        return "ListAllGtasklistsAndDefGtasksLoader";
    }

}
