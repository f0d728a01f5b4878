/*
 * Base dialog fragment that grabs the application object, its data source and task manager when
 * constructed, and forwards broadcast, dialog and cursor helpers to the hosting activity. Each
 * helper casts getActivity() to YNoteActivity, so subclasses may call them only while attached to
 * such an activity.
 */
package com.youdao.note.fragment.dialog;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.TaskManager;

public class YNoteDialogFragment extends DialogFragment {
    /**
     * Fetched in the constructor, so these are ready even before the fragment attaches to an
     * activity.
     */
    protected YNoteApplication mYNote;
    protected DataSource mDataSource;
    protected TaskManager mTaskManger;

    public YNoteDialogFragment () {
        super();
        mYNote = YNoteApplication.getInstance();
        mDataSource = mYNote.getDataSource();
        mTaskManger = mYNote.getTaskManager();
    }

    protected YNoteActivity getYNoteActivity() {
        // Throws ClassCastException if the host is not a YNoteActivity, and returns null before
        // attach or after detach.
        return (YNoteActivity)getActivity();
    }

    protected LayoutInflater getInflater() {
        return LayoutInflater.from(getYNoteActivity());
    }

    protected void sendLocalBroadcast(String action) {
        getYNoteActivity().sendLocalBroadcast(action);
    }

    protected void sendLocalBroadcast(BroadcastIntent intent) {
        getYNoteActivity().sendLocalBroadcast(intent);
    }

    /**
     * Sync variants go to the activity's synchronous send instead of the plain one.
     */
    protected void sendLocalBroadcastSync(String action) {
        getYNoteActivity().sendLocalBroadcastSync(action);
    }

    protected void sendLocalBroadcastSync(BroadcastIntent intent) {
        getYNoteActivity().sendLocalBroadcastSync(intent);
    }

    protected <T extends DialogFragment> void showDialog(Class<T> dialog) {
        getYNoteActivity().showDialog(dialog);
    }

    protected <T extends YNoteDialogFragment> void dismissDialog(Class<T> clazz) {
        getYNoteActivity().dismissDialog(clazz);
    }

    protected <T extends DialogFragment> void showDialog(Class<T> dialog, Bundle args) {
        getYNoteActivity().showDialog(dialog, args);
    }

    /**
     * Lets the host activity manage the cursor's lifecycle instead of this fragment.
     */
    public void startManagingCursor(Cursor cursor) {
        getYNoteActivity().startManagingCursor(cursor);
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

}
