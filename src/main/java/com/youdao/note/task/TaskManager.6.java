package com.youdao.note.task;

import android.text.TextUtils;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupOrgDeptInfo;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.push.PushMsgParserService;
import com.youdao.note.task.group.SyncRecentP2PMessageTask;
import com.youdao.note.task.network.CheckMyInfoTask;
import com.youdao.note.task.network.CheckOtherUserInfoTask;
import com.youdao.note.task.network.DeleteGroupUserAliasTask;
import com.youdao.note.task.network.GetGroupLastMessageTask;
import com.youdao.note.task.network.GetOrgDeptInfoTask;
import com.youdao.note.task.network.ListGroupNotificationTask;
import com.youdao.note.task.network.ListGroupPersonalNotificationTask;
import com.youdao.note.task.network.ListGroupTask;
import com.youdao.note.task.network.ListInviteGroupMemberAndUserTask;
import com.youdao.note.task.network.RemoveGroupMemberTask;
import com.youdao.note.task.network.UpdateGroupUserAliasTask;
import com.youdao.note.task.network.UpdateMyInfoTask;
import com.youdao.note.task.network.UpdateMyRealInfoTask;
import com.youdao.note.task.network.group.taskmgmt.ListGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.ListGtasksTask;
import com.youdao.note.task.network.group.taskmgmt.ListMyGtasksTask;
import com.youdao.note.task.network.group.taskmgmt.ListRecentGroupTaskNotificationTask;
import com.youdao.note.task.network.org.ListOrgTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.ThreadUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Starts the network tasks and writes their results into the local data source. Each operation
 * reports success and failure through updateResult under one shared numeric code.
 */
public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {

    private DataSource mDataSource = null;
    private YNoteApplication yNote = null;

    public void refreshInvitedGroupMember(final Group group, final Object writeLock, boolean asyn) {
        ListInviteGroupMemberAndUserTask task = new ListInviteGroupMemberAndUserTask(group.getGroupID()) {

            @Override
            protected void onFailed(Exception e) {
                // A "member does not exist" failure is treated as an empty success.
                // saveGroupMembers then runs with an empty list, so it removes the local
                // non-accepted members and inserts nothing.
                if (ServerExceptionUtils.isGroupMemberNotExist(e)) {
                    onSucceed(new ArrayList<GroupMemberViewData>());
                } else {
                    updateResult(57, new RemoteErrorData(e), false);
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

                        // The lock is optional. When one is given, only the member replacement is
                        // serialized with other holders of it. Saving users and reporting happen
                        // outside it.
                        if (writeLock != null) {
                            synchronized (writeLock) {
                                saveGroupMembers(group, members, false);
                            }
                        } else {
                            saveGroupMembers(group, members, false);
                        }
                        saveGroupUsers(users);
                        // Success is reported even if saving failed, because both save methods
                        // only log their errors.
                        updateResultFromThread(57, null, true);
                    }
                });


            }
        };
        executeTask(asyn, task);
    }

    /**
     * Replaces the group's local members that have the given accepted flag with the server list.
     * Members with the other flag are left alone. Errors are only logged, so callers go on to
     * report success.
     */
    private void saveGroupMembers(Group group, List<GroupMember> members, boolean isAccepted) {
        try {
            //将成员转换为map
            List<GroupMember> localMembers = mDataSource.getAllGroupMemberByGroupId(group.getGroupID(), isAccepted);
            if (localMembers != null && localMembers.size() > 0) {
                HashMap<String, GroupMember> map = new HashMap<String, GroupMember>();
                for (GroupMember member : localMembers) {
                    map.put(member.getUserID(), member);
                }
                //比较本地和服务器的成员信息：
                for (GroupMember member : members) {
                    if (map.containsKey(member.getUserID())) {
                        GroupMember lm = map.get(member.getUserID());

                        // Only the current user's row keeps its local message setting and
                        // notification mode. Every other member takes the server values as they
                        // are.
                        if (member.getUserID().equals(yNote.getUserId_2())) {
                            //如果是自己，保留本地的消息设置
                            member.setMessageSetting(lm.getMessageSetting());
                            member.setMessageNotifiactionMode(lm.getMessageNotificationMode());
                        }
                    }
                }

                // The delete only runs when local members were found. With no local rows, the list
                // is simply inserted.
                mDataSource.deleteAllGroupMemberMetaByGroupId(group.getGroupID(), isAccepted);
            }

            if (members != null && members.size() > 0) {
                mDataSource.beginTransaction();
                try {
                    for (GroupMember member : members) {
                        // Each member is stamped with the same flag used for the delete, so the
                        // next call's filter finds these rows again.
                        member.setAccepted(isAccepted);
                        mDataSource.insertOrUpdateGroupMemberMeta(member);
                    }

                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    /**
     * All users are refreshed in one transaction. Any exception is logged and the transaction is
     * ended without being marked successful.
     */
    private void saveGroupUsers(List<GroupUserMeta> users) {
        mDataSource.beginTransaction();
        try {
            for (int i = 0;i < users.size();i++) {
                GroupUserMeta user = users.get(i);
                GroupUserMeta.refreshGroupUserMeta(user);
            }

            mDataSource.setTransactionSuccessful();
        } catch (Exception e) {
            L.e(this, e);
        } finally {
            mDataSource.endTransaction();
        }
    }

    public void removeGroupMember(final GroupMember member, boolean asyn) {
        RemoveGroupMemberTask task = new RemoveGroupMemberTask(member.getGroupID(), member.getUserID()) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(58, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success result is reported only after the local delete succeeds. If
                        // it throws, the failure is logged and no result is reported.
                        try {
                            mDataSource.deleteGroupMemberMeta(member);
                            Group group = mDataSource.getGroupById(member.getGroupID());
                            // The cached member count drops by one only when the group is stored
                            // locally, e.g. 5 becomes 4. There is no lower bound.
                            if (group != null) {
                                group.setMemberCount(group.getMemberCount() - 1);
                                mDataSource.insertOrUpdateGroup(group);
                            }
                            updateResultFromThread(58, member, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            L.e(e, "delete group member meta failed");
                        }
                    }
                });

            }


        };
        executeTask(asyn, task);
    }

    public void refreshGroupUserMeta(GroupUserMeta userMeta, boolean asyn) {
        String userId = userMeta.getUserID();
        // The current user goes through CheckMyInfoTask and anyone else through
        // CheckOtherUserInfoTask. Both store the result and report under the same code.
        if (userId.equals(YNoteApplication.getInstance().getUserId_2())) {
            CheckMyInfoTask checkMyInfoTask = new CheckMyInfoTask(true) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    super.onSucceed(result);
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            GroupUserMeta.refreshGroupUserMeta(result);
                            updateResultFromThread(52, result, true);
                        }
                    });

                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    updateResult(52, new RemoteErrorData(e), false);
                }
            };
            executeTask(asyn, checkMyInfoTask);
        } else {
            CheckOtherUserInfoTask checkOtherUserTask = new CheckOtherUserInfoTask(userId) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            GroupUserMeta.refreshGroupUserMeta(result);
                            updateResultFromThread(52, result, true);
                        }
                    });
                }

                @Override
                protected void onFailed(Exception e) {
                    updateResult(52, new RemoteErrorData(e), false);
                }
            };
            executeTask(asyn, checkOtherUserTask);
        }
    }

    /**
     * 刷新部门/组织信息
     *
     * @param mGroupOrgDeptInfo
     * @param asyn
     */
    public void refreshGroupOrgDeptInfo(final GroupOrgDeptInfo mGroupOrgDeptInfo, boolean asyn) {
        String userId = mGroupOrgDeptInfo.getUserId();
        long lut = mGroupOrgDeptInfo.getLut();
        GetOrgDeptInfoTask getOrgDeptInfoTask = new GetOrgDeptInfoTask(userId, lut) {

            @Override
            protected void onSucceed(final GroupOrgDeptInfo result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result reports nothing at all, neither success nor failure.
                        if (result != null) {
                            GroupOrgDeptInfo.refreshOrgDeptInfo(result);
                            // The result reported is the object returned by getGroupOrgDeptInfo,
                            // not the raw server result.
                            GroupOrgDeptInfo newResult = GroupOrgDeptInfo.getGroupOrgDeptInfo(result);
                            updateResultFromThread(113, newResult, true);
                        }
                    }
                });

            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(113, new RemoteErrorData(e), false);
            }
        };
        executeTask(asyn, getOrgDeptInfoTask);
    }

    public void updateUserAliasName(final GroupUserMeta userMeta, boolean asyn) {
        // An empty or null alias removes the alias on the server; anything else sets it. Only the
        // update branch reports failures under this result code.
        if (TextUtils.isEmpty(userMeta.getAliasName())) {

            DeleteGroupUserAliasTask deleteTask = new DeleteGroupUserAliasTask(userMeta) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataSource.insertOrUpdateGroupUserMeta(result);
                            updateResultFromThread(51, result, true);
                        }
                    });
                }
            };
            executeTask(asyn, deleteTask);
        } else {
            UpdateGroupUserAliasTask updateTask = new UpdateGroupUserAliasTask(userMeta) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataSource.insertOrUpdateGroupUserMeta(result);
                            updateResultFromThread(51, result, true);
                        }
                    });
                }

                @Override
                protected void onFailed(Exception e) {
                    updateResult(51, new RemoteErrorData(e), false);
                }
            };
            executeTask(asyn, updateTask);
        }
    }

    /**
     * The data mask is passed straight to the task. The stored result and report use the same code
     * as an alias update.
     */
    public void updateMyInfo(final GroupUserMeta userMeta, int dataMask, boolean asyn) {
        UpdateMyInfoTask task = new UpdateMyInfoTask(userMeta, dataMask, null) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(51, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(final GroupUserMeta result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.insertOrUpdateGroupUserMeta(result);
                        updateResultFromThread(51, result, true);
                    }
                });

            }
        };
        executeTask(asyn, task);
    }

    /**
     * Same flow as updateMyInfo, but it reports under its own result code.
     */
    public void updateMyRealInfo(final GroupUserMeta userMeta, int dataMask, boolean asyn) {
        UpdateMyRealInfoTask task = new UpdateMyRealInfoTask(userMeta, dataMask) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(114, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(final GroupUserMeta result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.insertOrUpdateGroupUserMeta(result);
                        updateResultFromThread(114, result, true);
                    }
                });

            }
        };
        executeTask(asyn, task);
    }

    public void refreshP2PChatSessions(boolean asyn) {
        SyncRecentP2PMessageTask syncTask = new SyncRecentP2PMessageTask() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(89, null, true);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(89, null, false);
            }
        };
        // This bypasses executeTask and calls the task's own execute or syncExecute. Success and
        // failure are reported without data.
        if (asyn) {
            syncTask.execute();
        } else {
            syncTask.syncExecute();
        }
    }

    /**
     * Three independent asynchronous list calls. None of them handles failure here, so a failed
     * call simply raises no notification.
     */
    public void asyncCheckGroupNotifications() {
        ListGroupNotificationTask groupNotificationTask = new ListGroupNotificationTask(-1, null, 1) {
            @Override
            protected void onSucceed(List<GroupNotification> result) {
                for (GroupNotification notification : result) {
                    PushMsgParserService.notifyNewGroupNotification(yNote, notification);
                }
            }
        };
        executeTask(true, groupNotificationTask);

        ListGroupPersonalNotificationTask personalNotificationTask = new ListGroupPersonalNotificationTask(-1, null, 1) {
            @Override
            protected void onSucceed(List<GroupPersonalNotification> result) {
                for (GroupPersonalNotification notification : result) {
                    PushMsgParserService.notifyNewGroupPersonalNotification(yNote, notification);
                }
            }
        };
        executeTask(true, personalNotificationTask);

        ListRecentGroupTaskNotificationTask taskNotificationTask = new ListRecentGroupTaskNotificationTask(-1, 1) {
            @Override
            protected void onSucceed(List<GroupTaskNotification> result) {
                for (GroupTaskNotification notification : result) {
                    PushMsgParserService.notifyNewGroupTaskNotification(yNote, notification);
                }
            }
        };
        executeTask(true, taskNotificationTask);
    }

    /**
     * The order is: organizations first, then stale organizations removed, then groups merged with
     * local state, then last messages, then the group table replaced, and finally the member state
     * pulled.
     */
    public void refreshAllOrgGroupInfo(final boolean asyn) {
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                // Offline, this returns null instead of true and touches no local data.
                if (!YNoteApplication.getInstance().isNetworkAvailable()) {
                    return null;
                }
                List<Organization> orgList = new ListOrgTask().syncExecute();
                HashSet<Long> idSet = new HashSet<Long>();
                if (orgList != null) {
                    mDataSource.beginTransaction();
                    try {
                        for (Organization org : orgList) {
                            mDataSource.insertOrUpdateOrganization(org);
                            idSet.add(org.getId());
                        }
                        mDataSource.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mDataSource.endTransaction();
                    }
                }
                //删除单个组织
                List<Organization> orgs = mDataSource.getAllOrgs();
                // When the organization list could not be fetched (null), every local organization
                // is deleted, not just the stale ones.
                if (orgList != null) {
                    for (Organization org : orgs) {
                        if (!idSet.contains(org.getId())) {
                            mDataSource.deleteOrganization(org);
                        }
                    }
                } else {
                    for (Organization org : orgs) {
                        mDataSource.deleteOrganization(org);
                    }
                }
                // If the group list is null, local groups and messages stay untouched, but
                // pullMyStateInAllGroups still runs and the task still reports success.
                List<Group> groups = new ListGroupTask().syncExecute();
                if (groups != null) {
                    for (Group group : groups) {
                        Group localGroup = mDataSource.getGroupById(group.getGroupID());
                        if (localGroup != null) {
                            group.setUnReadMsg(localGroup.getUnReadMsg());
                            group.setLatestSyncDraftTime(localGroup.getLatestSyncDraftTime());
                            // When the local copy is newer, its update time is kept. Its photo is
                            // kept too, unless that photo is empty. Unread count and draft sync
                            // time always come from the local copy.
                            if (localGroup.getUpdateTime() > group.getUpdateTime()) {
                                group.setUpdateTime(localGroup.getUpdateTime());
                                if (!TextUtils.isEmpty(localGroup.getPhoto())) {
                                    group.setPhoto(localGroup.getPhoto());
                                }
                            }
                        }
                        // Only groups whose org ID matches a freshly fetched organization get
                        // their expired flag set. Others keep whatever the server group carried.
                        if (orgList != null) {
                            for (Organization org : orgList) {
                                if (org.getId() == group.getOrgId()) {
                                    group.setOrgExpired(org.isExpired());
                                    break;
                                }
                            }
                        }

                        // Each org group starts its own asynchronous task pull. These are not
                        // awaited, so they may still be running when this task reports.
                        if (group.isOrgGroup()) {
                            pullGtasklistAndGtask(group.getGroupID());
                        }
                    }
                    List<GroupChatMsg> lastMsgs = new GetGroupLastMessageTask().syncExecute();
                    if (lastMsgs != null) {
                        mDataSource.beginTransaction();
                        try {
                            for (GroupChatMsg msg : lastMsgs) {
                                // A message is stored and announced only if it was not already
                                // present. The user's own messages are stored but raise no
                                // notification.
                                if (!mDataSource.hasGroupChatMsg(msg.getGroupID(), msg.getMsgID()) &&
                                        mDataSource.insertOrUpdateGroupChatMsg(msg)) {
                                    //自己发的消息不用提醒
                                    if (!yNote.getUserId_2().equals(msg.getUser().getUserID()))
                                        PushMsgParserService.notifyGroupChatMsg(yNote, msg);
                                }
                            }
                            mDataSource.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mDataSource.endTransaction();
                        }
                    }
                    mDataSource.beginTransaction();
                    try {
                        // The wipe and reinsert of groups share one transaction with no catch
                        // block. An exception here is not marked successful, goes to onFailed, and
                        // skips pullMyStateInAllGroups.
                        mDataSource.deleteAllGroup(false);
                        for (Group group : groups) {
                            mDataSource.insertOrUpdateGroup(group);
                        }
                        mDataSource.setTransactionSuccessful();
                    } finally {
                        mDataSource.endTransaction();
                    }
                }
                // The caller's asyn choice is passed on, so a synchronous refresh also pulls the
                // member state synchronously.
                pullMyStateInAllGroups(asyn);
                return true;
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(62, null, false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(62, null, true);
            }
        };
        executeTask(asyn, task);
    }

    /**
     * Always runs asynchronously. Task lists and tasks are replaced independently, each in its own
     * transaction. A null fetch leaves that half untouched, and the result is true if either half
     * was replaced.
     */
    public void pullGtasklistAndGtask(final long groupId) {
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(104, null, result);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(104, null, false);
            }

            @Override
            protected Boolean onExecute() throws Exception {
                List<GtasklistMeta> gtlList = new ListGtasklistTask(groupId).syncExecute();
                List<GtaskMeta> gtList = ListGtasksTask.newListInGtasklistTask(groupId, -1).syncExecute();
                boolean result = false;
                // This uses the application's data source rather than mDataSource.
                DataSource datasource = YNoteApplication.getInstance().getDataSource();
                if (gtlList != null) {
                    datasource.beginTransaction();
                    try {
                        datasource.clearGtasklistMetaInGroup(groupId);
                        for (GtasklistMeta meta : gtlList) {
                            datasource.insertOrUpdateGtasklistMeta(meta);
                        }
                        datasource.setTransactionSuccessful();
                        result = true;
                    } finally {
                        datasource.endTransaction();
                    }
                }
                if (gtList != null) {
                    datasource.beginTransaction();
                    try {
                        datasource.clearGtaskMetaInGroup(groupId);
                        for (GtaskMeta meta : gtList) {
                            datasource.insertOrUpdateGtaskMeta(meta);
                        }
                        datasource.setTransactionSuccessful();
                        result = true;
                    } finally {
                        datasource.endTransaction();
                    }
                }
                return result;
            }
        };
        executeTask(true, innerTask);
    }

    /**
     * Replaces the current user's tasks in one transaction. The delete and inserts commit together
     * or not at all.
     */
    public void pullMyGtasks() {
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(105, null, result);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(105, null, false);
            }

            @Override
            protected Boolean onExecute() throws Exception {
                ListMyGtasksTask task = new ListMyGtasksTask();
                List<GtaskMeta> list = task.syncExecute();
                boolean result = false;
                // This is gated on isSucceed, not on the list. A successful call with a null list
                // still deletes all of the current user's tasks and inserts none.
                if (task.isSucceed()) {
                    YNoteApplication ynote = YNoteApplication.getInstance();
                    DataSource datasource = ynote.getDataSource();
                    datasource.beginTransaction();
                    try {
                        datasource.deleteGtaskByUser(ynote.getUserId_2());
                        if (list != null) {
                            for (GtaskMeta meta : list) {
                                datasource.insertOrUpdateGtaskMeta(meta);
                            }
                        }
                        datasource.setTransactionSuccessful();
                        result = true;
                    } finally {
                        datasource.endTransaction();
                    }
                }
                return result;
            }
        };
        executeTask(true, innerTask);
    }


}
