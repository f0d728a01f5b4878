/*
 * Declares what a note editing screen exposes: its notebook id, notebook changes and saving.
 */
package com.youdao.note.fragment;

/**
 * 笔记编辑界面
 *
 */
public interface IEditNoteFragment {
    
    public String getNoteBookId();
    
    public void onNotebookChanged(String newNoteBookId);
    
    public void onSaveButtonClick();
    
}
