/*
 * Builds the one built-in note from string resources into the mobile default notebook; resource
 * files are read from the preload_notes asset folder.
 */
package com.youdao.note.utils.note;

import com.youdao.corp.R;
import com.youdao.note.datasource.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * 创建默认日记工具类
 * 
 * 
 */
public class DefaultNoteGenerator extends NoteGenerator {

    private static final String PRELOAD_NOTES_RES_ROOT = "preload_notes";

    /**
     * setTransactionSuccessful is called only when generateNote returns a meta, and endTransaction
     * runs in finally even if generateNote throws.
     */
    public boolean generateDefaultNotes() {
        boolean succeed = true;
        DataSource dataSource = sApp.getDataSource();
        try {
            dataSource.beginTransaction();
            if (generateNote(dataSource,
                    sApp.getString(R.string.preload_note_collect_title), null, null,
                    sApp.getString(R.string.preload_note_collect), null, null, null) == null) {
                succeed = false;
            }

            if (succeed) {
                dataSource.setTransactionSuccessful();
            }

        } finally {
            dataSource.endTransaction();
        }

        return succeed;
    }

    @Override
    protected String getSaveNotebookId(String fileName) {
            return sApp.getMobileDefaultFolderId();
    }

    @Override
    protected InputStream getInputResource(String name) throws IOException {
        // The name is appended with no separator, so any path separator must come from name.
        return sApp.getAssets().openFd(PRELOAD_NOTES_RES_ROOT + name).createInputStream();
    }
}
