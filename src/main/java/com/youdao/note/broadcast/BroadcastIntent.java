/*
 * Defines the action names used for the app's own broadcasts and a small wrapper around an Android
 * Intent. Each action is PREFIX plus a suffix, so every action shares one namespace. A
 * BroadcastIntent either builds a new Intent from one of these actions or adopts an existing
 * Intent, and getWrappedIntent hands that same object back for sending or inspection.
 */
package com.youdao.note.broadcast;

import android.content.Intent;

public class BroadcastIntent {
    /**
     * Because PREFIX and each suffix are literals, every action below is a compile-time constant,
     * so it can be used as a switch case label as well as with equals.
     */
    public static final String PREFIX = "com.youdao.note.action.";
    public static final String STOP_SYNC = PREFIX + "STOP_SYNCBAR";
    public static final String SYNC_SUCCEED = PREFIX + "SYNC_SUCCEED";
    public static final String USER_LOG_OUT = PREFIX + "USER_LOG_OUT";
    public static final String ACTION_LOGIN = PREFIX + "LOGIN";
    public static final String ACTION_ACCESS_DENIED = PREFIX + "ACTION_ACCESS_DENIED";
    public static final String ACTION_REFRESH_SESSION_INVAILD = PREFIX + "REFRESH_SESSION_INVAILD";
    public static final String ACTION_SAVE_NOTE_DRAFT = PREFIX + "ACTION_SAVE_NOTE_DRAFT";
    public static final String ACTION_SAVE_NOTE_DRAFT_COMPLETED = PREFIX + "ACTION_SAVE_NOTE_DRAFT_COMPLETED";
    public static final String ACTION_SAVE_NOTE_COMPLETED = PREFIX + "ACTION_SAVE_NOTE_COMPLETED";
    public static final String OFFLINE_NOTEBOOK_STATUS = PREFIX + "OFFLINE_NOTEBOOK_STATUS";
    public static final String ACTION_TESTING_MODE_CHANGE = PREFIX + "ACTION_TESTING_MODE_CHANGE";
    public static final String THIRD_PARTY_SAVE_NOTE_SUCCESS = PREFIX + "THIRD_PARTY_SAVE_NOTE_SUCCESS";
    public static final String ACTION_MODE_START = PREFIX + "ACTION_MODE_START";
    public static final String ACTION_MODE_DESTROY = PREFIX + "ACTION_MODE_DESTROY";

    /**
     * Matching against these names is case-sensitive, so the lowercase suffixes on the two
     * body_fetched actions must be used exactly as written.
     */
    public static final String P2P_GROUP_CREATED = PREFIX + "P2P_GROUP_CREATED";
    public static final String GROUP_CREATED = PREFIX + "GROUP_CREATED";
    public static final String GROUP_USER_UPDATED = PREFIX + "GROUP_USER_UPDATED";
    public static final String GROUP_TASKLIST_UPDATE = PREFIX + "GROUP_TASKLIST_UPDATE";
    public static final String GROUP_TASK_UPDATE = PREFIX + "GROUP_TASK_UPDATE";
    public static final String GROUP_NOTE_UPDATED = PREFIX + "GROUP_NOTE_UPDATED";
    public static final String CANCEL_EDIT_GROUP_NOTE = PREFIX + "CANCEL_EDIT_GROUP_NOTE";
    public static final String GROUP_JOINED = PREFIX + "GROUP_JOINED";
    public static final String BODY_FETCHED_TO_DESTROY = PREFIX + "body_fetched_to_destroy";
    public static final String BODY_FETCHED_TO_EDIT = PREFIX + "body_fetched_to_edit";
    public static final String PINLOCK_ENABLE_UPDATED = PREFIX + "PINLOCK_ENABLE_UPDATED";
    public static final String AUTOSYNC_TIME_UPDATED = PREFIX + "AUTOSYNC_TIME_UPDATED";
    public static final String ACTION_REQUEST_OFFLINE = PREFIX + "ACTION_REQUEST_OFFLINE";
    public static final String ACTION_REQUEST_DELETE = PREFIX + "ACTION_REQUEST_DELETE";
    public static final String DELETE_DATA_SERVICE_FINISHED = PREFIX + "DELETE_DATA_SERVICE_FINISHED";
    public static final String NEW_ENTRY_SAVED = PREFIX + "NEW_ENTRY_SAVED";
    public static final String TAG_UPDATED = PREFIX + "TAG_UPDATED";
    public static final String YDOC_ENTRY_UPDATED = PREFIX + "YDOC_ENTRY_UPDATED";


    public static final String DIALOG_CANCELED = PREFIX + "DIALOG_CANCELED";

    public static final String AUTO_SAVE_NOTE = PREFIX + "AUTO_SAVE_NOTE";

    /**
     * Protected so that subclasses can add extras to the Intent before it is returned by
     * getWrappedIntent.
     */
    protected Intent wrappedIntent;

    /**
     * Creates a fresh Intent that carries only the action and no extras.
     */
    public BroadcastIntent(String action) {
        this.wrappedIntent = new Intent(action);
    }

    /**
     * Stores the given Intent reference itself, so later changes made through either reference are
     * seen through both.
     */
    public BroadcastIntent(Intent intent) {
        this.wrappedIntent = intent;
    }

    public Intent getWrappedIntent() {
        return wrappedIntent;
    }
}
