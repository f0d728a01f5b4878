/*
 * Refreshes group-related data from the server for a logged-in user in one service run. This
 * covers organizations, the paid-org, paid-team and old-user flags, message settings and the group
 * list. It also covers recent group and P2P chat messages and the push-cancel state. The group
 * list and the last-cancelled-time update run with syncExecute; the other network tasks are
 * started with execute. Results are written through mDataSource, and several tasks report to
 * mTaskManager with a data-type code so other parts of the app can react.
 */
package com.youdao.note.service;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.ListGroupMember;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.push.PushMsgParserService;
import com.youdao.note.task.group.SyncRecentP2PMessageTask;
import com.youdao.note.task.local.UpdateLastCancelledTimeTask;
import com.youdao.note.task.network.GetVoiceGroupMessageTask;
import com.youdao.note.task.network.JudgePaidTeamUserTask;
import com.youdao.note.task.network.ListAllMessageSettingTask;
import com.youdao.note.task.network.ListGroupTask;
import com.youdao.note.task.network.ListRecentGroupChatMessageTask;
import com.youdao.note.task.network.QueryOldUserTask;
import com.youdao.note.task.network.org.JudgePaidOrgUserTask;
import com.youdao.note.task.network.org.ListOrgTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupPreloadService extends YNoteIntentService {

	@Override
	protected void onHandleIntent(Intent intent) {
		// When no user is logged in the whole refresh is skipped.
		if (mYNote.isLogin()) {
		    preloadAllOrgs();
		    judgePaidOrgUser();
		    judgePaidTeamUser();
		    judgeOldUser();
		    preloadAllMessageSetting();
		    
		    ListGroupTask lgTask = new ListGroupTask() {
		        @Override
		        protected void onSucceed(List<Group> result) {
		            saveGroupInfo(result);
		        }
		    };
		    // The group list is fetched with syncExecute, before the mDataSource.getAllGroups call
		    // below that chooses which groups to preload chat for.
		    lgTask.syncExecute();
		    
		    UpdateLastCancelledTimeTask updateLastCancelledTimeTask = new UpdateLastCancelledTimeTask();
		    updateLastCancelledTimeTask.syncExecute();
            boolean isSucceed = updateLastCancelledTimeTask.isSucceed();
            
            // try to download group chat messages
		    List<Group> allGroups = mDataSource.getAllGroups();
            // Group chat preloading needs both a successful last-cancelled-time update and at
            // least one stored group.
            if (isSucceed && allGroups != null && allGroups.size() > 0) {
                preloadAllGroupChatMsg(allGroups);
            }
            
            // try to get P2P messages
            preloadP2PChatMsg();
            
            // update push cancelled entity
            mYNote.getPushCancelManager().updatePushCancelledEntity();
		    // update push cancel chech interval
            mYNote.getPushCancelManager().updatePushCancelCheckInterval();
			
		}
	}
	
	/**
	 * Merges the server's group list into local storage, then deletes stored groups the server did
	 * not return. Id 0 is seeded into the kept set, so a stored group with id 0 is never deleted
	 * here. With local groups 1, 2, 5 and server groups 1, 2, group 5 is deleted; a null list
	 * deletes every group except id 0.
	 */
	private void saveGroupInfo(List<Group> groupList) {
	    HashSet<Long> idSet = new HashSet<Long>();
	    idSet.add((long) 0);
	    if (groupList != null) {
            for (Group group : groupList) {
                Group lg = mDataSource.getGroupById(group.getGroupID());
                
                if (lg != null) {
                    // Unread count and draft sync time come only from local storage, so the server
                    // copy is written back with them preserved.
                    group.setUnReadMsg(lg.getUnReadMsg());
                    group.setLatestSyncDraftTime(lg.getLatestSyncDraftTime());
                    // The later update time wins: local 1500 and server 1200 store 1500.
                    if (lg.getUpdateTime() > group.getUpdateTime()) {
                    	group.setUpdateTime(lg.getUpdateTime());
                    }
                }
                
                mDataSource.insertOrUpdateGroup(group);
                idSet.add(group.getGroupID());
            }
        }
        
        List<Group> groups = mDataSource.getAllGroups();
        for (Group group : groups) {
            if (!idSet.contains(group.getGroupID())) {
                mDataSource.deleteGroup(group);
            }
        }
	}
	
	public void preloadAllOrgs() {
        ListOrgTask orgListTask = new ListOrgTask() {
			@Override
			protected void onSucceed(List<Organization> result) {
				HashSet<Long> idSet = new HashSet<Long>();
				// All organizations are written in one transaction, which is committed only if
				// every insert completes.
				if (result != null && result.size() > 0) {
                    mDataSource.beginTransaction();
                    try {
				        for (Organization org : result) {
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
				List<Organization> orgs = mDataSource.getAllOrgs();
                // Any non-null result removes stored organizations missing from it, so an empty
                // list deletes them all, the same as a null result.
                if (result != null) {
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
			}
        };
        orgListTask.execute();
	}
	
	public void judgePaidOrgUser() {
        JudgePaidOrgUserTask judgePaidOrgUserTask = new JudgePaidOrgUserTask() {
            @Override
            protected void onSucceed(Boolean result) {
                if(result){
                	mYNote.setIsPaidOrgUser(true);
                } else {
                	mYNote.setIsPaidOrgUser(false);
                }
            }
        };
        judgePaidOrgUserTask.execute();
    }
	
	public void judgePaidTeamUser() {
        JudgePaidTeamUserTask judgePaidTeamUserTask = new JudgePaidTeamUserTask() {
            @Override
            protected void onSucceed(Boolean result) {
            	mYNote.setIsPaidTeamUser(result);
            	// After storing the flag, reports to mTaskManager with code 120, no data and
            	// success true.
            	mTaskManager.updateResult(120, null, true);
            }
        };
        judgePaidTeamUserTask.execute();
    }
	
    private void judgeOldUser() {
        QueryOldUserTask queryOldUserTask = new QueryOldUserTask() {
            @Override
            protected void onSucceed(Boolean result) {
                mYNote.setIsOldUser(result);
                // After storing the flag, reports with code 121 in the same way.
                mTaskManager.updateResult(121, null, true);
            }
        };
        queryOldUserTask.execute();
    }
    
	public void preloadAllMessageSetting() {
        ListAllMessageSettingTask messageSettingTask = new ListAllMessageSettingTask() {
            @Override
            protected void onSucceed(ListGroupMember result) {
                if (result != null && result.list != null) {
                    mDataSource.beginTransaction();
                    try {
                        for (int i = 0; i < result.list.size(); i++) {
                            GroupMember gm = result.list.get(i);
                            GroupMember lg = mDataSource.getGroupMemberMetaById(gm.getUserID(), gm.getGroupID());
                            // A new member meta is inserted whole; for one already stored, only
                            // its message setting is overwritten and its other fields stay as
                            // stored.
                            if (lg == null) {
                                mDataSource.insertOrUpdateGroupMemberMeta(gm);
                            } else {
                                lg.setMessageSetting(gm.getMessageSetting());
                                mDataSource.insertOrUpdateGroupMemberMeta(lg);
                            }
                        }
                        mDataSource.setTransactionSuccessful();
                        L.d(this, "preloadAllMessageSetting succeed");
                    } catch (Exception e) {
                        L.e(this, "preloadAllMessageSetting failed");
                        L.e(this, e);
                    } finally {
                        mDataSource.endTransaction();
                    }
                    // Sent for every non-null result, even when the transaction above failed and
                    // was rolled back.
                    mTaskManager.updateResult(Consts.DATA_TYPE.GROUP_PRELOAD_MY_STATE, null, true);
                }
            }
        };
        messageSettingTask.execute();
    }
    
    private void preloadAllGroupChatMsg(List<Group> groupList) {
        for (Group group : groupList) {
            preloadGroupChatMsg(group);
        }
    }
    
    private void preloadGroupChatMsg(Group group) {
        final long groupId = group.getGroupID();
        // Only groups with no cached chat messages are fetched, with a request built from 0 and
        // 20.
        if (!mDataSource.hasCachedGroupChatMsgInGroup(groupId)) {
            ListRecentGroupChatMessageTask task = new ListRecentGroupChatMessageTask(groupId, 0, 20) {
                @Override
                protected void handleResultBeforePostIfNeed(List<GroupChatMsg> msgList) {
                    if (msgList != null) {
                        GroupChatMsg msgToNotify = null;
                        long lastMsgTime = 0;
                        
                        List<GroupChatMsg> voiceMsgList = new ArrayList<GroupChatMsg>();
                        
                        mDataSource.beginTransaction();
                        try {
                            for (GroupChatMsg msg : msgList) {
                                if (!mYNote.getDataSource().hasGroupChatMsg(groupId, msg.getMsgID())) {
                                    // Messages already stored are skipped. Type 3 messages are set
                                    // aside and fetched one at a time after the transaction; the
                                    // others are inserted here.
                                    if (msg.getType() == 3) {
                                        voiceMsgList.add(msg);
                                    } else {
                                        long msgTime = msg.getMsgTime();
                                        if (mDataSource.insertOrUpdateGroupChatMsg(msg)) {
                                            // The notification candidate is the newest
                                            // successfully inserted message from another user.
                                            // With times 100 (own), 200 and 150 (others), the
                                            // candidate is the one at 200.
                                            if (lastMsgTime < msgTime && !mYNote.getUserId_2().equals(msg.getUser().getUserID())) {
                                                lastMsgTime = msgTime;
                                                msgToNotify = msg;
                                            }
                                        }
                                    }
                                }
                            }
                            mDataSource.setTransactionSuccessful();
                        } finally {
                            mDataSource.endTransaction();
                        }
                        
                        if (voiceMsgList.size() > 0) {
                            for (GroupChatMsg msg : voiceMsgList) {
                                // Storage is checked again before each fetch, and each fetch runs
                                // with syncExecute before the isFull test below.
                                if (!mYNote.getDataSource().hasGroupChatMsg(groupId, msg.getMsgID())) {
                                    final GroupChatMsg voiceMsg = msg;
                                    GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg) {
                                        @Override
                                        protected void onSucceed(File result) {
                                            mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                        }
                                        @Override
                                        protected void onFailed(Exception e) {
                                            // A failed fetch still stores the message, marked not
                                            // full, and the isFull test below keeps it from
                                            // becoming the candidate.
                                            voiceMsg.setFull(false);
                                            mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                        };
                                    };
                                    getVoiceTask.syncExecute();
                                    long msgTime = voiceMsg.getMsgTime();
                                    if (voiceMsg.isFull() && lastMsgTime < msgTime && !mYNote.getUserId_2().equals(voiceMsg.getUser().getUserID())) {
                                        lastMsgTime = msgTime;
                                        msgToNotify = voiceMsg;
                                    }
                                }
                            }
                        }
                        
                        // At most one notification is posted per group, for the newest qualifying
                        // message among both sets.
                        if (msgToNotify != null) {
                            PushMsgParserService.notifyGroupChatMsg(getApplicationContext(), msgToNotify);
                        }
                    }
                }
            };
            task.execute();
        }
    }
    
    private void preloadP2PChatMsg() {
        // P2P messages are synced by one task started with execute, independent of the group chat
        // preload result.
        SyncRecentP2PMessageTask syncTask = new SyncRecentP2PMessageTask();
        syncTask.execute();
    }

	public static void startDirectly(Context context) {
		Intent service = new Intent(context, GroupPreloadService.class);
		context.startService(service);
	}
}
