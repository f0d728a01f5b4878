/*
 * Note cache for files that uses the data name "YDocFile" and turns encryption off. Its updateNote
 * returns true without writing anything, and getNoteContent returns an empty string.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

import com.youdao.note.data.Note;

import java.io.IOException;

public class FileCache extends NoteCache {

    public FileCache(Context context) {
        super(context);
        isCrypted = false;
    }

    @Override
    protected String getDataName() {
        return "YDocFile";
    }

    @Override
    public boolean updateNote(Note note) throws IOException {
        return true;
    }

    @Override
    public String getNoteContent(Note note) throws IOException {
        return "";
    }

}
