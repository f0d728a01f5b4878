/*
 * Reads every comment of one task in one group from the local DataSource and turns each cursor row
 * into a GtaskComment. The load runs once in the background through the OneTimeAsyncTaskLoader
 * base.
 */
package com.youdao.note.loader.group.taskmgmt;

import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.loader.OneTimeAsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

public class ListRecentGtaskCommentsLoader extends OneTimeAsyncTaskLoader<List<GtaskComment>> {
    private long mGroupId;
    private long mTaskId;

    public ListRecentGtaskCommentsLoader(Context context, long groupId, long taskId) {
        super(context);
        mGroupId = groupId;
        mTaskId = taskId;
    }

    @Override
    public List<GtaskComment> loadInBackground() {
        YNoteApplication ynote = YNoteApplication.getInstance();
        DataSource dataSource = ynote.getDataSource();
        Cursor c = dataSource.getAllGtaskCommentsCursorByTaskId(mGroupId, mTaskId);
        // The result stays null when the DataSource returns no cursor, while a cursor with no rows
        // yields an empty list, so callers can tell the two cases apart.
        List<GtaskComment> datas = null;
        if (c != null) {
            try {
                datas = new ArrayList<GtaskComment>();
                // moveToNext starts before the first row, so every row, including the first, is
                // converted in order.
                while (c.moveToNext()) {
                    datas.add(GtaskComment.fromCursor(c));
                }
            } finally {
                // The cursor is closed even if GtaskComment.fromCursor throws.
                c.close();
            }
        }
        return datas;
    }

}
