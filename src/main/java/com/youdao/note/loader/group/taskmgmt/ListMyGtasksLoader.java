/*
 * Loads the current user's tasks as three cursors split at local midnight tomorrow and at local
 * midnight seven days after today. The last delivered result is kept, so a restarted loader hands
 * it back at once instead of querying again.
 */
package com.youdao.note.loader.group.taskmgmt;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;

import java.util.Calendar;

public class ListMyGtasksLoader extends AsyncTaskLoader<Cursor[]> {

    /**
     * Holds the most recently delivered cursors; null until the first load completes.
     */
    private Cursor[] mResult = null;

    public ListMyGtasksLoader(Context context) {
        super(context);
    }

    @Override
    public Cursor[] loadInBackground() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // cal now holds the start of today in local time; at 15:30 on a Tuesday it becomes Tuesday
        // 00:00.
        cal.set(Calendar.MILLISECOND, 0);
        // The boundaries step whole calendar days, not fixed 24 hours, so they stay on local
        // midnight across a daylight-saving change.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // With the Tuesday example, tomorrow is Wednesday 00:00 and nextWeek, six days later, is
        // the following Tuesday 00:00.
        long tomorrow = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 6);
        long nextWeek = cal.getTimeInMillis();
        YNoteApplication ynote = YNoteApplication.getInstance();
        String localUserId = ynote.getUserId_2();
        DataSource ds = ynote.getDataSource();
        // The three queries split tasks at the two boundaries: the end-time query takes tomorrow,
        // the range query takes both, and the start-time query takes nextWeek.
        Cursor todayTasks = ds.listGtasksWithEndTimeForUser(localUserId, tomorrow);
        Cursor weekTasks = ds.listGtasksInRangeTimeForUser(localUserId, tomorrow, nextWeek);
        Cursor futureTasks = ds.listGtasksWithStartTimeForUser(localUserId, nextWeek);
        // Callers read the array by index: 0 today, 1 this week, 2 later.
        return new Cursor[] {todayTasks, weekTasks, futureTasks};
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Cursor[] data) {
        // Every delivered result is stored first, so a later onStartLoading can reuse it.
        mResult = data;
        super.deliverResult(data);
    }

}
