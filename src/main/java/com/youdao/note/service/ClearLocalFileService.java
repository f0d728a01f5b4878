/*
 * Deletes local files off the main thread for two actions. The directory action empties the
 * directory whose path is in the sDirPathToClear extra. The resource action removes a cached
 * resource found by the sResourceToClear cache key and the sRelatedNoteId note id through
 * DataSource. A null intent, an unknown action, or an empty path or key does nothing.
 */
package com.youdao.note.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.io.FileUtils;

public class ClearLocalFileService extends IntentService {
    public static String sClearDirctoryServiceAction = "com.youdao.note.action.ClearDirctoryServiceAction";
    public static String sClearResourceServiceAction = "com.youdao.note.action.ClearResourceServiceAction";
    public static String sDirPathToClear = "dirPathToClear";
    public static String sResourceToClear = "resourceToClear";
    public static String sRelatedNoteId = "relatedNoteId";
    
    public ClearLocalFileService() {
        super("YNoteClearLocalFileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            if(sClearDirctoryServiceAction.equals(intent.getAction())) {
                String dirPath = intent.getStringExtra(sDirPathToClear);
                // A missing or empty path skips the deletion entirely.
                if(!TextUtils.isEmpty(dirPath)) {
                    FileUtils.deleteDirFiles(dirPath);
                }
            }else if(sClearResourceServiceAction.equals(intent.getAction())) {
                String cacheKey = intent.getStringExtra(sResourceToClear);
                String noteId = intent.getStringExtra(sRelatedNoteId);
                // Only the cache key is required; the note id is passed to getResourceMeta as
                // read, even if absent.
                if(!TextUtils.isEmpty(cacheKey)) {
                    DataSource dataSource = YNoteApplication.getInstance().getDataSource();
                    BaseResourceMeta meta = dataSource.getResourceMeta(cacheKey, noteId);
                    // If no stored meta matches, a HandwriteResourceMeta is built from the key
                    // alone so deleteResource still has a target; for key "abc" the file name
                    // becomes "abc.jpg".
                    if(meta == null) {
                        meta = new HandwriteResourceMeta();
                        meta.setResourceId(cacheKey);
                        meta.setFileName(meta.getResourceId() + ".jpg");
                    }
                    dataSource.deleteResource(meta);
                }
            }
        }
    }
	
}
