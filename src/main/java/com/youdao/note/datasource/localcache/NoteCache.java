/*
 * Caches note content through AbstractLocalCache, converting a Note or NoteMeta into the relative
 * path the base class reads, writes or deletes. The constructor marks the cache as crypted before
 * any call is made.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;

import java.io.IOException;

public class NoteCache extends AbstractLocalCache {

    public NoteCache(Context context) {
        super(context);
        // Turns on the inherited isCrypted flag. None of the other caches here set it.
        isCrypted = true;
    }

    @Override
    protected String getDataName() {
        return "Note";
    }

    public boolean updateNote(Note note) throws IOException{
    	return super.updateCacheItem(note);
    }

    public boolean deleteNote(Note note) throws IOException{
    	return super.deleteCacheItem(note.getRelativePath());
    }
    
    public boolean deleteNote(NoteMeta noteMeta) throws IOException{
    	return super.deleteCacheItem(noteMeta.genRelativePath());
    }
    
    public String getNoteContent(Note note) throws IOException{
    	return super.getCacheItemAsString(note.getRelativePath());
    }
}
