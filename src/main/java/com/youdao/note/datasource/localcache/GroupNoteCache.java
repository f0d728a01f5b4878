/*
 * Caches group note content through AbstractLocalCache, mapping each note or note meta object to
 * the relative path the base class stores it under. Writes pass the whole note to updateCacheItem,
 * and reads return the stored text as a string. Deletes can target a single note file or the whole
 * note directory.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;

import java.io.IOException;

public class GroupNoteCache extends AbstractLocalCache {

    public GroupNoteCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "GroupNote";
    }

    public boolean updateNote(GroupNote note) throws IOException{
    	return super.updateCacheItem(note);
    }

    public boolean deleteNote(GroupNote note) throws IOException{
    	return super.deleteCacheItem(note.getRelativePath());
    }
    
    /**
     * Uses the path that the meta object generates. This lets a note be removed when only its
     * metadata is at hand.
     */
    public boolean deleteNote(GroupNoteMeta noteMeta) throws IOException{
    	return super.deleteCacheItem(noteMeta.genRelativePath());
    }
    
    /**
     * Removes the note's whole directory, not just the note file, through deleteCacheDir.
     */
    public boolean deleteNoteDir(GroupNoteMeta noteMeta) throws IOException{
    	return super.deleteCacheDir(noteMeta.getRelativeNoteDir());
    }
    
    public String getNoteContent(GroupNote note) throws IOException{
    	return super.getCacheItemAsString(note.getRelativePath());
    }
}
