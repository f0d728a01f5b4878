/*
 * Defines a chat sender that keeps messages in upload queues under a key. It reports upload
 * progress per message ident to registered listeners and tells whether a message has left its
 * queue.
 */
package com.youdao.note.service;

import com.youdao.note.data.group.IChatMsg;

import java.util.LinkedHashMap;

public interface IChatService<MSG extends IChatMsg, KEY> {

    public interface MultiProgressListener {

        public void onProgressUpdate(String ident, long transfer);
    }

    public void registerProgressListener(MultiProgressListener listener);

    public void unregisterProgressListener(MultiProgressListener listener);

    public void sendMsg(MSG msg, boolean retry);

    public boolean isMsgFinish(KEY key, String ident);

    public LinkedHashMap<String, MSG> requestUploadingQueue(KEY key);
}
