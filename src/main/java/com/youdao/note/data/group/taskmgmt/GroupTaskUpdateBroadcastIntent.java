/*
 * Wraps an Intent that carries which group task, task list and executor changed, and lets
 * receivers test those extras against their own ids.
 */
package com.youdao.note.data.group.taskmgmt;

import android.content.Intent;

import com.youdao.note.broadcast.BroadcastIntent;

public class GroupTaskUpdateBroadcastIntent extends BroadcastIntent {

    private static final String TASK_ID = "task_id";

    private static final String TASKLIST_ID = "tasklist_id";

    private static final String TASK_EXECUTOR = "task_executor";

    public GroupTaskUpdateBroadcastIntent(Intent intent) {
        super(intent);
    }

    public void setGtaskUpdate(long gtaskId, long gtasklistId, String executor) {
        wrappedIntent.putExtra(TASK_ID, gtaskId);
        wrappedIntent.putExtra(TASKLIST_ID, gtasklistId);
        wrappedIntent.putExtra(TASK_EXECUTOR, executor);
    }

    public void setGtasklistUpdate(long gtasklistId) {
        // The int literal -1 is stored as an int extra, which getLongExtra does not read as a
        // long, so it returns its -1L default; either way checkGtaskUpdate then matches only id
        // -1.
        wrappedIntent.putExtra(TASK_ID, -1);
        wrappedIntent.putExtra(TASKLIST_ID, gtasklistId);
    }

    public boolean checkGtaskUpdate(long gtaskId) {
        return gtaskId == wrappedIntent.getLongExtra(TASK_ID,
                -1L);
    }

    public boolean checkGtasklistUpdate(long gtasklistId) {
        return gtasklistId == wrappedIntent.getLongExtra(TASKLIST_ID,
                -1L);
    }

    /**
     * False when no executor extra is set, as after setGtasklistUpdate on a fresh intent, or when
     * executor is null.
     */
    public boolean checkGtaskUpdateByExecutor(String executor) {
        String curExecutor = wrappedIntent.getStringExtra(TASK_EXECUTOR);
        if (curExecutor != null && curExecutor.equals(executor)) {
            return true;
        } else {
            return false;
        }
    }
}
