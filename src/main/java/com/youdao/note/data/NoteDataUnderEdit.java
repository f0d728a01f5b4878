package com.youdao.note.data;

import com.youdao.note.data.resource.BaseResourceMeta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NoteDataUnderEdit {
    public ArrayList<BaseResourceMeta> mResourceMetaList = new ArrayList<BaseResourceMeta>();
    public ArrayList<BaseResourceMeta> mRemovedResMetaList = new ArrayList<BaseResourceMeta>();
    public ArrayList<TodoGroup> mNewTodoGroups = new ArrayList<TodoGroup>();
    public Set<TodoGroup> mEditedTodogroups = new HashSet<TodoGroup>();
    /**
     * Notebook the note was in before editing, kept alongside mNoteBookId.
     */
    public String oriNoteBookId;//原始的笔记本
    public String mNoteBookId;
}
