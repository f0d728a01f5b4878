/*
 * Process-wide singleton that tracks peer-to-peer chat messages while they upload and passes byte
 * progress to listeners. sendMsg records the message in a per-session map keyed by local message
 * id. It then hands the message to the shared TaskManager with an upload callback that adds each
 * chunk size to the message and forwards it to every registered listener. When the TaskManager
 * reports a P2P send update, onUpdate removes the message from its session map, and isMsgFinish
 * and requestUploadingQueue read that map. destroy unregisters from the TaskManager and drops the
 * instance, so the next getInstance builds a new one with an empty map.
 */
package com.youdao.note.service;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.ui.config.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartUploadListener;

public class P2PMessageService implements com.youdao.note.task.TaskManager.DataUpdateListener,
        IChatService<P2PChatMsg, String> {

    private com.youdao.note.task.TaskManager mTaskManager;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile P2PMessageService sTaskManager;

    /**
     * Maps session key to an insertion-ordered map of local message id to message, so queues come
     * back in send order. A session's inner map stays, possibly empty, after all its messages
     * finish.
     */
    private volatile HashMap<String, LinkedHashMap<String, P2PChatMsg>> uploadingMessage =
            new HashMap<String, LinkedHashMap<String, P2PChatMsg>>();

    private List<MultiProgressListener> progressListeners = new ArrayList<MultiProgressListener>();

    private P2PMessageService() {
        mTaskManager = com.youdao.note.task.TaskManager.getInstance();
        // Registering here routes every TaskManager data update to onUpdate; destroy undoes it.
        mTaskManager.registDataListener(this);
    }

    public static P2PMessageService getInstance() {
        if (sTaskManager == null) {
            synchronized (P2PMessageService.class) {
                if(sTaskManager == null) {
                    sTaskManager = new P2PMessageService();
                }
            }
        }
        return sTaskManager;
    }

    public static void destroy() {
        if (sTaskManager != null) {
            sTaskManager.mTaskManager.unregistDataListener(sTaskManager);
            sTaskManager = null;
        }
    }

    public void registerProgressListener(MultiProgressListener listener) {
        // A null listener and a duplicate listener are both ignored. The list is locked because
        // onUploaded iterates it from upload callbacks.
        if (listener != null) {
            synchronized(progressListeners) {
                if (!progressListeners.contains(listener)) {
                    progressListeners.add(listener);
                }
            }
        }
    }

    public void unregisterProgressListener(MultiProgressListener listener) {
        synchronized(progressListeners) {
            if (progressListeners.contains(listener)) {
                progressListeners.remove(listener);
            }
        }
    }

    public void sendMsg(final P2PChatMsg msg, boolean retry) {
        // Sending again with the same local id replaces the entry but keeps its original position,
        // since put on an existing key does not reorder a LinkedHashMap.
        if (uploadingMessage.containsKey(msg.getSessionKey())) {
            uploadingMessage.get(msg.getSessionKey()).put(msg.getLocalMsgID(), msg);
        } else {
            LinkedHashMap<String, P2PChatMsg> msgList = new LinkedHashMap<String, P2PChatMsg>();
            msgList.put(msg.getLocalMsgID(), msg);
            uploadingMessage.put(msg.getSessionKey(), msgList);
        }
        mTaskManager.sendP2PMsg(msg, retry, new MultipartUploadListener() {

            @Override
            public void onUploaded(long size) {
                if (uploadingMessage.containsKey(msg.getSessionKey())) {
                    LinkedHashMap<String, P2PChatMsg> msgList = uploadingMessage.get(msg.getSessionKey());
                    P2PChatMsg tmp = msgList.get(msg.getLocalMsgID());
                    // The message's current size accumulates across chunks, but listeners get only
                    // this chunk. For example, chunks of 4096 and 1024 add 5120 in total, while
                    // the listeners see 4096 and then 1024.
                    tmp.setCurrentSize(tmp.getCurrentSize() + size);
                }
                synchronized (progressListeners) {
                    for (MultiProgressListener listener : progressListeners){
                        listener.onProgressUpdate(msg.getLocalMsgID(), size);
                    }
                }
            }
        });
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean isDirty) {
        // a P2P message finished sending
        if (dataType == Consts.DATA_TYPE.P2P_CHAT_MSG_SEND) {
            P2PChatMsg msg = (P2PChatMsg) data;
            if (uploadingMessage.containsKey(msg.getSessionKey())) {
                LinkedHashMap<String, P2PChatMsg> msgList = uploadingMessage.get(msg.getSessionKey());
                msgList.remove(msg.getLocalMsgID());
            }
        }
    }

    /**
     * A message counts as finished when its id is gone from its session, or when the session was
     * never seen.
     */
    public boolean isMsgFinish(String key, String ident) {
        return uploadingMessage.containsKey(key)
                ? !uploadingMessage.get(key).containsKey(ident)
                : true;
    }

    public LinkedHashMap<String, P2PChatMsg> requestUploadingQueue(String key) {
        // Returns the live inner map, which later sends and completions keep changing. The result
        // is null for a session that never sent anything.
        return uploadingMessage.containsKey(key) ? uploadingMessage.get(key) : null;
    }

}
