/*
 * Tracks group chat messages while they upload and passes upload progress to registered listeners.
 * sendMsg stores a message under its group id and local id, then hands it to TaskManager. Upload
 * callbacks add to the message's current size and notify listeners. A GROUP_CHAT_MSG_SEND update
 * from TaskManager removes the message, after which isMsgFinish reports true. The singleton
 * registers as a TaskManager data listener when created, and destroy unregisters it.
 */
package com.youdao.note.service;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.TaskManager;
import com.youdao.note.ui.config.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.entity.mime.MultipartUploadListener;

public class GroupMessageService implements TaskManager.DataUpdateListener,
		IChatService<GroupChatMsg, Long> {
	private static volatile GroupMessageService sTaskManager = null;
	/**
	 * Maps group id to local message id to message; LinkedHashMap keeps each group's messages in
	 * send order.
	 */
	private volatile HashMap<Long, LinkedHashMap<String, GroupChatMsg>> uploadingMessage;
	private TaskManager mTaskManager;
	private List<IChatService.MultiProgressListener> progressListeners;

	private GroupMessageService() {
		uploadingMessage = new HashMap<Long, LinkedHashMap<String, GroupChatMsg>>();
		progressListeners = new ArrayList<MultiProgressListener>();
		mTaskManager = TaskManager.getInstance();
		mTaskManager.registDataListener(this);
	}

	public static GroupMessageService getInstance() {
		if (null == sTaskManager) {
			synchronized (GroupMessageService.class) {
				if (null == sTaskManager) {
					sTaskManager = new GroupMessageService();
				}
			}
		}
		return sTaskManager;
	}

	/**
	 * After destroy, the next getInstance builds a fresh instance with empty queues and registers
	 * it again.
	 */
	public static void destroy() {
		if (sTaskManager != null) {
			sTaskManager.mTaskManager.unregistDataListener(sTaskManager);
			sTaskManager = null;
		}
	}

	@Override
	public void registerProgressListener(MultiProgressListener listener) {
		if (listener != null) {
			synchronized (progressListeners) {
				// Null and already-registered listeners are ignored, so each listener is notified
				// once per callback.
				if (!progressListeners.contains(listener)) {
					progressListeners.add(listener);
				}
			}
		}
	}

	@Override
	public void unregisterProgressListener(MultiProgressListener listener) {
		synchronized (progressListeners) {
			if (progressListeners.contains(listener)) {
				progressListeners.remove(listener);
			}
		}
	}

	@Override
	public void sendMsg(final GroupChatMsg msg, boolean async) {
		if (uploadingMessage.containsKey(msg.getGroupID())) {
			// Sending again with the same local id replaces the earlier entry for that group.
			uploadingMessage.get(msg.getGroupID()).put(msg.getLocalMsgID(), msg);
		} else {
			LinkedHashMap<String, GroupChatMsg> msgList = new LinkedHashMap<String, GroupChatMsg>();
			msgList.put(msg.getLocalMsgID(), msg);
			uploadingMessage.put(msg.getGroupID(), msgList);
		}
		mTaskManager.sendGroupMsg(msg, async, null, new MultipartUploadListener() {

			@Override
			public void onUploaded(long size) {
				if (uploadingMessage.containsKey(msg.getGroupID())) {
					LinkedHashMap<String, GroupChatMsg> msgList = uploadingMessage.get(msg.getGroupID());
					GroupChatMsg tmp = msgList.get(msg.getLocalMsgID());
					// Each callback's size is an increment, so callbacks of 100 and 50 raise the
					// current size by 150; listeners receive the increment, not the total.
					tmp.setCurrentSize(tmp.getCurrentSize() + size);
				}
				List<MultiProgressListener> listeners;
				synchronized (progressListeners) {
					// Listeners are copied under the lock and called outside it, so registering or
					// unregistering during a callback cannot disturb this loop.
					listeners = new ArrayList<MultiProgressListener>(progressListeners);
				}
				for (MultiProgressListener listener : listeners) {
					listener.onProgressUpdate(msg.getLocalMsgID(), size);
				}
			}
		});
	}

	@Override
	public void onUpdate(int dataType, BaseData data, boolean succeed) {
		// The message leaves the queue whatever the succeed flag is, so a failed send also counts
		// as finished.
		if (dataType == Consts.DATA_TYPE.GROUP_CHAT_MSG_SEND) {
			GroupChatMsg msg = (GroupChatMsg) data;
			if (uploadingMessage.containsKey(msg.getGroupID())) {
				LinkedHashMap<String, GroupChatMsg> msgList = uploadingMessage.get(msg.getGroupID());
				msgList.remove(msg.getLocalMsgID());
			}
		}
	}

	@Override
	public boolean isMsgFinish(Long key, String localId) {
		if (uploadingMessage.containsKey(key)) {
			// A message counts as finished once it is absent from its group's queue; a group with
			// no queue reports every id as finished.
			return !uploadingMessage.get(key).containsKey(localId);
		} else {
			return true;
		}
	}

	@Override
	public LinkedHashMap<String, GroupChatMsg> requestUploadingQueue(Long key) {
		// Returns the live per-group map, not a copy, or null for a group that never had a message
		// sent.
		return uploadingMessage.containsKey(key) ? uploadingMessage.get(key) : null;
	}
}
