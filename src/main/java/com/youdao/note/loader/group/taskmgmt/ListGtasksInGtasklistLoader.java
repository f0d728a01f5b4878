/*
 * Builds one merged cursor for a single task list in a group. The rows are its unfinished tasks,
 * then a one-row marker holding the finished count, then its finished tasks, and the counts travel
 * as cursor extras.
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

public class ListGtasksInGtasklistLoader extends YNoteCursorLoader {

    public final long mGroupId;

    public final long mGtasklistId;

    public ListGtasksInGtasklistLoader(Context context, long groupId, long gtasklistId) {
        super(context);
        mGroupId = groupId;
        mGtasklistId = gtasklistId;
    }

    @Override
    public Cursor doQuery() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        Cursor unfinished = ds.listAllUnFinishedGtaskInList(mGroupId, mGtasklistId);
        Cursor finished = ds.listAllFinishedGtaskInList(mGroupId, mGtasklistId);
        int countFinished = finished.getCount();
        // The single column holds the finished count in one row, so the list can draw a separator
        // with that number between the two sections.
        MatrixCursor cFinished = new MatrixCursor(new String[] {"dummy_row_count"}, 1);
        cFinished.addRow(new Object[] {countFinished});
        // Unfinished rows come first, then the marker row, then finished rows; readers that find
        // sections by row position depend on this order.
        MergeCursor mc = new MergeCursor(new Cursor[] {unfinished, cFinished, finished});
        Bundle extras = new Bundle();
        extras.putInt("count", countFinished);
        // The sum leaves out the marker row; 5 unfinished and 2 finished give 7, while the merged
        // cursor holds 8 rows.
        extras.putInt("count_sum", unfinished.getCount() + countFinished);
        return ExtraCursor.newInstance(mc, extras);
    }

    @Override
    public String getLoaderTag() {
        return "ListGtasksInGtasklistLoader";
    }

}
