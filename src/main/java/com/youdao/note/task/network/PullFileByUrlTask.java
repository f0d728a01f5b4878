/*
 * Downloads a file from a URL into a local path through the download base class; the nested
 * callback reports the resulting File on success or a bare failure.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.DownloadFilePostTask;

import java.io.File;

public class PullFileByUrlTask extends DownloadFilePostTask {

    public PullFileByUrlTask(String url, String path) {
        super(url, null, path);
    }
    
    public static interface PullFileCallback {
        
        public void onSuccess(File file);
        
        public void onFailed();
    }
}
