/*
 * Shows one group's settings screen: a member list sitting between a header and a footer. The
 * footer holds the group's name, number, description, join rule, photo, organisation, the user's
 * notification mode and an exit or dismiss button. Data arrives in two passes from initDataAndUI:
 * a background read of the local data source, then four server refresh tasks whose callbacks
 * return through onUpdate and meet in checkIsAllUpdateFinished. Edits start a task and show a
 * matching progress dialog, and the update callbacks check which dialog is showing to decide how
 * to treat the reply. The show* methods redraw parts of the screen from the shared mGroup,
 * mCurMember and mUserList fields, and role checks decide which footer rows can be edited.
 */
package com.youdao.note.activity2.group;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.group.GroupPhotoImageView;
import com.youdao.note.ui.group.GroupUserAdapter;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.image.PhotoChooser;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Acts as its own click listener, member-row listener and photo-chooser listener, so footer rows,
 * adapter rows and the photo flow all report back into this activity.
 */
public class GroupManageActivity extends LockableActivity implements
        View.OnClickListener, ActivityConsts.INTENT_EXTRA,
        GroupUserAdapter.OnUserClickListener, PhotoChooser.PhotoChooseListener {

    /**
     * Passed as the last two arguments of setCropParams in onCreate.
     */
    private static final int GROUP_PHOTO_LEN = 96;

    private static final int ITEM_NUM_FOR_FOUNDER_OR_MANAGER = 38;
    private static final int ITEM_NUM_FOR_MEMBER = 39;

    /**
     * Current group. It is first taken from the launching intent, then replaced by the local
     * reread, by onGroupRefresh, by onGroupUpdate and by onGroupMemberRemoved.
     */
    private Group mGroup;
    /**
     * The signed-in user's own membership record in this group. It is null until the local read or
     * the my-state refresh supplies it, and several methods skip their work while it is null.
     */
    private GroupMember mCurMember;
    private PhotoChooser mPhotoChooser;

    private GroupUserAdapter mGroupAdapter;
    /**
     * Rows shown by mGroupAdapter. showUserInfo sorts this list in place, and member removal and
     * role changes edit it in place.
     */
    private List<GroupMemberViewData> mUserList;

    private ListView mGroupListView;

    private TextView mNameText;
    private TextView mIdText;
    private TextView mIdentityText;
    private TextView mDescText;
    private TextView mCheckAllUserArea;
    private TextView mMsgSettingText;
    private TextView mGroupOrgNameView;

    private GroupPhotoImageView mPhotoImageView;
    private GroupFontPhotoImageView mFontIconImageView;
    private ImageView mOrgGroupFlagView;

    private Button mExitGroupBtn;

    private View mNameArea;
    private View mDescArea;
    private View mIdentityArea;
    private View mPhotoImageArea;
    private View mMsgSettingArea;
    private View mGroupOrgArea;

    private View mNameArrow;
    private View mDescArrow;
    private View mIdentityArrow;
    private View mPhotoImageArrow;

    /**
     * One dialog per kind of operation. Each callback dismisses its own dialog, and onGroupUpdate
     * uses whichever dialog is showing to tell a photo upload from a field edit.
     */
    private YNoteProgressDialog mIsLoadingPd;
    private YNoteProgressDialog mIsModifyingPd;
    private YNoteProgressDialog mIsRemovingPd;
    private YNoteProgressDialog mIsExitingPd;
    private YNoteProgressDialog mIsRemovingMemberPd;
    private ProgressDialog mIsUploadingPd;

    private YNoteDialogFragment mChooseIdentityDialog;

    /**
     * Path of the converted JPEG being uploaded. onGroupUpdate copies it into the group info cache
     * once the server accepts it, then deletes it.
     */
    private String mTmpUploadFile;

    /**
     * Records whether the current refresh showed the loading dialog. Failure toasts in
     * checkIsAllUpdateFinished appear only when it is set.
     */
    private boolean isShowLoading = false;
    /**
     * Completion and outcome flags for the four server refreshes started by initDataAndUI. All ten
     * are cleared before the tasks start, and the four callbacks set them again.
     */
    private boolean isGroupNotExist = false;
    private boolean isUserNotInGroup = false;
    private boolean isGroupFinished = false;
    private boolean isCheckMyStateFinished = false;
    private boolean isAcceptMemberFinished = false;
    private boolean isInviteMemberFinished = false;
    private boolean isGroupSucceed = false;
    private boolean isCheckMyStateSucceed = false;
    private boolean isAcceptMemberSucceed = false;
    private boolean isInviteMemberSucceed = false;

    /**
     * The same object is handed to the my-state, accepted-member and invited-member refresh tasks,
     * so those three tasks share one lock.
     */
    private Object mGroupMemberWriteLock = new Object();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The footer views must be found before listeners are attached, and
        // the dialogs must exist before initDataAndUI can show or dismiss mIsLoadingPd.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_manage);
        initListView();
        initListener();
        initDialog();
        mPhotoChooser = new PhotoChooser(this, this);
        mPhotoChooser.setCropParams(1, 1, GROUP_PHOTO_LEN, GROUP_PHOTO_LEN);
        NetworkUtils.checkNetwork();
        // The group passed under "group" supplies the ID for every later local read and server
        // task. The title shows its member count before any fresh data arrives.
        mGroup = (Group) getIntent().getSerializableExtra("group");
        setYNoteTitle(String.format(getString(R.string.group_info_format), mGroup.getMemberCount()));
        // Rereads local data, then asks the server, without the loading dialog. Because
        // isShowLoading ends up false, a failed first refresh shows no toast.
        initDataAndUI(false, true, true);
    }

    @Override
    public void finish() {
        // Returns the group as it is currently stored locally, so edits made on this screen reach
        // the calling screen through the activity result.
        try {
            Group newGroup = mDataSource.getGroupById(mGroup.getGroupID());
            if (mGroup != null) {
                Intent intent = new Intent();
                intent.putExtra("group", newGroup);
                setResult(Activity.RESULT_OK, intent);
            }
        } catch (Exception e) {
            L.e(this, e);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses every progress dialog so none stays attached to the window of the destroyed
        // activity.
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
            if (mIsModifyingPd != null) {
                mIsModifyingPd.dismiss();
            }
            if (mIsExitingPd != null) {
                mIsExitingPd.dismiss();
            }
            if (mIsRemovingPd != null) {
                mIsRemovingPd.dismiss();
            }
            if (mIsRemovingMemberPd != null) {
                mIsRemovingMemberPd.dismiss();
            }
            if (mIsUploadingPd != null) {
                mIsUploadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the photo chooser handle its own camera, gallery and crop results first. Its
        // callbacks end in onChoosePhotoSucceed or onChoosePhotoFailed.
        mPhotoChooser.onActivityResult(requestCode, resultCode, data);
        // OPEN_ADD_MEMBER is the request code used by onAddMember. Only the member lists need
        // reloading, from the server.
        if (requestCode == ActivityConsts.REQUEST_CODE.OPEN_ADD_MEMBER) {
            refreshDataAndUI(false, false, true);
        } else if (requestCode == ActivityConsts.REQUEST_CODE.GROUP_NOTIFICATION_SETTING) {
            // 自己设置群通知
            int msgSetting = data.getIntExtra("group_notification_mode",
                    mCurMember.getMessageSetting());
            // The member record is changed locally before the server call. onMyStateInGroupUpdate
            // then stores it on success, or reloads the stored record on failure.
            if (msgSetting != mCurMember.getMessageSetting()) {
                if (NetworkUtils.checkNetwork()
                        && mCurMember != null) {
                    mCurMember.setMessageSetting(msgSetting);
                    updateMsgSetting();
                }
            }
        }
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        // Subscribes to the group-user update broadcast, which onBroadcast routes to
        // onBroadcastGroupUserUpdated.
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.GROUP_USER_UPDATED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.youdao.note.action.GROUP_USER_UPDATED".equals(action)) {
            onBroadcastGroupUserUpdated(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click through this listener is dropped when checkNetwork reports no network.
        if (!NetworkUtils.checkNetwork()) {
            return;
        }

        // Viewing all members and exiting the group stay possible in an expired organisation or
        // group. Every other row is stopped here when either expiry check reports true.
        if (view.getId() != R.id.check_all_group_user_area
                && view.getId() != R.id.exit_group_btn
                && Group.checkOrgExpired(mGroup, this)) {
            return;
        }

        if (view.getId() != R.id.check_all_group_user_area
                && view.getId() != R.id.exit_group_btn
                && Group.checkGroupExpired(mGroup, this)) {
            return;
        }

        switch (view.getId()) {
            case R.id.msg_setting_area:
                onMsgSettingClicked();
                break;

            case R.id.group_name_area:
                onModifyGroupNameClicked();
                break;

            case R.id.group_desc_area:
                onDescClicked();
                break;

            case R.id.exit_group_btn:
                onExitGroupBtnClicked();
                break;

            case R.id.check_all_group_user_area:
                onCheckAllGroupUserClicked();
                break;

            case R.id.group_head_image_area:
                onHeadImageClicked();
                break;

            case R.id.identity_area:
                onIdentityClicked();
                break;

            default:
                break;
        }
    }

    /**
     * Routes task and event results by data type. Member-list updates reread local data only. The
     * MSG_ types come from pushed events and are handled on the main thread through mHandler.
     */
    @Override
    public void onUpdate(int type, BaseData data, boolean succeed) {
        super.onUpdate(type, data, succeed);
        switch (type) {
            case Consts.DATA_TYPE.GROUP_UPDATE:
                onGroupUpdate(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_REFRESH:
                onGroupRefresh(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_REMOVED:
                onGroupRemoved(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_EXIT:
                onGroupExit(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_USER_UPDATE:
                // Reloads group, membership and member list from the local store and redraws,
                // without contacting the server and without a loading dialog.
                refreshDataAndUI(false, true, false);
                break;

            case Consts.DATA_TYPE.GROUP_USER_REFRESH:
                refreshDataAndUI(false, true, false);
                break;

            case Consts.DATA_TYPE.GROUP_MY_STATE_UPDATE:
                onMyStateInGroupUpdate(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_MY_STATE_REFRESH:
                onMyStateInGroupRefresh(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_MEMBER_ACCEPTED_REFRESH:
                onAcceptMemberRefresh(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_MEMBER_INVITE_REFRESH:
                onInviteMemberRefresh(data, succeed);
                break;

            case Consts.DATA_TYPE.GROUP_MEMBER_REMOVED:
                onGroupMemberRemoved(data, succeed);
                break;

            case Consts.DATA_TYPE.MSG_GROUP_REMOVED:
                onEventMsgOfGroupRemoved(data, succeed);
                break;

            case Consts.DATA_TYPE.MSG_MEMBER_REMOVE:
                onEventMsgOfMemberRemove(data, succeed);
                break;

            case Consts.DATA_TYPE.MSG_MEMBER_ROLE:
                onEventMsgOfRoleChanged(data, succeed);
                break;

            case Consts.DATA_TYPE.MSG_MY_STATE_CHANGE:
                onEventMsgOfMyStateChanged(data, succeed);
                break;

            default:
                break;
        }
    }

    private void initListView() {
        // Most controls live in the list footer, so the member rows scroll between the header and
        // the settings. Every field below is looked up in the footer view, not the activity
        // layout.
        mGroupListView = (ListView) findViewById(R.id.user_list);
        View headerView = LayoutInflater.from(this).inflate(R.layout.group_manage_header, null);
        View footerView = LayoutInflater.from(this).inflate(R.layout.group_manage_footer, null);
        YNoteFontManager.setTypeface(footerView);
        mGroupListView.addHeaderView(headerView);
        mGroupListView.addFooterView(footerView);
        UIUtilities.setNeverOverScroll(mGroupListView);
        mCheckAllUserArea = (TextView) footerView
                .findViewById(R.id.check_all_group_user_area);
        mNameArea = footerView.findViewById(R.id.group_name_area);
        mDescArea = footerView.findViewById(R.id.group_desc_area);
        mIdentityArea = footerView.findViewById(R.id.identity_area);
        mPhotoImageArea = footerView.findViewById(R.id.group_head_image_area);
        mMsgSettingArea = footerView.findViewById(R.id.msg_setting_area);
        mNameText = (TextView) footerView.findViewById(R.id.group_name_text);
        mIdText = (TextView) footerView.findViewById(R.id.group_id);
        mDescText = (TextView) footerView.findViewById(R.id.group_desc_text);
        mIdentityText = (TextView) footerView.findViewById(R.id.identity_text);
        mPhotoImageView = (GroupPhotoImageView) footerView
                .findViewById(R.id.head_image);
        mFontIconImageView = (GroupFontPhotoImageView) footerView
                .findViewById(R.id.font_head_view);
        mOrgGroupFlagView = (ImageView) footerView.findViewById(R.id.flag_org);
        mNameArrow = footerView.findViewById(R.id.group_name_arrow);
        mDescArrow = footerView.findViewById(R.id.group_desc_arrow);
        mPhotoImageArrow = footerView.findViewById(R.id.group_head_image_arrow);
        mIdentityArrow = footerView.findViewById(R.id.group_identity_arrow);
        mMsgSettingText = (TextView) footerView.findViewById(R.id.msg_setting_text);
        mExitGroupBtn = (Button) footerView.findViewById(R.id.exit_group_btn);
        mGroupOrgArea = footerView.findViewById(R.id.group_org_area);
        mGroupOrgNameView = (TextView) footerView.findViewById(R.id.group_org);
    }

    private void initListener() {
        // The photo row is not registered here. showOrHideGroupInfoUI attaches or removes
        // listeners on the four editable rows according to the user's role.
        mCheckAllUserArea.setOnClickListener(this);
        mNameArea.setOnClickListener(this);
        mIdentityArea.setOnClickListener(this);
        mDescArea.setOnClickListener(this);
        mMsgSettingArea.setOnClickListener(this);
        mExitGroupBtn.setOnClickListener(this);
    }

    private void initDialog() {
        // No dialog can be cancelled by the user, so each one stays up until its callback or
        // onDestroy dismisses it.
        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);

        mIsModifyingPd = new YNoteProgressDialog(this);
        mIsModifyingPd.setMessage(getString(R.string.is_saving_modification));
        mIsModifyingPd.setCancelable(false);

        mIsRemovingPd = new YNoteProgressDialog(this);
        mIsRemovingPd.setMessage(getString(R.string.is_removing_group));
        mIsRemovingPd.setCancelable(false);

        mIsExitingPd = new YNoteProgressDialog(this);
        mIsExitingPd.setMessage(getString(R.string.is_exiting_group));
        mIsExitingPd.setCancelable(false);

        mIsRemovingMemberPd = new YNoteProgressDialog(this);
        mIsRemovingMemberPd.setMessage(getString(R.string.is_removing_group_member));
        mIsRemovingMemberPd.setCancelable(false);

        mIsUploadingPd = new YNoteProgressDialog(this);
        mIsUploadingPd.setCancelable(false);
        mIsUploadingPd.setMessage(getString(R.string.upload_running));
    }

    /**
     * Compares the broadcast user with every row by user ID, alias or photo, and calls
     * updateSingleUser once for each matching row. Failures such as a missing extra or a list not
     * yet loaded are only logged.
     */
    private void onBroadcastGroupUserUpdated(Intent intent) {
        try {
            GroupUserMeta user = (GroupUserMeta) intent
                    .getSerializableExtra("group_user_meta");
            String userId = user.getUserID();
            String aliasName = user.getAliasName();
            String photo = user.getPhoto();

            for (GroupMemberViewData viewData : mUserList) {
                GroupUserMeta userMeta = viewData.user;
                if (userMeta.getUserID().equals(userId)
                        || userMeta.getAliasName().equals(aliasName)
                        || userMeta.getPhoto().equals(photo)) {
                    mGroupAdapter.updateSingleUser(user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e(this, e);
        }
    }

    /**
     * Callback of the group refresh started by initDataAndUI. It records the outcome and whether
     * the server reported the group gone, then lets checkIsAllUpdateFinished decide what to show.
     */
    private void onGroupRefresh(BaseData data, boolean succeed) {
        if (succeed) {
            L.d(this, "onGroupRefresh succeed.");
            try {
                mGroup = (Group) data;
                showGroupInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            L.d(this, "onGroupRefresh failed.");
            // This flag is what makes checkIsAllUpdateFinished choose the group_is_deleted toast.
            if (ServerExceptionUtils.isGroupNotExist(data)) {
                isGroupNotExist = true;
            }
        }
        isGroupSucceed = succeed;
        isGroupFinished = true;
        checkIsAllUpdateFinished();
    }

    /**
     * Callback of the my-state refresh, also reused for pushed my-state changes. On success it
     * redraws the role-dependent rows, the notification mode and the exit button from the new
     * record.
     */
    private void onMyStateInGroupRefresh(BaseData data, boolean succeed) {
        if (succeed) {
            L.d(this, "onSelfGroupMemberRefresh succeed.");
            try {
                mCurMember = (GroupMember) data;
                showOrHideGroupInfoUI();
                showMsgInfo();
                showExitBtn();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            L.d(this, "onSelfGroupMemberRefresh failed.");
            // A user no longer in the group is reported later as cur_group_member_deleted, unless
            // the group itself is gone.
            if (ServerExceptionUtils.isUserNotInGroup(data)) {
                isUserNotInGroup = true;
            }
        }
        isCheckMyStateSucceed = succeed;
        isCheckMyStateFinished = true;
        checkIsAllUpdateFinished();
    }

    /**
     * The accepted-member result carries no data used here. checkIsAllUpdateFinished rereads the
     * member list from the local store once both member refreshes have succeeded.
     */
    private void onAcceptMemberRefresh(BaseData data, boolean succeed) {
        if (succeed) {
            L.d(this, "onAcceptMemberRefresh succeed.");
        } else {
            L.d(this, "onAcceptMemberRefresh failed.");
            if (ServerExceptionUtils.isUserNotInGroup(data)) {
                isUserNotInGroup = true;
            }
        }
        isAcceptMemberSucceed = succeed;
        isAcceptMemberFinished = true;
        checkIsAllUpdateFinished();
    }

    /**
     * Counterpart of onAcceptMemberRefresh for invited members. Both set their flags the same way
     * and can both raise isUserNotInGroup.
     */
    private void onInviteMemberRefresh(BaseData data, boolean succeed) {
        if (succeed) {
            L.d(this, "onInviteMemberRefresh succeed.");
        } else {
            L.d(this, "onInviteMemberRefresh failed.");
            if (ServerExceptionUtils.isUserNotInGroup(data)) {
                isUserNotInGroup = true;
            }
        }
        isInviteMemberSucceed = succeed;
        isInviteMemberFinished = true;
        checkIsAllUpdateFinished();
    }

    /**
     * Handles server replies to updateGroup. Replies for another group are ignored, while data
     * that is not a Group, null included, passes this filter. The showing dialog picks the branch:
     * upload dialog means a photo change, modify dialog means a field edit, and neither means a
     * background refresh.
     */
    private void onGroupUpdate(BaseData data, boolean succeed) {
        if (data != null && data instanceof Group) {
            if (mGroup != null) {
                Group group = (Group) data;
                // Group IDs are compared as numbers; the ID is read as a long in showGroupInfo.
                if (group.getGroupID() != mGroup.getGroupID()) {
                    return;
                }
            }
        }
        // 上传头像
        if (mIsUploadingPd != null && mIsUploadingPd.isShowing()) {
            mIsUploadingPd.dismiss();
            if (succeed) {
                L.d(this, "onGroupUpdate succeed. upload photo.");
                try {
                    mGroup = (Group) data;
                    // Copies the uploaded JPEG into the local cache at the group's photo path, so
                    // the photo view can load it from disk. It then deletes both the converted
                    // file and the chooser's temporary file.
                    String destFileName = mDataSource.getGroupInfoCache()
                                    .getAbsolutePath(mGroup.genPhotoRelativePath());
                    FileUtils.copyFile(mTmpUploadFile, destFileName);
                    FileUtils.deleteFile(mTmpUploadFile);
                    mPhotoChooser.clearTmpFile();
                    showGroupInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtilities.showToast(this, R.string.upload_failed);
                }
            } else {
                L.d(this, "onGroupUpdate failed. upload photo.");
                // On a failed upload the chooser's temporary files are cleared, but mGroup and the
                // displayed photo keep their previous state.
                mPhotoChooser.clearTmpFile();
                UIUtilities.showToast(this, R.string.upload_failed);
            }
        } else if (mIsModifyingPd != null && mIsModifyingPd.isShowing()) {  // 编辑群信息
            mIsModifyingPd.dismiss();
            if (succeed) {
                L.d(this, "onGroupUpdate succeed.");
                try {
                    mGroup = (Group) data;
                    showGroupInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtilities.showToast(this, R.string.modify_failed);
                }
            } else {
                L.d(this, "onGroupUpdate failed.");
                UIUtilities.showToast(this, R.string.modify_failed);
            }
        } else {  // 后台自动刷新
            // A background refresh that fails changes nothing and shows nothing.
            if (succeed) {
                try {
                    mGroup = (Group) data;
                    showGroupInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callback of updateMyStateInGroup. Success stores the record already changed in
     * onActivityResult; failure replaces it with the stored record, so the screen returns to the
     * previous mode.
     */
    private void onMyStateInGroupUpdate(BaseData data, boolean succeed) {
        if (succeed) {
            L.d(this, "onSelfGroupMemberUpdate succeed.");
            try {
                mDataSource.insertOrUpdateGroupMemberMeta(mCurMember);
                showMsgInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            L.d(this, "onSelfGroupMemberUpdate failed.");
            try {
                mCurMember = mDataSource.getGroupMemberMetaById(
                        mYNote.getUserId_2(), mGroup.getGroupID());
                showMsgInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The failure toast appears only when the server says the user has left the group;
            // other failures just revert the displayed mode.
            if (ServerExceptionUtils.isUserNotInGroup(data)) {
                UIUtilities.showToast(this, R.string.user_not_in_group);
            }
        }
        if (mIsModifyingPd != null && mIsModifyingPd.isShowing()) {
            mIsModifyingPd.dismiss();
        }
    }

    /**
     * Callback of exitGroup. On success it returns to the group list through refreshGroupMain,
     * which closes this screen.
     */
    private void onGroupExit(BaseData data, boolean succeed) {
        if (mIsExitingPd != null && mIsExitingPd.isShowing()) {
            mIsExitingPd.dismiss();
        }
        if (succeed) {
            UIUtilities.showToast(this, R.string.group_exit_succeed);
            refreshGroupMain(this);
        } else if (ServerExceptionUtils.isUserNotInGroup(data)) {
            UIUtilities.showToast(this, R.string.user_not_in_group);
        } else {
            UIUtilities.showToast(this, R.string.group_exit_failed);
        }
    }

    /**
     * Callback of removeGroup, which the founder starts from ExitDialog. A group that is already
     * gone, or a user who was already removed, gets its own message instead of the generic
     * failure.
     */
    private void onGroupRemoved(BaseData data, boolean succeed) {
        if (mIsRemovingPd != null && mIsRemovingPd.isShowing()) {
            mIsRemovingPd.dismiss();
        }
        if (succeed) {
            UIUtilities.showToast(this, R.string.group_remove_succeed);
            refreshGroupMain(this);
        } else if (ServerExceptionUtils.isGroupNotExist(data)) {
            UIUtilities.showToast(this, R.string.group_is_deleted);
        } else if (ServerExceptionUtils.isUserNotInGroup(data)) {
            UIUtilities.showToast(this, R.string.cur_group_member_deleted);
        } else {
            UIUtilities.showToast(this, R.string.group_remove_failed);
        }
    }

    /**
     * Callback of removeGroupMember. It drops the first row whose user ID matches, then rereads
     * the group from the local store to update the member count in the title and the view-all row.
     */
    private void onGroupMemberRemoved(BaseData data, boolean succeed) {
        if (mIsRemovingMemberPd != null && mIsRemovingMemberPd.isShowing()) {
            mIsRemovingMemberPd.dismiss();
        }
        if (succeed) {
            // A successful reply that is not a GroupMember leaves the list and the counts
            // untouched.
            if (data instanceof GroupMember) {
                try {
                    GroupMember removedMember = (GroupMember) data;
                    for (int i = 0; i < mUserList.size(); i++) {
                        GroupMemberViewData memberViewData = mUserList.get(i);
                        if (memberViewData.user.getUserID().equals(removedMember.getUserID())) {
                            mUserList.remove(i);
                            mGroupAdapter.updateAllUser(mUserList);
                            break;
                        }
                    }
                    mGroup = mDataSource.getGroupById(mGroup.getGroupID());
                    setYNoteTitle(String.format(
                            getString(R.string.group_info_format), mGroup.getMemberCount()));
                    mCheckAllUserArea.setText(String.format(
                            getString(R.string.check_all_group_user), mGroup.getMemberCount()));
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(this, "onGroupMemberRemoved failed");
                }
            }
        } else if (ServerExceptionUtils.isUserNotInGroup(data)) {
            UIUtilities.showToast(this, R.string.user_not_in_group);
        } else {
            UIUtilities.showToast(this, R.string.group_member_remove_failed);
        }
    }

    /**
     * Pushed event: when the removed group is the one on screen, the user is sent back to the
     * group list. The work is posted to mHandler so it runs on the main thread.
     */
    private void onEventMsgOfGroupRemoved(final BaseData data, boolean succeed) {
        if (succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Group g = (Group) data;
                    if (g.getGroupID() == mGroup.getGroupID()) {
                        refreshGroupMain(GroupManageActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Pushed event: it reacts only when the removed user is the signed-in user and the group is
     * this one. Removal of other members is not handled here.
     */
    private void onEventMsgOfMemberRemove(final BaseData data, boolean succeed) {
        if (succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupUserData g = (GroupUserData) data;
                        if (g.groupId == mGroup.getGroupID()
                                && g.user.getUserID().equals(mYNote.getUserId_2())) {
                            refreshGroupMain(GroupManageActivity.this);
                        }
                    } catch (Exception e) {
                        L.e(this, e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Pushed event carrying a new member state for the user. It reuses the refresh callback on the
     * main thread, which also sets isCheckMyStateFinished and runs checkIsAllUpdateFinished.
     */
    private void onEventMsgOfMyStateChanged(final BaseData data, final boolean succeed) {
        if (succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMyStateInGroupRefresh(data, succeed);
                }
            });
        }
    }

    /**
     * Pushed role change. It copies the new role onto the user's own record and onto the first
     * matching row, then redraws every role-dependent part of the screen, since a new role can add
     * or remove edit rights and change the exit button text.
     */
    private void onEventMsgOfRoleChanged(final BaseData data, boolean succeed) {
        if (succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GroupMember member = (GroupMember) data;
                        if (mCurMember != null && mCurMember.getUserID().equals(member.getUserID())) {
                            mCurMember.setRole(member.getRole());
                        }
                        if (mUserList != null) {
                            for (GroupMemberViewData viewData : mUserList) {
                                if (viewData.member.getUserID().equals(member.getUserID())) {
                                    viewData.member.setRole(member.getRole());
                                    break;
                                }
                            }
                        }
                        showOrHideGroupInfoUI();
                        showGroupInfo();
                        showMsgInfo();
                        showUserInfo();
                        showExitBtn();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Joins the four server refreshes. The member list is reread as soon as both member refreshes
     * have succeeded, whatever the state of the other two. When all four have finished, the
     * loading dialog closes. If that dialog was shown and any refresh failed, one toast explains
     * why, with group-not-exist taking precedence. Example: the group refresh fails as not
     * existing and the other three succeed, so the last callback finds succeed false and shows
     * group_is_deleted.
     */
    private synchronized void checkIsAllUpdateFinished() {
        if (isAcceptMemberFinished && isAcceptMemberSucceed
                && isInviteMemberFinished && isInviteMemberSucceed) {
            try {
                mUserList = mDataSource.getGroupMemberViewDataById(mGroup.getGroupID());
                showUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isGroupFinished && isCheckMyStateFinished
                && isAcceptMemberFinished && isInviteMemberFinished) {
            // The dialog closes only when this refresh was the one that showed it.
            if (mIsLoadingPd != null && mIsLoadingPd.isShowing() && isShowLoading) {
                mIsLoadingPd.dismiss();
            }
            boolean succeed = isGroupSucceed && isCheckMyStateSucceed
                    && isAcceptMemberSucceed && isInviteMemberSucceed;
            if (!succeed && isShowLoading) {
                if (isGroupNotExist) {
                    UIUtilities.showToast(this, R.string.group_is_deleted);
                } else if (isUserNotInGroup) {
                    UIUtilities.showToast(this, R.string.cur_group_member_deleted);
                }
            }
        }
    }


    /**
     * Runs in two steps. The background step rereads group, own membership and member list from
     * the local store when isRefreshFromLocal is set. The main-thread step redraws from that data
     * and, when isRefreshFromServer is set and the network is up, starts the four refresh tasks
     * whose results meet in checkIsAllUpdateFinished.
     */
    private void initDataAndUI(final boolean showLoading, final boolean isRefreshFromLocal, final boolean isRefreshFromServer) {
        // Both branches do the same work. Before Honeycomb there is no executeOnExecutor, so plain
        // execute is used. From Honeycomb on, plain execute would queue behind other AsyncTasks on
        // one serial thread, so the task is given a newly created cached thread pool instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            isShowLoading = showLoading;
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    if (showLoading) {
                        mIsLoadingPd.show();
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    if (isRefreshFromLocal) {
                        try {
                            mGroup = mDataSource.getGroupById(mGroup.getGroupID());
                            mCurMember = mDataSource.getGroupMemberMetaById(
                                    mYNote.getUserId_2(), mGroup.getGroupID());
                            mUserList = mDataSource.getGroupMemberViewDataById(mGroup.getGroupID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Redrawing happens in onPostExecute because views may only be touched on the
                    // main thread.
                    if (isRefreshFromLocal) {
                        try {
                            showOrHideGroupInfoUI();
                            showGroupInfo();
                            showMsgInfo();
                            showUserInfo();
                            showExitBtn();
                        } catch (Exception e) {
                            e.printStackTrace();
                            L.e(this, e);
                        }
                    }
                    if (isRefreshFromServer) {
                        if (!mYNote.isNetworkAvailable()) {
                            // Without network the loading dialog closes at once and the screen
                            // keeps the local data.
                            mIsLoadingPd.dismiss();
                        } else {
                            try {
                                // The flags are cleared before any task starts, so the join counts
                                // only callbacks from this round.
                                isGroupNotExist = false;
                                isUserNotInGroup = false;
                                isGroupFinished = false;
                                isCheckMyStateFinished = false;
                                isAcceptMemberFinished = false;
                                isInviteMemberFinished = false;
                                isGroupSucceed = false;
                                isCheckMyStateSucceed = false;
                                isAcceptMemberSucceed = false;
                                isInviteMemberSucceed = false;
                                // The group ID used here comes from mGroup as it stands after the
                                // local reread above.
                                mTaskManager.refreshGroup(mGroup, true);
                                mTaskManager.refreshMyStateInGroup(mGroup.getGroupID(), mGroupMemberWriteLock, true);
                                mTaskManager.refreshAcceptedGroupMemberAndUser(mGroup, mGroupMemberWriteLock, true);
                                mTaskManager.refreshInvitedGroupMember(mGroup, mGroupMemberWriteLock, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                L.e(this, e);
                            }
                        }
                    }
                }
            }.execute();
        } else {
            isShowLoading = showLoading;
            // Same task as the branch above, started on its own cached thread pool.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    if (showLoading) {
                        mIsLoadingPd.show();
                    }
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    if (isRefreshFromLocal) {
                        try {
                            mGroup = mDataSource.getGroupById(mGroup.getGroupID());
                            mCurMember = mDataSource.getGroupMemberMetaById(
                                    mYNote.getUserId_2(), mGroup.getGroupID());
                            mUserList = mDataSource.getGroupMemberViewDataById(mGroup.getGroupID());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (isRefreshFromLocal) {
                        try {
                            showOrHideGroupInfoUI();
                            showGroupInfo();
                            showMsgInfo();
                            showUserInfo();
                            showExitBtn();
                        } catch (Exception e) {
                            e.printStackTrace();
                            L.e(this, e);
                        }
                    }
                    if (isRefreshFromServer) {
                        if (!mYNote.isNetworkAvailable()) {
                            mIsLoadingPd.dismiss();
                        } else {
                            try {
                                isGroupNotExist = false;
                                isUserNotInGroup = false;
                                isGroupFinished = false;
                                isCheckMyStateFinished = false;
                                isAcceptMemberFinished = false;
                                isInviteMemberFinished = false;
                                isGroupSucceed = false;
                                isCheckMyStateSucceed = false;
                                isAcceptMemberSucceed = false;
                                isInviteMemberSucceed = false;
                                mTaskManager.refreshGroup(mGroup, true);
                                mTaskManager.refreshMyStateInGroup(mGroup.getGroupID(), mGroupMemberWriteLock, true);
                                mTaskManager.refreshAcceptedGroupMemberAndUser(mGroup, mGroupMemberWriteLock, true);
                                mTaskManager.refreshInvitedGroupMember(mGroup, mGroupMemberWriteLock, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                L.e(this, e);
                            }
                        }
                    }
                }
            }.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Public entry for reloading. The three flags are passed unchanged to initDataAndUI.
     */
    public synchronized void refreshDataAndUI(final boolean showLoading,
                                              final boolean isRefreshFromLocal, final boolean isRefreshFromServer) {
        initDataAndUI(showLoading, isRefreshFromLocal, isRefreshFromServer);
    }

    private boolean isFounderOrManager() {
        return isFounder() || isManager();
    }

    /**
     * The user counts as founder when the group's owner ID equals the signed-in user's ID, which
     * works before mCurMember has loaded, or when the member record itself says founder.
     */
    private boolean isFounder() {
        return (mGroup != null && mYNote.getUserId_2().equals(mGroup.getOwnerID()))
                || (mCurMember != null && mCurMember.isFounder());
    }

    private boolean isManager() {
        return mCurMember != null && mCurMember.isManager();
    }

    /**
     * Fills the footer from mGroup. An empty name or description shows the un_setting text.
     */
    private void showGroupInfo() {
        if (mGroup == null) {
            return;
        }

        String unSetting = getString(R.string.un_setting);
        String name = mGroup.getGroupName();
        if (TextUtils.isEmpty(name)) {
            name = unSetting;
        }
        mNameText.setText(name);

        long id = mGroup.getGroupID();
        mIdText.setText(String.valueOf(id));

        String desc = mGroup.getGroupDesc();
        if (TextUtils.isEmpty(desc)) {
            desc = unSetting;
        }
        mDescText.setText(desc);

        // Join rule values 1, 2 and 3 show the texts for anyone may join, admin verification, and
        // nobody may join. Any other value leaves the previous text in place.
        long identity = mGroup.getVerification();
        if (identity == 1L) {
            mIdentityText.setText(getString(R.string.anyone_can_join_in));
        } else if (identity == 2L) {
            mIdentityText.setText(getString(R.string.need_admin_verify));
        } else if (identity == 3L) {
            mIdentityText.setText(getString(R.string.no_one_can_join_in));
        }

        // A default photo is drawn by the font icon view, and the image view is hidden.
        if (mGroup.isDefaultPhoto()) {
            mPhotoImageView.setVisibility(View.GONE);
            mFontIconImageView.setVisibility(View.VISIBLE);
            mFontIconImageView.load(mGroup);
        } else {
            mPhotoImageView.setVisibility(View.VISIBLE);
            mFontIconImageView.setVisibility(View.GONE);
            mPhotoImageView.load(mGroup, false);
        }

        boolean isOrgGroup = mGroup.isOrgGroup();
        mOrgGroupFlagView.setVisibility(isOrgGroup ? View.VISIBLE : View.GONE);

        // The organisation row appears only when the organisation is found in the local store;
        // otherwise it is hidden even for an organisation group.
        if (isOrgGroup) {
            Organization org = mDataSource.getOrgById(mGroup.getOrgId());
            if (org != null) {
                mGroupOrgNameView.setText(org.getOrgName());
            }
            mGroupOrgArea.setVisibility(org == null ? View.GONE : View.VISIBLE);
        } else {
            mGroupOrgArea.setVisibility(View.GONE);
        }

        // Title and view-all row both show the member count of the group as currently held.
        setYNoteTitle(String.format(getString(R.string.group_info_format), mGroup.getMemberCount()));
        mCheckAllUserArea.setText(String.format(getString(R.string.check_all_group_user), mGroup.getMemberCount()));
    }

    private void showMsgInfo() {
        if (mCurMember != null) {
            // Maps notification modes 0 to 3 to their texts. An unknown value leaves the previous
            // text.
            long msgSetting = mCurMember.getMessageSetting();
            if (msgSetting == 2L) {
                mMsgSettingText.setText(getString(R.string.group_member_setting_save_only));
            } else if (msgSetting == 1L) {
                mMsgSettingText.setText(getString(R.string.group_member_setting_unread));
            } else if (msgSetting == 3L) {
                mMsgSettingText.setText(getString(R.string.group_member_setting_notify_about_me));
            } else if (msgSetting == 0L) {
                mMsgSettingText.setText(getString(R.string.group_member_setting_notify_and_unread));
            }
        }
    }

    private void showUserInfo() {
        if (mUserList != null) {
            // Sorts the shared list in place before display. The adapter is created and attached
            // on the first call and handed the new list on later calls.
            Collections.sort(mUserList, new GroupMemberViewData.AdapterComparator());
            if (mGroupAdapter == null) {
                mGroupAdapter = new GroupUserAdapter(this, mUserList,
                        this, mYNote.getUserId_2());
                mGroupListView.setAdapter(mGroupAdapter);
                mGroupAdapter.notifyDataSetChanged();
            } else {
                mGroupAdapter.updateAllUser(mUserList);
            }
            String formatted = getString(R.string.check_all_group_user);
            if (mCurMember.isFounder() || mCurMember.isManager()) {
                formatted = String.format(formatted, mGroup.getMemberCount());
            } else {
                formatted = String.format(formatted, mGroup.getMemberCount());
            }
            mCheckAllUserArea.setText(formatted);
        }
    }

    private void showExitBtn() {
        if (mCurMember != null) {
            // 群主显示退出并解散群
            if (isFounder()) {
                mExitGroupBtn.setText(getString(R.string.dismiss_group));
            } else {
                mExitGroupBtn.setText(getString(R.string.exit_group));
            }
        }
    }

    /**
     * Founders and managers get arrows and click listeners on the name, description, photo and
     * join rule rows. Other members see the arrows hidden but still taking space, and the rows
     * made not clickable.
     */
    private void showOrHideGroupInfoUI() {
        boolean isClickable = false;

        // 群主，管理员可以修改群信息
        if (isFounderOrManager()) {
            isClickable = true;
        }

        if (isClickable) {
            mNameArrow.setVisibility(View.VISIBLE);
            mDescArrow.setVisibility(View.VISIBLE);
            mPhotoImageArrow.setVisibility(View.VISIBLE);
            mIdentityArrow.setVisibility(View.VISIBLE);
            mNameArea.setOnClickListener(this);
            mDescArea.setOnClickListener(this);
            mPhotoImageArea.setOnClickListener(this);
            mIdentityArea.setOnClickListener(this);
            mNameArea.setClickable(true);
            mDescArea.setClickable(true);
            mPhotoImageArea.setClickable(true);
            mIdentityArea.setClickable(true);
        } else {
            mNameArrow.setVisibility(View.INVISIBLE);
            mDescArrow.setVisibility(View.INVISIBLE);
            mPhotoImageArrow.setVisibility(View.INVISIBLE);
            mIdentityArrow.setVisibility(View.INVISIBLE);
            mNameArea.setOnClickListener(null);
            mDescArea.setOnClickListener(null);
            mPhotoImageArea.setOnClickListener(null);
            mIdentityArea.setOnClickListener(null);
            mNameArea.setClickable(false);
            mDescArea.setClickable(false);
            mPhotoImageArea.setClickable(false);
            mIdentityArea.setClickable(false);
        }
    }

    /**
     * Opens the full member list with selectable set to false.
     */
    private void onCheckAllGroupUserClicked() {
        Intent intent = new Intent(this, CheckAllGroupMemberActivity.class);
        intent.putExtra("group", mGroup);
        intent.putExtra("selectable", false);
        startActivity(intent);
    }

    /**
     * The intent action tells the edit screen which field to change; onDescClicked opens the same
     * screen with the description action.
     */
    private void onModifyGroupNameClicked() {
        Intent intent = new Intent(this, ModifyGroupInfoActivity.class);
        intent.setAction("com.youdao.note.action.MODIFY_GROUP_NAME");
        intent.putExtra("group", mGroup);
        startActivity(intent);
    }

    /**
     * Shows the join rule picker with the current value. The user's choice comes back through
     * updateIdentity.
     */
    private void onIdentityClicked() {
        Bundle bd = new Bundle();
        bd.putInt("identity", mGroup.getVerification());
        mChooseIdentityDialog = new ChooseIdentityDialog();
        mChooseIdentityDialog.setArguments(bd);
        mChooseIdentityDialog.show(getFragmentManager(), ChooseIdentityDialog.class.getSimpleName());
    }

    private void onDescClicked() {
        Intent intent = new Intent(this, ModifyGroupInfoActivity.class);
        intent.setAction("com.youdao.note.action.MODIFY_GROUP_DESC");
        intent.putExtra("group", mGroup);
        startActivity(intent);
    }

    /**
     * Each of the two options starts the chooser with a different mode. The chosen and cropped
     * image comes back in onChoosePhotoSucceed.
     */
    private void onHeadImageClicked() {
        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(this);
        builder.setItems(R.array.choose_image_head_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    mPhotoChooser.choosePhoto(5);
                } else if (which == 1) {
                    mPhotoChooser.choosePhoto(6);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The result is handled in onActivityResult under GROUP_NOTIFICATION_SETTING.
     */
    private void onMsgSettingClicked() {
        if (mCurMember == null) {
            return;
        }
        Intent intent = new Intent(this, GroupNotificationSettingActivity.class);
        intent.putExtra("group_notification_mode",
                mCurMember.getMessageSetting());
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.GROUP_NOTIFICATION_SETTING);
    }

    /**
     * The confirmation dialog receives the founder flag, which switches it between dismissing the
     * group and leaving it.
     */
    private void onExitGroupBtnClicked() {
        if (mCurMember != null) {
            boolean isFounder = isFounder();
            Bundle bd = new Bundle();
            bd.putBoolean("is_group_founder", isFounder);
            ExitDialog dialog = new ExitDialog();
            dialog.setArguments(bd);
            dialog.show(getFragmentManager(), ExitDialog.class.getSimpleName());
        }
    }

    /**
     * Sets the new rule on mGroup before the server replies. onGroupUpdate then closes the modify
     * dialog and redraws from the returned group.
     */
    private void updateIdentity(int identity) {
        if (mYNote.checkNetworkAvailable()) {
            mIsModifyingPd.show();
            mGroup.setVerification(identity);
            mTaskManager.updateGroup(mGroup, 4, true);
        }
    }

    /**
     * Kept static so the framework can recreate the fragment; the current rule travels in its
     * arguments bundle.
     */
    public static class ChooseIdentityDialog extends YNoteDialogFragment {

        /**
         * List position i stands for rule VALUES[i], so position 0 is rule 1.
         */
        private final int[] VALUES = new int[]{1, 2, 3};

        private int identity;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.identity = getArguments().getInt("identity");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener itemsListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picking the current rule does nothing and leaves the dialog open. Any other
                    // pick closes the dialog and sends the change through the host activity.
                    if (identity != VALUES[which]) {
                        dialog.dismiss();
                        ((GroupManageActivity) getActivity()).updateIdentity(VALUES[which]);
                    }
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };

            // Finds the row to preselect. With identity 2, curPos becomes 1; with an unknown value
            // it stays -1.
            int curPos = -1;
            for (int i = 0; i < VALUES.length; i++) {
                if (identity == VALUES[i]) {
                    curPos = i;
                    break;
                }
            }
            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(getActivity());
            builder.setSingleChoiceItems(R.array.verfication_array, curPos, itemsListener);
            builder.setNegativeButton(R.string.cancel, cancelListener);
            return builder.create();
        }
    }

    /**
     * Opens the tapped member's profile, passing the row's user data.
     */
    @Override
    public void onShowMember(GroupMemberViewData viewData) {
        try {
            Intent intent = new Intent(this, GroupMemberActivity.class);
            intent.putExtra("group_user_meta", viewData.user);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(e, "onShowMember Failed");
        }
    }

    @Override
    public void onShowMyInfo() {
        Intent intent = new Intent(this, YDocAccountInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Expired groups cannot get new members. The result returns under request code OPEN_ADD_MEMBER.
     */
    @Override
    public void onAddMember() {
        if (NetworkUtils.checkNetwork()
                && !Group.checkGroupExpired(mGroup, this)) {
            try {
                Intent intent = new Intent(this, AddMemberActivity.class);
                intent.putExtra("group", mGroup);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.OPEN_ADD_MEMBER);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "onAddMember Failed");
            }
        }
    }

    /**
     * Asks for confirmation first, passing the member record to RemoveMemberDialog in its
     * arguments.
     */
    @Override
    public void onRemoveMember(GroupMemberViewData viewData) {
        if (NetworkUtils.checkNetwork()) {
            try {
                Bundle bd = new Bundle();
                bd.putSerializable("group_member", viewData.member);
                RemoveMemberDialog dialog = new RemoveMemberDialog();
                dialog.setArguments(bd);
                dialog.show(getFragmentManager(), RemoveMemberDialog.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "onRemoveMember Failed");
            }
        }
    }

    /**
     * Opens the removal screen in multi-select mode. Like adding members, it is blocked for an
     * expired group.
     */
    @Override
    public void onRemoveButtonClicked() {
        if (NetworkUtils.checkNetwork()
                && !Group.checkGroupExpired(mGroup, this)) {
            try {
                Intent intent = new Intent(this, RemoveGroupMemberActivity.class);
                intent.putExtra("group", mGroup);
                intent.putExtra("selectable", true);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "onRemoveMember Failed");
            }
        }
    }

    /**
     * Confirms removal of one member, then starts the task; onGroupMemberRemoved handles the
     * reply.
     */
    public static class RemoveMemberDialog extends YNoteDialogFragment {

        private GroupMember mMember;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.mMember = (GroupMember) getArguments().getSerializable("group_member");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                        doRemove(mMember);
                    }
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            builder.setMessage(R.string.group_member_remove_notice);
            builder.setNegativeButton(R.string.cancel, cancelListener);
            builder.setPositiveButton(R.string.delete, positiveListener);
            return builder.create();
        }

        /**
         * Reaches the host's private dialog and task manager directly, which works because this
         * class is nested in the activity.
         */
        private void doRemove(GroupMember member) {
            GroupManageActivity host = (GroupManageActivity) getActivity();
            host.mIsRemovingMemberPd.show();
            host.mTaskManager.removeGroupMember(member, true);
        }
    }


    /**
     * Confirmation for the exit button. Its message and button text depend on the founder flag
     * from the arguments.
     */
    public static class ExitDialog extends YNoteDialogFragment {

        private boolean mIsFounder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.mIsFounder = getArguments().getBoolean("is_group_founder");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                        doExit(mIsFounder);
                    }
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            };
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            builder.setMessage(mIsFounder ? R.string.group_remove_notice : R.string.group_exit_notice);
            builder.setNegativeButton(R.string.cancel, cancelListener);
            builder.setPositiveButton(mIsFounder ? R.string.group_remove : R.string.group_exit, positiveListener);
            return builder.create();
        }

        /**
         * Founders remove the whole group and wait on the removing dialog; others exit with their
         * own member record and wait on the exiting dialog. Replies go to onGroupRemoved or
         * onGroupExit.
         */
        private void doExit(Boolean isFounder) {
            GroupManageActivity host = (GroupManageActivity) getActivity();
            if (isFounder) {  // 解散群
                host.mIsRemovingPd.show();
                host.mTaskManager.removeGroup(host.mGroup, true);
            } else {
                host.mIsExitingPd.show();
                host.mTaskManager.exitGroup(host.mGroup, host.mCurMember, true);
            }
        }
    }

    /**
     * Converts the chosen image to a JPEG beside it, so /tmp/crop becomes /tmp/crop.jpg. It then
     * uploads a Group carrying only the ID and photo path, so no other field is sent. Showing the
     * upload dialog is what makes onGroupUpdate treat the reply as a photo change.
     */
    @Override
    public void onChoosePhotoSucceed(String filePath) {
        try {
            String jpgFileName = filePath + ".jpg";
            if (ImageUtils.convertImageToJpg(filePath, jpgFileName)) {
                // 上传图片
                mIsUploadingPd.show();
                Group groupMeta = new Group();
                groupMeta.setGroupID(mGroup.getGroupID());
                groupMeta.setPhoto(jpgFileName);
                mTmpUploadFile = jpgFileName;
                mTaskManager.updateGroup(groupMeta, 8, true);
            } else {
                // When conversion fails, nothing is uploaded and the chooser's temporary files are
                // cleared.
                mPhotoChooser.clearTmpFile();
                UIUtilities.showToast(this, R.string.image_format_convert_failed);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Backing out of the chooser needs no clean-up here.
     */
    @Override
    public void onChoosePhotoCanceled() {

    }

    /**
     * Error types 0, 1 and 2 get the take, select and crop failure messages; other types show
     * nothing.
     */
    @Override
    public void onChoosePhotoFailed(int errorType) {
        switch (errorType) {
            case 0:
                UIUtilities.showToast(this, R.string.take_photo_failed);
                break;
            case 1:
                UIUtilities.showToast(this, R.string.select_photo_failed);
                break;
            case 2:
                UIUtilities.showToast(this, R.string.corp_photo_failed);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the already changed member record. The modify dialog closes in onMyStateInGroupUpdate.
     */
    private void updateMsgSetting() {
        mIsModifyingPd.show();
        mTaskManager.updateMyStateInGroup(mCurMember, true);
    }

    /**
     * Opens the group list if MyGroupsActivity reports itself active, otherwise the main screen.
     * CLEAR_TOP finishes the activities above the target, including this one, and the
     * REFRESH_GROUP_FROM_LOCAL action is set for the target to read.
     */
    private synchronized void refreshGroupMain(Context context) {
        Intent intent = new Intent(context,
                MyGroupsActivity.isActive ?
                        MyGroupsActivity.class : MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.youdao.note.action.REFRESH_GROUP_FROM_LOCAL");
        context.startActivity(intent);
    }
}
