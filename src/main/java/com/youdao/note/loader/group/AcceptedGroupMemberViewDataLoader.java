/*
 * Loads the accepted members of one group for display, refreshing them from the server first when
 * the network is up and the group exists locally. loadInBackground runs on a worker thread and
 * calls syncAcceptedGroupMember. That method fetches members together with their user records,
 * then saveGroupMembers and saveGroupUsers write them to the DataSource. The returned list is
 * always read back from the local store, never taken straight from the server response. An
 * optional IDataPreHandler can reshape that list before it reaches the caller.
 */
package com.youdao.note.loader.group;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.ListGroupMemberAndUserTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AcceptedGroupMemberViewDataLoader extends
		AsyncTaskLoader<List<GroupMemberViewData>> {
	
	private long mGroupId;
	private IDataPreHandler mPreHandler;
	private boolean mForceRefreshFromServer;

	public AcceptedGroupMemberViewDataLoader(Context context, long groupId, IDataPreHandler handler, boolean forceRefreshFromServer) {
		super(context);
		
		this.mGroupId = groupId;
		this.mPreHandler = handler;
		this.mForceRefreshFromServer = forceRefreshFromServer;
	}

	@Override
	public List<GroupMemberViewData> loadInBackground() {
		
		List<GroupMemberViewData> data = null;
		final YNoteApplication app = YNoteApplication.getInstance();
		DataSource dataSource = app.getDataSource();
		// Stays false when offline or when the group is not in the local store, so a forced
		// refresh then returns null.
		boolean syncDataFromServerSucc = false;

		if(app.isNetworkAvailable()) {
			Group group = dataSource.getGroupById(mGroupId);
			if (group != null) {
				syncDataFromServerSucc = syncAcceptedGroupMember(dataSource, mGroupId, app.getUserId_2());
			}

		} else {
			// Toasts must be shown on the main thread, and this method runs on a loader worker
			// thread.
			ThreadUtils.executeInMainThread(new Runnable() {
				
				@Override
				public void run() {
					UIUtilities.showToast(app, R.string.network_error);
				}
			});
		
		}
		
		// 在强制刷新 但是刷新失败的时候，返回空数据
		if(!mForceRefreshFromServer || syncDataFromServerSucc ) {
			// The second argument true limits the read to accepted members, matching the rows the
			// sync just saved.
			data = dataSource.getGroupMemberViewDataById(this.mGroupId, true);
			if (data != null && mPreHandler != null) {
				data = mPreHandler.preHandle(data);
			}
		}

		return data;
	}

	@Override
	protected void onStartLoading() {

		super.onStartLoading();
		// No result is cached, so every start reloads from the store and resyncs with the server.
		forceLoad();
	}
	
	/**
	 * Returns true whenever there is a member list to save, even an empty one. Exceptions inside
	 * saveGroupMembers are logged there and do not change the result.
	 */
	private synchronized boolean syncAcceptedGroupMember(DataSource dataSource, long groupId, String currentUserId) {
		
		ListGroupMemberAndUserTask membersTask = new ListGroupMemberAndUserTask(groupId);
		List<GroupMemberViewData> syncData = membersTask.syncExecute();
		if (!membersTask.isSucceed())  {
			Exception e = membersTask.getException();
			if (e != null) {
				// A group-member-not-exist error becomes an empty list, so the save below clears
				// the local accepted members instead of reporting failure.
				if (ServerExceptionUtils.isGroupMemberNotExist(e)) {
					syncData = new ArrayList<GroupMemberViewData>();
				}
			}
		}
		
		if(syncData != null) {
			List<GroupMember> members = new ArrayList<GroupMember>();
			List<GroupUserMeta> users = new ArrayList<GroupUserMeta>();
			if(syncData.size() > 0) {
				for(GroupMemberViewData data : syncData) {
					members.add(data.member);
					users.add(data.user);
				}
			}
			saveGroupMembers(dataSource, groupId, members, true, currentUserId);
			saveGroupUsers(dataSource, users);
			return true;
		} else {
			return false;
		}
	}
	
	private void saveGroupMembers(final DataSource dataSource, long groupId, List<GroupMember> members, 
			boolean accepted, String currentUserId) {
		try {
			// Local rows are read before they are deleted because the current user's message
			// settings are kept from the local copy.
			List<GroupMember> localMembers = dataSource.getAllGroupMemberByGroupId(groupId, accepted);
			// keep the local modification of message mode for current user
			if(localMembers != null && localMembers.size() > 0) {
				HashMap<String, GroupMember> map = new HashMap<String, GroupMember>();
				for(GroupMember member : localMembers) {
					map.put(member.getUserID(), member);
				}
				for(GroupMember member : members) {
					if (map.containsKey(member.getUserID())) {
						GroupMember lm = map.get(member.getUserID());
						// Only the current user keeps the local message setting and notification
						// mode; every other member takes the server values.
						if (member.getUserID().equals(currentUserId)) {
							member.setMessageSetting(lm.getMessageSetting());
							member.setMessageNotifiactionMode(lm.getMessageNotificationMode());
						}
					}
				}
				// Old rows are deleted only when some existed, and the delete runs outside the
				// insert transaction below. If an insert then throws, the deleted rows stay
				// deleted and the error is only logged.
				dataSource.deleteAllGroupMemberMetaByGroupId(groupId, accepted);
			}
			if(members != null && members.size() > 0) {
				dataSource.beginTransaction();
				try {
					for(GroupMember member : members) {
						// Every saved row is stamped with the accepted flag so the
						// accepted-filtered read in loadInBackground finds it.
						member.setAccepted(accepted);
						dataSource.insertOrUpdateGroupMemberMeta(member);
					}
					dataSource.setTransactionSuccessful();
				} finally {
					dataSource.endTransaction();
				}
			}
		} catch(Exception e) {
			L.e(this, e);
		}
	}
	
	private void saveGroupUsers(DataSource dataSource, List<GroupUserMeta> users) {
		dataSource.beginTransaction();
		try {
			// All users are refreshed inside one transaction; on an exception it is logged and
			// endTransaction runs without setTransactionSuccessful.
			for(int i=0; i<users.size(); i++) {
				GroupUserMeta user = users.get(i);
				GroupUserMeta.refreshGroupUserMeta(user);
			}
            dataSource.setTransactionSuccessful();
        } catch(Exception e) {
            L.e(this, e);
        } finally {
            dataSource.endTransaction();
        }
	}
	
	/**
	 * Hook that can filter or reorder the member list after it is read locally; it is skipped when
	 * that read returns null.
	 */
	public static interface IDataPreHandler {
		public List<GroupMemberViewData> preHandle(List<GroupMemberViewData> data);
	}
}
