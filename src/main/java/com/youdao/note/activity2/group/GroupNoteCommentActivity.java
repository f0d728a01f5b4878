/*
 * Shows the comments on one group file and lets the user add, reply to and delete them. onCreate
 * starts a server pull and a loader that reads the cached comments in the background. onUpdate
 * receives the pull, add and delete results and restarts the loader. onLoadFinished then swaps in
 * the new list, updates the title and stored count, attaches the empty page once the first pull
 * has reported, and scrolls. Tapping a row opens CommentOptDialog, which calls back into
 * deleteComment or replyComment. The @ key opens a member picker whose result comes back through
 * onActivityResult.
 */
package com.youdao.note.activity2.group;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.BaseGroupComment;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.AddCommentLayout;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupNoteCommentActivity extends YNoteActivity implements LoaderManager.LoaderCallbacks<List<GroupFileComment>> {
	private GroupFileMeta mNoteMeta;
	private ListView mListView;
	private List<GroupFileComment> mDatas = new ArrayList<GroupFileComment>();
    private YNoteProgressDialog mIsLoadingPd;
    private CommentAdapter mAdapter;
    // Set to null once the empty view has been attached to the list
    private Boolean mFirstPullDone = false;
    private AddCommentLayout mAddCommentLayout;
    
    public static final String BUNDLE_SPECIFY_ID = "specifyId";
    /**
     * Taken from the member picker's "key_data_synced" result; while false, each picker launch
     * asks for a forced refresh from the server.
     */
    private boolean mHasCheckedGroupMembers = false;
    /**
     * Id of a comment to scroll to, read from the intent; 0 means none, and it is reset to 0 after
     * the first scroll to it.
     */
    private long mSpecifyId = 0;
    /**
     * Index of the mSpecifyId comment in the last loaded list, written by the background loader;
     * -1 means none or already used.
     */
    private int mSpecifiedPosition = -1;
    private boolean mScrollToTop = false;
    GroupFileComment mRepliedComment = null;
    /**
     * mRepliedComment and mAtTargets hold the last sent comment's context until its
     * GROUP_FILE_COMMENT_ADD result picks the watch-list action type and at-user ids.
     */
    String mAtTargets = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_note_comment);
		
		mNoteMeta = (GroupFileMeta) getIntent().getSerializableExtra("BUNDLE_GROUP_FILE_META");
		mSpecifyId = getIntent().getLongExtra(BUNDLE_SPECIFY_ID, 0);
		setYNoteTitle(getString(R.string.note_comment));
		
		initView();
		// The pull runs first so its progress dialog is decided from the cache count, while the
		// loader below shows whatever is already cached.
		pullNoteComment();
		updateDatas();
	}
	
	private void initView() {
		mListView = (ListView) findViewById(R.id.list);
		mListView.setSelector(R.drawable.list_item_bg_selector);
		UIUtilities.setNeverOverScroll(mListView);
		mAdapter = new CommentAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mAddCommentLayout.hideInputIME();
				// Returning false leaves the touch to the list, so scrolling and row clicks still
				// happen after the keyboard is hidden.
				return false;
			}
		});
		
		mAddCommentLayout = (AddCommentLayout) findViewById(R.id.add_comment_layout);
		mAddCommentLayout.setAddCommentListener(new AddCommentLayout.AddCommentListener() {

            @Override
            public void onAtKeyInput() {
                GroupNoteCommentActivity.this.onAtKeyInput();
            }

            @Override
            public void onSend(BaseGroupComment replyComment, String content, String atTargets) {
                // A null reply target means a new top-level comment; reply targets of any other
                // BaseGroupComment type are dropped without sending.
                if(replyComment == null || replyComment instanceof GroupFileComment)
                    GroupNoteCommentActivity.this.sendComment((GroupFileComment) replyComment, content, atTargets);
            }

            @Override
            public boolean shouldAddComment() {
                Group group = mDataSource.getGroupById(mNoteMeta.getGroupID());
                // Input is allowed only when neither the group nor its organization is expired.
                return !Group.checkGroupExpired(group, GroupNoteCommentActivity.this)
                        && !Group.checkOrgExpired(group, GroupNoteCommentActivity.this);
            }
        });
	}
	
	/**
	 * Returns true if either is expired; the group check runs only when the organization check
	 * returned false.
	 */
	private boolean checkOrgAndGroupExpired() {
        Group group = mDataSource.getGroupById(mNoteMeta.getGroupID());
        boolean result = Group.checkOrgExpired(group, this);
        if(!result)
            result = Group.checkGroupExpired(group, this);
        return result;
	}
	
	@Override
	public void onBackPressed() {
		// The comment layout gets the back key first; the activity closes only when the layout did
		// not consume it.
		if(!mAddCommentLayout.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	private void replyComment(GroupFileComment comment) {
		if(!checkOrgAndGroupExpired()) {
            mAddCommentLayout.replyComment(comment);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The progress dialog is dismissed here too, because a pull still in flight at destroy
		// time would otherwise leave it showing.
		if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
			mIsLoadingPd.dismiss();
		}
	}
	
	private void sendComment(GroupFileComment replyComment, String content, String atTargets) {
		// Parent id 0 marks a top-level comment, the same value the row binder tests to hide the
		// quoted parent.
		GroupFileComment comment = new GroupFileComment(content, mNoteMeta.getGroupID(), 
                mNoteMeta.getFileID(), replyComment == null ? 0 : replyComment.getId());
		mTaskManager.addGroupFileComment(this, comment, atTargets);
		mRepliedComment = replyComment;
		mAtTargets = atTargets;
	}
	
	private void deleteComment(final GroupFileComment comment) {
		if(!checkOrgAndGroupExpired()) {
	        mTaskManager.deleteGroupFileComment(this, comment);
	    }
	}
	
	private void pullNoteComment() {
		// The progress dialog appears only when nothing is cached for this file; it is closed on
		// the PULLED result or in onDestroy.
		int cacheCount = mDataSource.getGroupFileCommentCountByFileId(mNoteMeta.getFileID());
		if (cacheCount == 0) {
			mIsLoadingPd = new YNoteProgressDialog(this);
			mIsLoadingPd.show();
		}
		mTaskManager.pullGroupFileComment(mNoteMeta.getGroupID(), mNoteMeta.getFileID(), true);
	}
	
	private void updateDatas() {
		// Loader id 1 is the only loader; restarting it discards the old result so a fresh cursor
		// is read, while the first call just creates it.
		Loader<String> loader = getLoaderManager().getLoader(1);
		if(loader != null)
			getLoaderManager().restartLoader(1, null, this);
		else
			getLoaderManager().initLoader(1, null, this);
	}
	
	private void sendWLActionData(String actionType, String commentAtUserIds) {
		WatchListActionData actionData = new WatchListActionData();
		actionData.setActionType(actionType);
		// At-user ids are set only when non-empty, so delete actions and comments without mentions
		// carry none.
		if (!TextUtils.isEmpty(commentAtUserIds)) {
			actionData.setCommentAtUserIds(commentAtUserIds);
		}
		actionData.addFileId(mNoteMeta.getFileID());
		actionData.setGroupId(mNoteMeta.getGroupID());
		actionData.setOpTime(System.currentTimeMillis());
		// The acting user is always the signed-in user, not the comment's author.
		actionData.setSubjUserId(mYNote.getUserId_2());
		WatchListUtils.sendWatchListActionDataToServer(actionData);
	}
	
	private class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0 ? true : false;
		}

		@Override
		public GroupFileComment getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id; the position stands in, so ids change whenever the list is
			// reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.group_note_comment_item_view, parent, false);
				Holder holder = new Holder(convertView);
				convertView.setTag(holder);
			}
			
			final GroupFileComment comment = getItem(position);
			
			Holder holder = (Holder) convertView.getTag();
			holder.setComment(comment);
			
			// The listener is rebound on every getView so a recycled row acts on its current
			// comment; while the input view is open a tap only closes the input and opens no
			// dialog.
			convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAddCommentLayout.isInputView()) {
                        mAddCommentLayout.hideInputIME();
                        mAddCommentLayout.delayHideInputViews();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(CommentOptDialog.SELECTED_COMMENT, comment);
                        showDialog(CommentOptDialog.class, bundle);
                    }
                }
            });
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views in the view tag so recycled rows skip findViewById.
		 */
		private class Holder {
			UserPhotoImageView mHeadView;
			TextView mUserName;
			TextView mCommentDate;
			TextView mPreComment;
			TextView mCurComment;
			
			public Holder(View convertView) {
				mHeadView = (UserPhotoImageView) convertView.findViewById(R.id.head_image);
				mUserName = (TextView) convertView.findViewById(R.id.user_name);
				mCommentDate = (TextView) convertView.findViewById(R.id.comment_date);
				mPreComment = (TextView) convertView.findViewById(R.id.pre_comment);
				mCurComment = (TextView) convertView.findViewById(R.id.cur_comment);
			}
			
			public void setComment(final GroupFileComment comment) {
				mHeadView.load(comment.getCommenter());
				addHeadListener(comment.getCommenter());
				mUserName.setText(comment.getCommenter().getShownName());
				mCommentDate.setText(StringUtils.getPrettyTimeByToday(comment.getCreateTime()));
				// A deleted comment keeps its row with placeholder text, so replies to it stay in
				// place.
				if(comment.isDeleted()) {
					mCurComment.setText(R.string.comment_deleted);
				} else {
					mCurComment.setText(comment.getContent());
				}
				
				if(comment.getParentId() != 0) {
					mPreComment.setVisibility(View.VISIBLE);
					// The quoted parent is fetched from the data source on each bind; a missing or
					// deleted parent shows the deleted placeholder instead.
					GroupFileComment preComment = mDataSource.getGroupFileCommentById(comment.getParentId());
					if(preComment == null || preComment.isDeleted()) {
						mPreComment.setText(R.string.comment_deleted);
					} else {
						StringBuilder sb = new StringBuilder();
						// Quoted text is built as "name:content", e.g. a parent by Li saying "ok"
						// shows "Li:ok".
						sb.append(preComment.getCommenter().getShownName()).append(":");
						sb.append(preComment.getContent());
						mPreComment.setText(sb.toString());
					}
				} else {
					mPreComment.setVisibility(View.GONE);
				}
			}
		    
			/**
			 * Tapping an avatar opens a profile page; long-pressing another member's avatar
			 * inserts an @ mention, and long-pressing one's own avatar is consumed without effect.
			 */
			private void addHeadListener(final GroupUserMeta user) {
		        mHeadView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                handleUserHeadClick(user);
		            }
		        });
		        mHeadView.setOnLongClickListener(new View.OnLongClickListener() {
		            @Override
		            public boolean onLongClick(View v) {
		                handleUserHeadLongClick(user);
		                return true;
		            }
		        });
		    }
		}
	}
	
	private void handleUserHeadClick(GroupUserMeta user) {
	    // Comparing against the signed-in user's id picks the account page for oneself and the
	    // member page for anyone else.
	    if(user.getUserID().equals(mYNote.getUserId_2())) {
	        Intent intent = new Intent(GroupNoteCommentActivity.this, YDocAccountInfoActivity.class);
	        startActivity(intent);
	    } else {
	        Intent intent = new Intent(GroupNoteCommentActivity.this, GroupMemberActivity.class);
	        intent.putExtra("group_user_meta", user);
	        startActivity(intent);
	    }
	}
	
	private void handleUserHeadLongClick(GroupUserMeta user) {
	    if(!user.getUserID().equals(mYNote.getUserId_2())) {
	        mAddCommentLayout.setAtTarget(user);
        }
	}
	
	@Override
	public Loader<List<GroupFileComment>> onCreateLoader(int id, Bundle args) {
		// Reads every cached comment of the file in cursor order and records where the mSpecifyId
		// comment lands, e.g. a match on the third row sets mSpecifiedPosition to 2.
		return new AsyncTaskLoader<List<GroupFileComment>>(GroupNoteCommentActivity.this) {

			@Override
			public List<GroupFileComment> loadInBackground() {
				List<GroupFileComment> datas = new ArrayList<GroupFileComment>();
				Cursor cs = mDataSource.getAllGroupFileCommentsCursorByFileId(mNoteMeta
						.getFileID());
				if (cs != null) {
					try {
						while (cs.moveToNext()) {
							GroupFileComment cm = GroupFileComment.fromCursor(cs);
							datas.add(cm);
							// After the first scroll mSpecifyId is 0, and top-level comments also
							// have a parent of 0, but only the comment id is compared here, so no
							// later match occurs unless a comment has id 0.
							if(cm.getId() == mSpecifyId) {
								mSpecifiedPosition = datas.size() - 1;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cs.close();
					}
				}
				return datas;
			}
			
			@Override
            protected void onStartLoading() {
                // Forcing a load on every start means no cached result is reused, so each start
                // rereads the database.
                super.forceLoad();
            }
		};
	}
	
	@Override
	public void onLoadFinished(
			Loader<List<GroupFileComment>> loader,
			List<GroupFileComment> data) {
		// The adapter reads mDatas directly, so replacing the reference and notifying is enough to
		// refresh the rows.
		mDatas = data;
		int size = mDatas.size();
		setYNoteTitle(getString(R.string.n_note_comment, size));
		
		// The loaded count is passed on so the file's stored comment count matches the cache.
		mTaskManager.updateGroupFileCommentsNum(mNoteMeta.getFileID(), size);

		mAdapter.notifyDataSetChanged();
		
		// The empty page is attached only after the first pull reports, so an empty cache does not
		// show the empty page before the server answers.
		if(mFirstPullDone != null && mFirstPullDone) {
			View empty = findViewById(R.id.empty_page); 
			empty.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mAddCommentLayout.hideInputIME();
					mAddCommentLayout.delayHideInputViews();
					return false;
				}
			});
			mListView.setEmptyView(empty);
			
			mFirstPullDone = null;
		}
		
		if(size > 0) {
			// A just-added comment wins over a requested comment: the list goes to the top and the
			// specified position stays pending for a later load.
			if(mScrollToTop) {
				mListView.setSelectionFromTop(0, 0);
				mScrollToTop = false;
			} else if(mSpecifiedPosition >= 0) {
				mListView.setSelectionFromTop(mSpecifiedPosition, 0);
				mSpecifyId = 0;
				mSpecifiedPosition = -1;
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<GroupFileComment>> loader) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(this, "OnActivityResult called.");

		switch (requestCode) {
			// The sync flag is recorded even when the picker is cancelled; a selected user is
			// applied only on RESULT_OK with a non-empty id.
			case ActivityConsts.REQUEST_CODE.REQ_SELECT_AT_MEMBER:
				if(data != null) {
					if(data.hasExtra("key_data_synced")) {
						mHasCheckedGroupMembers = data.getBooleanExtra("key_data_synced", false);
					}
					if(resultCode == RESULT_OK) {
						String targetUserId = data.getStringExtra("key_selected_userid");
						if(!TextUtils.isEmpty(targetUserId)) {
							onAtTargetUserSelected(targetUserId);
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    public void onUpdate(int type, BaseData data, boolean succeed) {
        switch (type) {
        case Consts.DATA_TYPE.GROUP_FILE_COMMENT_PULLED:
            if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
                mIsLoadingPd.dismiss();
            }
                // The first pull result reloads the list even on failure so the empty page gets
                // attached; later pulls reload only on success.
                if(mFirstPullDone != null && !mFirstPullDone) {
                    mFirstPullDone = true;
                    updateDatas();
                }
                else if(succeed)
                    updateDatas();
            break;
        case Consts.DATA_TYPE.GROUP_FILE_COMMENT_ADD:
            // The list is reloaded and scrolled to the top whether or not the add succeeded;
            // logging and the watch-list action happen only on success.
            mScrollToTop = true;
            updateDatas();
            if (succeed) {
            	mLogRecorder.addTime("AddcommentTimes");
            	mLogReporter.addLog(LogType.ACTION, "Addcomment");
            	sendWLActionData(
            			mRepliedComment != null ? "FILE_COMMENT_REPLY"
            					: "FILE_COMMENT", mAtTargets);
            	mRepliedComment = null;
            	mAtTargets = null;
            }
            break;
        case Consts.DATA_TYPE.GROUP_FILE_COMMENT_DELETE:
            // On delete, the list always reloads, and only a successful delete is reported to the
            // watch list.
            updateDatas();
            if (succeed) {
                sendWLActionData("FILE_DELETE_COMMENT", null);
            }
            break;
        default:
        	break;
        }
    }
    
    /**
     * Offers a single action for the tapped comment: delete for the user's own comment, reply for
     * anyone else's. The comment arrives serialized in the arguments under SELECTED_COMMENT.
     */
    public static class CommentOptDialog extends YNoteDialogFragment {
    	public static final String SELECTED_COMMENT = "select_comment";
    	private GroupFileComment mComment;
    	
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		mComment = (GroupFileComment) getArguments().getSerializable(SELECTED_COMMENT);
    	}
    	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Ownership is decided by comparing the commenter's id with the signed-in user's id,
			// as in the avatar handlers.
			final boolean isMyCmt = mComment.getCommenter().getUserID().equals(mYNote.getUserId_2());
			
	        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                Activity activity = getActivity();
	                // The action is taken only when the dialog is hosted by this activity; in any
	                // other host the tap just dismisses it.
	                if(activity instanceof GroupNoteCommentActivity) {
	                	GroupNoteCommentActivity cmtActivity = (GroupNoteCommentActivity) activity;
	                	if(isMyCmt) {
	                		cmtActivity.deleteComment(mComment);
	                	} else {
	                		cmtActivity.replyComment(mComment);
	                	}
	                }
	            }
	        };
	        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(
	                getActivity(), YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
	        // The list holds one item and -1 leaves it unselected, so a tap on it fires
	        // itemListener directly.
	        builder.setSingleChoiceItems(new String[]{isMyCmt ? getString(R.string.delete) : 
		            getString(R.string.reply)}, -1, itemListener);
	        builder.setNegativeButton(R.string.cancel, cancelListener);
	        return builder.create();
		}
    	
    }
    
    private void onAtKeyInput() {
        Intent intent = new Intent(this, SelectGroupMemberActivity.class);
        intent.putExtra("groupId", mNoteMeta.getGroupID());
        // Until a picker run has reported its member data as synced, the picker is asked to
        // refresh members from the server.
        if(!mHasCheckedGroupMembers)
            intent.putExtra("key_force_refresh_from_server", true);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.REQ_SELECT_AT_MEMBER);
    }
    
    private void onAtTargetUserSelected(String userId) {
        // The user id string goes to the layout's id-based overload, while the avatar long press
        // passes the full member object.
        mAddCommentLayout.setAtTarget(userId);
    }
    
}
