/*
 * Classifies a cursor's row kind by which marker column it exposes, since getColumnIndex returns
 * -1 for a column the cursor lacks.
 */
package com.youdao.note.utils.group.taskmgmt;

import android.database.Cursor;

public class GroupTaskCursorTypeHelper {
private GroupTaskCursorTypeHelper() {}

    public static boolean isGtaskType(Cursor cursor) {
        return cursor.getColumnIndex("taslist_id") != -1;
    }

    public static boolean isCountDividerType(Cursor cursor) {
        return cursor.getColumnIndex("dummy_row_count") != -1;
    }

    public static boolean isGtasklistType(Cursor cursor) {
        return cursor.getColumnIndex("task_num") != -1;
    }

}
