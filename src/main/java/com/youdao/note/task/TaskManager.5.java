package com.youdao.note.task;
import android.database.Cursor;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.CheckMyStateInGroupTask;
import com.youdao.note.task.network.ExitGroupTask;
import com.youdao.note.task.network.GetGroupNotificationByIdTask;
import com.youdao.note.task.network.GetGroupTask;
import com.youdao.note.task.network.GetVoiceGroupMessageTask;
import com.youdao.note.task.network.ListGroupMemberAndUserTask;
import com.youdao.note.task.network.ListRecentGroupChatMessageTask;
import com.youdao.note.task.network.ListRecentP2PChatMessageTask;
import com.youdao.note.task.network.RemoveGroupTask;
import com.youdao.note.task.network.SendGroupChatGroupNoteMessageTask;
import com.youdao.note.task.network.SendGroupChatImageMessageTask;
import com.youdao.note.task.network.SendGroupChatTextMessageTask;
import com.youdao.note.task.network.SendGroupChatVoiceMessageTask;
import com.youdao.note.task.network.SendP2PChatImageMessageTask;
import com.youdao.note.task.network.SendP2PChatTextMessageTask;
import com.youdao.note.task.network.UpdateGroupTask;
import com.youdao.note.task.network.UpdateMyStateInGroupTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartUploadListener;

public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {
    private DataSource mDataSource = null;
    private YNoteApplication yNote = null;
    private LogRecorder mLogRecorder = null;

    /**
     * Synchronized so concurrent incoming messages do not interleave the read-compare-write of a
     * group's update time. The update time only moves forward. For example, with a stored 1000, a
     * message at 1500 sets 1500, and a message at 800 leaves 1000.
     */
    public synchronized void updateGroupMyMsg(final GroupChatMsg msg, final boolean async) {
        long groupId = msg.getGroupID();
        Group group = mDataSource.getGroupById(groupId);
        if (group == null) {
            GetGroupTask task = new GetGroupTask(groupId) {
                @Override
                protected void onSucceed(Group result) {
                    // This re-reads the local group because it may have been stored while the
                    // fetch was running. The later of the two update times wins, and the local
                    // org-expired flag survives the overwrite.
                    Group lg = mDataSource.getGroupById(result.getGroupID());
                    if (lg != null && lg.getUpdateTime() > result.getUpdateTime()) {
                        result.setUpdateTime(lg.getUpdateTime());
                    }

                    if (msg.getMsgTime() > result.getUpdateTime()) {
                        result.setUpdateTime(msg.getMsgTime());
                    }

                    if (lg != null) {
                        result.setOrgExpired(lg.isOrgExpired());
                    }
                    mDataSource.insertOrUpdateGroup(result);
                    updateResult(60, result, true, async);
                }
            };
            executeTask(false, task);

        } else {
            if (msg.getMsgTime() > group.getUpdateTime()) {
                group.setUpdateTime(msg.getMsgTime());
            }
            mDataSource.insertOrUpdateGroup(group);
            updateResult(60, group, true, async);
        }
    }

    /**
     * Listeners get whatever group clearUnReadMsg returns after the count is cleared.
     */
    public void clearGroupUnReadMsg(long groupId, boolean async) {
        Group group = mDataSource.clearUnReadMsg(groupId);
        updateResult(59, group, true, async);
    }

    /**
     * Synchronized with other session updates. This only reads the session and notifies, and does
     * nothing when no local session exists for the key.
     */
    public synchronized void updateP2PSessionEntry(P2PChatMsg msg) {
        P2PSessionEntryItem session = mDataSource.getP2PSessionEntryItem(msg.getSessionKey());
        if (session != null) {
            updateResult(89, session, true);
        }
    }

    public void clearP2PSessionUnReadMsg(String sessionKey) {
        P2PSessionEntryItem session = mDataSource.clearUnReadP2PMsg(sessionKey);
        updateResult(89, session, true);
    }

    /**
     * Messages of type 3 are stored only after GetVoiceGroupMessageTask finishes. If that download
     * fails, the message is still stored, but with full set to false. That keeps it in the
     * not-full set read by pullNotFullGroupChatMsgs, which can then retry it.
     */
    public void pullGroupChatMsg(long groupId, long msgId, int length, final boolean isForPush) {
        ListRecentGroupChatMessageTask task = new ListRecentGroupChatMessageTask(groupId, msgId, length) {
            @Override
            protected void handleResultBeforePostIfNeed(List<GroupChatMsg> msgList) {
                if (msgList != null) {
                    for (final GroupChatMsg msg : msgList) {
                        if (msg.getType() == 3) {
                            final GroupChatMsg voiceMsg = msg;
                            GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg) {
                                @Override
                                protected void onSucceed(File result) {
                                    mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                    // Listeners hear about pulled messages only when the pull was
                                    // triggered by a push.
                                    if (isForPush) {
                                        updateResult(39, voiceMsg, true);
                                    }
                                }

                                @Override
                                protected void onFailed(Exception e) {
                                    voiceMsg.setFull(false);
                                    mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                }
                            };
                            executeTask(false, getVoiceTask);

                        } else {
                            mDataSource.insertOrUpdateGroupChatMsg(msg);
                            if (isForPush) {
                                updateResultFromThread(39, msg, true);
                            }
                        }

                    }
                }
            }
        };
        executeTask(isForPush, task);
    }


    /**
     * Messages of type 3 are skipped here and never stored.
     */
    public void pullP2PChatMsg(String otherUserId, long msgId, int length, final boolean isForPush) {

        ListRecentP2PChatMessageTask task = new ListRecentP2PChatMessageTask(otherUserId, msgId, length) {
            @Override
            protected void handleResultBeforePostIfNeed(List<P2PChatMsg> msgList) {
                if (msgList != null) {
                    for (P2PChatMsg msg : msgList) {
                        if (msg.getType() != 3) {
                            mDataSource.insertOrUpdateP2PChatMsg(msg, false);
                            if (isForPush) {
                                updateResultFromThread(90, msg, true);
                            }
                        }
                    }
                }
            }

        };
        executeTask(isForPush, task);
    }

    /**
     * Returns true only if checkTaskResult does not throw and the task itself reports success.
     * Exceptions from checkTaskResult are swallowed and counted as failure.
     */
    public boolean syncDownloadVoiceMsg(GroupChatMsg msg) {
        GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg);
        executeTask(false, getVoiceTask);
        boolean isSucceed = true;
        try {
            checkTaskResult(false, getVoiceTask);
        } catch (Exception e) {
            isSucceed = false;
        }
        isSucceed = isSucceed && getVoiceTask.isSucceed();
        return isSucceed;
    }

    /**
     * For each locally stored message that is not full, this re-fetches exactly one message
     * starting at its id, as a separate task per row. The cursor is closed in finally, even if
     * creating or running a task throws.
     */
    public void pullNotFullGroupChatMsgs(long groupId, final boolean async) {
        Cursor cursor = mDataSource.getNotFullGroupChatMsgsCursorByGroupId(groupId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        GroupChatMsg msg = GroupChatMsg.fromCursor(cursor);
                        ListRecentGroupChatMessageTask task = new ListRecentGroupChatMessageTask(groupId, msg.getMsgID(), 1) {
                            @Override
                            protected void handleResultBeforePostIfNeed(List<GroupChatMsg> msgList) {
                                if (msgList != null) {
                                    // This msg is the copy returned by the server, not the cursor
                                    // row of the same name outside the callback.
                                    for (final GroupChatMsg msg : msgList) {
                                        if (msg.getType() == 3) {
                                            final GroupChatMsg voiceMsg = msg;
                                            GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg) {
                                                @Override
                                                protected void onSucceed(File result) {
                                                    mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                                    if (async) {
                                                        updateResult(39, voiceMsg, true);
                                                    }
                                                }
                                            };
                                            executeTask(false, getVoiceTask);

                                        } else {
                                            mDataSource.insertOrUpdateGroupChatMsg(msg);
                                            if (async) {
                                                updateResultFromThread(39, msg, true);
                                            }
                                        }

                                    }
                                }
                            }
                        };
                        executeTask(async, task);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Failures are only logged, so no listener hears about them. On success, listeners are
     * notified only when async is true.
     */
    public void updateGroupNotificationById(long time, String id, final boolean async) {
        GetGroupNotificationByIdTask task = new GetGroupNotificationByIdTask(time, id) {
            @Override
            protected void onSucceed(GroupNotification groupNotification) {
                mDataSource.insertOrUpdateGroupNotification(groupNotification);
                if (async) {
                    updateResult(43, groupNotification, true);
                }

            }

            @Override
            protected void onFailed(Exception e) {
                L.e(this, "updateNotificationById GetGroupNotificationByIdTask", e);
            }
        };
        executeTask(async, task);
    }

    /**
     * Stores the notification first, so listeners that are notified read the stored state.
     */
    public void persistGroupNotification(GroupNotification notification, boolean notify) {
        mDataSource.insertOrUpdateGroupNotification(notification);
        if (notify) {
            updateResult(43, notification, true);
        }
    }

    public void persistGroupPersonalNotification(GroupPersonalNotification notification, boolean notify) {
        mDataSource.insertOrUpdateGroupPersonalNotification(notification);
        if (notify) {
            updateResult(44, notification, true);
        }
    }

    public void persistGroupTaskNotification(GroupTaskNotification notification, boolean notify) {
        mDataSource.insertOrUpdateGroupTaskNotification(notification);
        if (notify) {
            updateResult(45, notification, true);
        }
    }

    /**
     * Only types 0, 3, 2 and 5 are sent. Any other type sends nothing and never calls
     * updateResult. The targets argument is used only by the type 0 task, and listener only by the
     * type 3 and type 2 upload tasks.
     */
    public void sendGroupMsg(final GroupChatMsg msg, final boolean async, String targets, MultipartUploadListener listener) {

        switch (msg.getType()) {
            case 0:
                SendGroupChatTextMessageTask textTask = new SendGroupChatTextMessageTask(msg, targets) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "TextMsg");
                        updateResult(46, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        // On failure, listeners get the caller's original message with a false
                        // flag, so the local copy can be matched and marked.
                        updateResult(46, msg, false);
                    }
                };
                executeTask(async, textTask);
                break;
            case 3:
                SendGroupChatVoiceMessageTask voiceTask = new SendGroupChatVoiceMessageTask(msg, listener) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "VoiceMsg");
                        updateResult(46, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(46, msg, false);
                    }
                };
                executeTask(async, voiceTask);
                break;
            case 2:
                SendGroupChatImageMessageTask imageTask = new SendGroupChatImageMessageTask(msg, listener) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "PicMsg");
                        updateResult(46, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(46, msg, false);
                    }
                };
                executeTask(async, imageTask);
                break;
            case 5:
                SendGroupChatGroupNoteMessageTask groupNoteTask = new SendGroupChatGroupNoteMessageTask(msg) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        updateResult(46, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(46, msg, false);
                    }
                };
                executeTask(async, groupNoteTask);
                break;
        }
    }

    /**
     * Only types 0 and 2 are sent. Any other type sends nothing and produces no callback.
     */
    public void sendP2PMsg(final P2PChatMsg msg, final boolean async, MultipartUploadListener listener) {

        switch (msg.getType()) {
            case 0:
                SendP2PChatTextMessageTask textTask = new SendP2PChatTextMessageTask(msg) {
                    @Override
                    protected void onSucceed(P2PChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "TextMsg");
                        // 更新id
                        result.setLocalMsgID(msg.getLocalMsgID());
                        // The local id is copied onto the server result so listeners can match it
                        // to the pending message the caller created.
                        updateResult(91, result, true);

                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(91, msg, false);
                    }
                };
                executeTask(async, textTask);
                break;
            case 2:
                SendP2PChatImageMessageTask imageTask = new SendP2PChatImageMessageTask(msg, listener) {
                    @Override
                    protected void onSucceed(P2PChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "PicMsg");
                        result.setLocalMsgID(msg.getLocalMsgID());
                        updateResult(91, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(91, msg, false);
                    }
                };
                executeTask(async, imageTask);
                break;
        }
    }

    /**
     * The server copy is merged with local-only state before it is saved: unread count, latest
     * draft sync time and org-expired flag. The update time never goes backwards. For example,
     * local 2000 and server 1800 store 2000. A null group does nothing and notifies no one.
     */
    public void refreshGroup(final Group group, boolean async) {
        if (group != null) {
            GetGroupTask task = new GetGroupTask(group.getGroupID()) {
                @Override
                protected void onSucceed(final Group result) {
                    super.onSucceed(result);
                    // The database merge and save run through ThreadUtils, and the result is then
                    // reported with updateResultFromThread.
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            Group lg = mDataSource.getGroupById(group.getGroupID());
                            if (lg != null) {
                                result.setUnReadMsg(lg.getUnReadMsg());
                                result.setLatestSyncDraftTime(lg.getLatestSyncDraftTime());
                                result.setOrgExpired(lg.isOrgExpired());

                                if (lg.getUpdateTime() > result.getUpdateTime()) {
                                    result.setUpdateTime(lg.getUpdateTime());
                                }
                                result.setOrgExpired(lg.isOrgExpired());
                            }
                            mDataSource.insertOrUpdateGroup(result);
                            updateResultFromThread(48, result, true);
                        }
                    });
                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    updateResult(48, new RemoteErrorData(e), false);
                }
            };
            executeTask(async, task);
        }
    }

    /**
     * Same merge rules as refreshGroup. The mask is passed to the server task unchanged. A null
     * group does nothing.
     */
    public void updateGroup(final Group group, int mask, boolean async) {
        if (group != null) {
            UpdateGroupTask task = new UpdateGroupTask(group, mask, null) {
                @Override
                protected void onSucceed(final Group result) {
                    super.onSucceed(result);
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            Group lg = mDataSource.getGroupById(group.getGroupID());
                            if (lg != null) {
                                result.setUnReadMsg(lg.getUnReadMsg());
                                result.setLatestSyncDraftTime(lg.getLatestSyncDraftTime());
                                result.setOrgExpired(lg.isOrgExpired());

                                if (lg.getUpdateTime() > result.getUpdateTime()) {
                                    result.setUpdateTime(lg.getUpdateTime());
                                }
                            }
                            mDataSource.insertOrUpdateGroup(result);
                            updateResultFromThread(47, result, true);
                        }
                    });


                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    updateResult(47, new RemoteErrorData(e), false);
                }
            };
            executeTask(async, task);
        }
    }

    public void removeGroup(final Group group, boolean async) {
        RemoveGroupTask task = new RemoveGroupTask(group) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(49, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                // The GROUP_DELETE watch-list action is built from the group and sent before the
                // local row is deleted. Listeners then get a null payload.
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        WatchListActionData actionData = new WatchListActionData();
                        actionData.setActionType("GROUP_DELETE");
                        actionData.setGroupId(group.getGroupID());
                        actionData.setOpTime(System.currentTimeMillis());
                        actionData.setSubjUserId(yNote.getUserId_2());
                        WatchListUtils.sendWatchListActionDataToServer(actionData);

                        mDataSource.deleteGroup(group);
                        updateResultFromThread(49, null, true);
                    }
                });

            }
        };
        executeTask(async, task);
    }

    public void exitGroup(final Group group, GroupMember member, boolean async) {
        ExitGroupTask task = new ExitGroupTask(group) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(50, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.deleteGroup(group);
                        updateResultFromThread(50, null, true);
                    }
                });
            }
        };
        executeTask(async, task);
    }

    /**
     * When a local member row exists, only the message setting, notification mode and role are
     * taken from the server, and every other local field is kept. Without a local row, the server
     * object is stored as it is.
     */
    public void refreshMyStateInGroup(final long groupId, final Object writeLock, boolean async) {
        CheckMyStateInGroupTask selfGroupTask = new CheckMyStateInGroupTask(groupId) {

            private GroupMember getLocalMember() {
                return mDataSource.getGroupMemberMetaById(YNoteApplication.getInstance().getUserId_2(), groupId);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(54, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(final GroupMember result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        GroupMember lm = getLocalMember();
                        if (lm == null) {
                            lm = result;

                        } else {
                            lm.setMessageSetting(result.getMessageSetting());
                            lm.setMessageNotifiactionMode(result.getMessageNotificationMode());
                            lm.setRole(result.getRole());
                        }
                        // A non-null writeLock lets callers sharing that object serialize
                        // member-meta writes. Passing null writes without any lock.
                        if (writeLock != null) {
                            synchronized (writeLock) {
                                mDataSource.insertOrUpdateGroupMemberMeta(lm);
                            }
                        } else {
                            mDataSource.insertOrUpdateGroupMemberMeta(lm);
                        }
                        updateResultFromThread(54, lm, true);
                    }
                });

            }
        };
        executeTask(async, selfGroupTask);
    }

    /**
     * Starts one state check per locally stored group, with no write lock.
     */
    public void pullMyStateInAllGroups(boolean async) {
        List<Group> groups = mDataSource.getAllGroups();
        for (Group group : groups) {
            refreshMyStateInGroup(group.getGroupID(), null, async);
        }
    }

    /**
     * On success, listeners get a null payload. On failure, they get the wrapped error.
     */
    public void updateMyStateInGroup(GroupMember groupMember, boolean async) {
        UpdateMyStateInGroupTask updateTask = new UpdateMyStateInGroupTask(groupMember) {

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                updateResult(53, null, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(53, new RemoteErrorData(e), false);
            }

        };
        executeTask(async, updateTask);
    }

    /**
     * The group must be non-null, because its id is read before the task exists. Returns whatever
     * executeTask reports. Members are saved under writeLock when one is given, while user
     * metadata is always saved outside it.
     */
    public boolean refreshAcceptedGroupMemberAndUser(final Group group, final Object writeLock, boolean async) {
        ListGroupMemberAndUserTask membersTask = new ListGroupMemberAndUserTask(group.getGroupID()) {

            @Override
            protected void onFailed(Exception e) {
                // A member-not-exist error is turned into a success with an empty list. After
                // clearError, the empty list goes through the same save path as a normal result
                // and ends in a success notification. Any other error is reported as a failure.
                if (ServerExceptionUtils.isGroupMemberNotExist(e)) {
                    clearError();
                    onSucceed(new ArrayList());
                } else {
                    updateResult(56, new RemoteErrorData(e), false);
                }
            }

            @Override
            protected void onSucceed(final List<GroupMemberViewData> result) {
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        List<GroupMember> members = new ArrayList<GroupMember>();
                        List<GroupUserMeta> users = new ArrayList<GroupUserMeta>();
                        for (GroupMemberViewData data : result) {
                            members.add(data.member);
                            users.add(data.user);
                        }
                        if (writeLock != null) {
                            synchronized (writeLock) {
                                saveGroupMembers(group, members, true);
                            }
                        } else {
                            saveGroupMembers(group, members, true);
                        }
                        saveGroupUsers(users);
                        updateResultFromThread(56, null, true);
                    }
                });
            }
        };
        return executeTask(async, membersTask);
    }

}
