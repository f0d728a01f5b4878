/*
 * Keeps one static draft object each for ordinary notes, group notes and Markdown notes, and
 * routes every query, read and clear through them. Reading a draft replaces the stored object with
 * the one the draft returns, so later existence and time checks see the freshly read instance.
 * Clearing the note draft starts a background conversion of the group note draft, and clearing the
 * group note draft starts one for the note draft. The results of these conversions are not
 * reported back.
 */
package com.youdao.note.data;

import android.os.AsyncTask;

import com.youdao.note.data.resource.BaseResourceMeta;

import java.util.ArrayList;
import java.util.Set;

/**
 * Warning: not thread safe
 */
public class DraftManager {

    private DraftManager() {
    }

    private static NoteDraft mNoteDraft = new NoteDraft();
    private static GroupNoteDraft mGroupNoteDraft = new GroupNoteDraft();
    private static MarkdownDraft mMarkdownDraft = new MarkdownDraft();

    public static void clearNoteDraft() {
        if (mNoteDraft != null) {
            mNoteDraft.delete();
        }
        // Runs after the delete and returns at once; the conversion happens later on an AsyncTask
        // thread.
        convertDraftToGroupNote();
    }

    public static void clearGroupNoteDraft() {
        if (mGroupNoteDraft != null) {
            mGroupNoteDraft.delete();
        }
        convertDraftToNote();
    }

    public static void clearMarkdownDraft() {
        if (mMarkdownDraft != null) {
            mMarkdownDraft.delete();
        }
    }

    public static boolean noteDraftExist() {
        return mNoteDraft != null ? mNoteDraft.draftExist() : false;
    }

    public static boolean markdownDraftExist() {
        return mMarkdownDraft != null ? mMarkdownDraft.draftExist() : false;
    }

    /**
     * Returns -1 when no draft object is held; otherwise returns the draft's own time.
     */
    public static long noteDraftLastModifyTime() {
        return mNoteDraft != null ? mNoteDraft.getLastModifyTime() : -1L;
    }

    public static long markdownDraftLastModifyTime() {
        return mMarkdownDraft != null ? mMarkdownDraft.getLastModifyTime() : -1L;
    }

    /**
     * Fire-and-forget: the Boolean from doInBackground is discarded because no onPostExecute is
     * defined, so callers cannot learn whether the conversion succeeded.
     */
    public static void convertDraftToNote() {
        new AsyncTask<Void, Integer, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                // The existence check runs on the background thread and reads the static field at
                // that moment, not when the task was created.
                if (noteDraftExist()) {
                    return NoteDraft.convertToNote();
                }
                return true;
            }
        }.execute();
    }

    public static boolean groupNoteDraftExist() {
        return mGroupNoteDraft != null ? mGroupNoteDraft.draftExist() : false;
    }

    public static long groupNoteDraftLastModifyTime() {
        return mGroupNoteDraft != null ? mGroupNoteDraft.getLastModifyTime() : -1L;
    }

    public static void convertDraftToGroupNote() {
        new AsyncTask<Void, Integer, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                if (groupNoteDraftExist()) {
                    return GroupNoteDraft.convertToNote();
                }
                return true;
            }
        }.execute();
    }

    public static NoteDraft readNoteFromDraftFile(ArrayList<BaseResourceMeta> brmList,
            ArrayList<BaseResourceMeta> removedBrmList,
            ArrayList<TodoGroup> createdTodoGroups,
            Set<TodoGroup> saveTodogroups) {
        // The returned draft replaces the one held here; the four collections are passed straight
        // through to the draft's reader.
        mNoteDraft = mNoteDraft.readFromDraftFile(brmList, removedBrmList, createdTodoGroups,
                saveTodogroups);
        return mNoteDraft;
    }

    public static GroupNoteDraft readGroupNoteFromDraftFile(ArrayList<BaseResourceMeta> brmList,
            ArrayList<BaseResourceMeta> removedBrmList,
            ArrayList<TodoGroup> createdTodoGroups,
            Set<TodoGroup> saveTodogroups) {
        // The cast throws ClassCastException if the reader returns an object that is not a
        // GroupNoteDraft.
        mGroupNoteDraft = (GroupNoteDraft) mGroupNoteDraft.readFromDraftFile(brmList,
                removedBrmList,
                createdTodoGroups, saveTodogroups);
        return mGroupNoteDraft;
    }

    public static MarkdownDraft readMarkdownFromDraftFile() {
        mMarkdownDraft = mMarkdownDraft.readFromDraftFile();
        return mMarkdownDraft;
    }

    public static boolean groupWithDraftExist() {
        return mGroupNoteDraft.groupWithDraftExist();
    }

    public static String getDraftSummary() {
        return mGroupNoteDraft.getDraftSummary();
    }

    public static boolean saveDraftNoteToDefaultNoteBook() {
        return mGroupNoteDraft.saveDraftNoteToDefaultNoteBook();
    }
}
