/*
 * Removes cached entries for the content of offline notebooks on an IntentService worker thread,
 * triggered by an intent with SlimCacheItemServiceAction. For each offline notebook it walks the
 * notes through a CursorHelper, deleting the cache item of each resource of a note and then the
 * cache item of the note itself.
 */
package com.youdao.note.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.CursorHelper;

import java.util.List;

public class SlimCacheItemService extends IntentService {
    public final static String SlimCacheItemServiceAction = "com.youdao.note.action.SlimCacheItemService";
    
    private DataSource mDataSource = null;
    
    public SlimCacheItemService() {
        super("SlimOfflineCacheItemService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null or carry another action do nothing.
        if(intent == null || !SlimCacheItemServiceAction.equals(intent.getAction())){
            return;
        }
        YNoteApplication yNoteApplication = YNoteApplication.getInstance();
        mDataSource = yNoteApplication.getDataSource();
        List<NoteBook> noteBooks = mDataSource.listAllOfflineNBAsList();
        
        for(NoteBook noteBook : noteBooks){
            Cursor cursor = mDataSource.listNoteByNotebook(noteBook.getNoteBookId());
            CursorHelper helper = new CursorHelper(cursor);
            // Any exception silently ends the remaining notes of the current notebook. The finally
            // block still closes the cursor, and the loop moves on to the next notebook.
            try{
                while ((helper.moveToNext())) {
                    NoteMeta noteMeta = NoteMeta.fromCursorHelper(helper);
                    List<BaseResourceMeta> resources = mDataSource.getResourceMetasByNoteId(noteMeta.getNoteId());
                    for(BaseResourceMeta meta : resources){
                        // Cache items are keyed by resource id here and by note id below.
                        mDataSource.getDb().deleteCacheItem(meta.getResourceId());
                    }
                    mDataSource.getDb().deleteCacheItem(noteMeta.getNoteId());
                }
            }catch(Exception e){
            }finally{
                cursor.close();
            }
        }
        
    }
}
