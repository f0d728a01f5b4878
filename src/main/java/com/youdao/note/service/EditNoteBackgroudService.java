/*
 * Holds one NoteDataUnderEdit and one auto-save callback per edit identifier in a process-wide
 * singleton. An editor calls enterEdit to get or resume its data and register its saver, and
 * exitEdit to drop both. handleUnSavedNotes calls every registered saver.
 */
package com.youdao.note.service;

import com.youdao.note.data.NoteDataUnderEdit;

import java.util.HashMap;
import java.util.Map;

public class EditNoteBackgroudService {
    public interface INoteAutoSaver {
        public void autoSave();
    }
    private volatile Map<Integer, NoteDataUnderEdit> mEditDatas;
    private Map<Integer, INoteAutoSaver> mListeners;
    private static EditNoteBackgroudService sTaskManager = null;
    
    
    private EditNoteBackgroudService() {
        mEditDatas = new HashMap<Integer, NoteDataUnderEdit>();
        mListeners = new HashMap<Integer, EditNoteBackgroudService.INoteAutoSaver>();
    }
    public static EditNoteBackgroudService getInstance() {
        if(null == sTaskManager) {
            synchronized (EditNoteBackgroudService.class) {
                if(null == sTaskManager) {
                    sTaskManager = new EditNoteBackgroudService();
                }
            }
        }
        return sTaskManager;
    }
    
    
    /**
     * Data already stored for the identifier is kept and returned, so re-entering resumes earlier
     * edits; the listener is replaced on every call.
     */
    public NoteDataUnderEdit enterEdit(final int editIdentify,final INoteAutoSaver listener) {
        if(!mEditDatas.containsKey(editIdentify)) {
            NoteDataUnderEdit data = new NoteDataUnderEdit();
            mEditDatas.put(editIdentify, data);
        }
        mListeners.put(editIdentify, listener);
        return mEditDatas.get(editIdentify);
    }
    
    public void exitEdit(final int editIdentify) {
        mEditDatas.remove(editIdentify);
        mListeners.remove(editIdentify);
    }
    
    /**
     * This loop iterates the live HashMap values, so an autoSave that calls enterEdit or exitEdit
     * with a new identifier changes the map during iteration.
     */
    public void handleUnSavedNotes() {
        for(INoteAutoSaver listener:mListeners.values()) {
            listener.autoSave();
        }
    }
    
}
