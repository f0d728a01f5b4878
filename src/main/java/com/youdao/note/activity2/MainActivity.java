/*
 * Routes each incoming intent to a tab group of the docked main screen, and then to a follow-up
 * step inside the fragment that is shown. It also keeps the red-point badges on the corp and
 * notification tabs up to date. Both onCreateIfNeed and onNewIntent pass the intent through
 * checkNeedLock and then handleAction. handleAction maps the action string to a group and index
 * and calls selectContentTabAndAction, which switches tabs at once and runs the follow-up about 10
 * ms later on mHandler. File actions keep the entry and owner ids in fields; if the entry is not
 * stored locally, a sync starts and a registered listener opens the entry when the sync finishes.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncBarNotifyRegister;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.ProgressData;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.fragment.YDocAbsBrowserFragment;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.group.GroupEntryFragment;
import com.youdao.note.fragment.group.NotificationFragment;
import com.youdao.note.logic.group.OnlineRemindHelper;
import com.youdao.note.push.XiaomiPushManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.ThirdPartyReturnDialogActivity;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.YdocUtils;

import java.util.List;

public class MainActivity extends DockerMainActivity {

    // 0： 最新，1：全部
    public static final int YDOC_NEWS = 0;
    public static final int YDOC_ALL = 1;

    /**
     * Extras key read by handleAction for ACTION_VIEW_GROUP. The value is passed on untyped, and
     * the delayed follow-up opens it only if it is a Group; otherwise it just logs an error.
     */
    public static final String PARAMETER_GROUP = "parameter_group";
    public static final String SHOW_NOTEBOOK_FROM_OFFLINE_NOTIFICATION = "show_offline_notebook";
    public static final String ACTION_SETTING = "action_setting";

    /**
     * Each action is matched in handleAction. The view actions for a group, notifications, P2P
     * sessions and files also switch the lock off in checkNeedLock; ACTION_ALL_GROUPS and
     * ACTION_VIEW_ALL_NOTE do not.
     */
    public static final String ACTION_VIEW_NOTIFICATION = "action_view_notification";
    public static final String ACTION_VIEW_TASK_NOTIFICATION = "action_view_task_notification";
    public static final String ACTION_VIEW_PERSONAL_NOTIFICATION = "action_view_personal_notification";
    public static final String ACTION_ALL_GROUPS = "all_groups";
    public static final String ACTION_VIEW_GROUP = "action_view_group";
    public static final String ACTION_VIEW_P2P_SESSIONS = "action_view_p2psessions";
    public static final String ACTION_VIEW_ALL_NOTE = "action_view_all_note";

    /**
     * 打开文件的Action
     */
    public static final String ACTION_VIEW_FILE = "view_file";
    public static final String ACTION_VIEW_FILE_COMMENT = "view_file_comment";
    public static final String ACTION_VIEW_FILE_EDIT = "view_file_edit";
    // 用于记录YDoc选中位置
    private static String CURRENT_FRAGMENT_GROUP = "current_fragment_group";
    private static String CURRENT_FRAGMENT_INDEX = "current_fragment_index";

    /**
     * Time of the last back press that showed the exit toast. A second press less than 3000 ms
     * after it leaves the activity.
     */
    private long mLastPressBackTime = 0L;

    /**
     * Set by the file view actions before the tab switch, so the delayed follow-up,
     * syncNotesToOpenEntry and the sync listener can all read them later.
     */
    private String mEntryId;
    private String mOwnerId;
    /**
     * Detail action used when the entry is opened after a sync: the comment or co-edit action, or
     * null for a plain view.
     */
    private String mEntryAction;

    /**
     * Checks the lock before handling the action, so the launching intent decides it. If no action
     * was handled, restores the saved group and index, or falls back to the corp group with index
     * 0. Online reminders are checked only when the user is logged in and the network is
     * available.
     */
    @Override
    public void onCreateIfNeed(Bundle savedInstanceState) {
        super.onCreateIfNeed(savedInstanceState);
        Intent intent = getIntent();
        checkNeedLock(intent);
        if (!handleAction(intent)){
            int group_selected = GROUP_CORP;
            int tab_selected = 0;
            if (savedInstanceState != null){
                group_selected = savedInstanceState.getInt(CURRENT_FRAGMENT_GROUP);
                tab_selected = savedInstanceState.getInt(CURRENT_FRAGMENT_INDEX);
            }
            selectContentTab(group_selected, tab_selected);
        }

        if (mYNote.isLogin() && mYNote.isNetworkAvailable()){
            checkOnlineRemind();
        }
    }

    /**
     * The current fragment gets the first chance to consume the press. Any other group returns to
     * the corp group with index -1. On the corp group, a press at 10000 ms shows the toast; a
     * press at 12500 ms exits, since 2500 is under 3000. A press at 14000 ms instead shows the
     * toast again and becomes the new reference time.
     */
    @Override
    public void onBackPressed() {
        YNoteFragment fragment = (YNoteFragment) getCurrentFragment();
        if (fragment != null && fragment.onBackPressed())
            return;
        int[] fragmentIndex = getCurrentFragmentIndex();
        // not on the first tab: go back to it
        if (fragmentIndex[0] != GROUP_CORP){
            selectContentTab(GROUP_CORP, -1);
        } else {
            final long time = System.currentTimeMillis();
            if (time -  mLastPressBackTime < 3000){
                super.onBackPressed();
            }else{
                UIUtilities.showToast(getBaseContext(), R.string.press_back_again);
                mLastPressBackTime = time;
            }
        }

    }

    /**
     * getCurrentFragmentIndex returns the group in slot 0 and the tab index in slot 1, and both
     * are stored under the two keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int[] fragmentIndex = getCurrentFragmentIndex();
        outState.putInt(CURRENT_FRAGMENT_GROUP, fragmentIndex[0]);
        outState.putInt(CURRENT_FRAGMENT_INDEX, fragmentIndex[1]);
    }

    /**
     * Unlike onCreateIfNeed, this path ignores handleAction's result, so an unhandled action
     * leaves the current tab as it is. The app bundle, if present, reports its info and installs
     * from the intent before the action is handled.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkNeedLock(intent);
        if (mYNote.mAppBundle != null) {
            mYNote.mAppBundle.reportBundleInfoIfNeed();
            mYNote.mAppBundle.installBundle(MainActivity.this, intent);
        }
        handleAction(intent);
    }

    /**
     * Push notifications are cleared on every call. The method returns false for the local group
     * refresh, which only reloads a current GroupEntryFragment from local data. It also returns
     * false for null or unknown actions, which lets onCreateIfNeed restore the saved tab. The corp
     * and settings groups are selected with index -1; the doc group uses index 0, or 1 for the
     * offline notebook action.
     */
    private boolean handleAction(Intent intent) {
        XiaomiPushManager.getInstance().clearAllNotification(this);
        boolean handled = true;
        String action = null;
        if (intent != null){
            action = intent.getAction();
        }
        if ("com.youdao.note.action.REFRESH_GROUP_FROM_LOCAL".equals(action)) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment instanceof GroupEntryFragment) {
                GroupEntryFragment gef = (GroupEntryFragment)currentFragment;
                gef.loadFromLocal();
            }
            //这个action不做任何事情，只刷新局部
            handled = false;
        } else if(ACTION_ALL_GROUPS.equals(action)) {
            selectContentTabAndAction(GROUP_CORP, -1, null, null);
        }else if("com.youdao.note.action.SWITCH_ACCOUNT".equals(action)){
            selectContentTabAndAction(GROUP_DOC, 0, null, null);
        } else if(ACTION_VIEW_GROUP.equals(action)) {
            Object object = intent.getExtras().get(PARAMETER_GROUP);
            selectContentTabAndAction(GROUP_CORP, -1, action, object);
        } else if (ACTION_VIEW_NOTIFICATION.equals(action) || ACTION_VIEW_PERSONAL_NOTIFICATION.equals(action)
                || ACTION_VIEW_TASK_NOTIFICATION.equals(action)) {
            selectContentTabAndAction(GROUP_CORP, -1, action, null);
        } else if (ACTION_VIEW_P2P_SESSIONS.equals(action)){
            selectContentTabAndAction(GROUP_CORP, -1, action, null);
        } else if (ACTION_VIEW_ALL_NOTE.equals(action)) {
            selectContentTabAndAction(GROUP_DOC, 0, null, null);
        } else if (ACTION_SETTING.equals(action)) {
            selectContentTabAndAction(GROUP_SETTING, -1, null, null);
        } else if (SHOW_NOTEBOOK_FROM_OFFLINE_NOTIFICATION.equals(action)) {
            selectContentTabAndAction(GROUP_DOC, 1, null, null);
        } else if (ACTION_VIEW_FILE.equals(action)
                || ACTION_VIEW_FILE_COMMENT.equals(action)
                || ACTION_VIEW_FILE_EDIT.equals(action)) {
            // These must be stored before selectContentTabAndAction, because its delayed runnable
            // reads the fields and not the intent.
            mEntryId = intent.getStringExtra("entry_id");
            mOwnerId = intent.getStringExtra("ownerId");
            selectContentTabAndAction(GROUP_DOC, 0, action, null);
        }else if("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE".equals(action)){
            selectContentTabAndAction(GROUP_DOC, 0, action, null);
        } else {
            handled = false;
        }
        return handled;
    }


    /**
     * The corp tab's red point follows the app-level highlight flag.
     */
    private void checkHighlightForCorpTab(){
        setDockerTabRedPoint(GROUP_CORP, mYNote.getCorpEntryIsHighlighten());
    }

    /**
     * The notification tab shows a red point when there is any unread group notification, personal
     * and task ones included.
     */
    private void checkHighligltForNotificationTab(){
        setDockerTabRedPoint(GROUP_NOTIFICATION, mYNote.hasUnreadGroupNotificationIncludePersonalAndTask());
    }

    /**
     * For chat, notification and unread-mark updates, both badges are recomputed in a runnable
     * posted to mHandler. Every update type is still passed to super.
     */
    @Override
    public void onUpdateIfNeed(final int type, BaseData data, boolean isFromCache) {
        switch (type) {
            case Consts.DATA_TYPE.GROUP_CHAT_MSG:
            case Consts.DATA_TYPE.GROUP_NOTIFICATION:
            case Consts.DATA_TYPE.GROUP_PERSONAL_NOTIFICATION:
            case Consts.DATA_TYPE.GROUP_TASK_NOTIFICATION:
            case Consts.DATA_TYPE.GROUP_UNREAD_MSG:
            case Consts.DATA_TYPE.UPDATE_UNREAD_MARK:
            case Consts.DATA_TYPE.P2P_CHAT_MSG:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkHighlightForCorpTab();
                        checkHighligltForNotificationTab();
                    }
                });
                break;
            default:
                break;
        }
        super.onUpdateIfNeed(type, data, isFromCache);
    }

    /**
     * Switches the tab synchronously. The follow-up is posted with a 10 ms delay, so it acts on
     * the fragment that becomes current after the switch. A null or empty afterAction does only
     * the switch. Group, notification and session follow-ups need the current fragment to be a
     * GroupEntryFragment; otherwise they only log an error.
     */
    public void selectContentTabAndAction(final int tabIndex, final int index, final String afterAction,
                                          final Object arg) {
        selectContentTab(tabIndex, index);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(afterAction)) {
                    if (ACTION_VIEW_GROUP.equals(afterAction)) {
                        if (getCurrentFragment() instanceof GroupEntryFragment) {
                            if (arg != null && arg instanceof Group) {
                                ((GroupEntryFragment) getCurrentFragment()).openGroupFromThread(
                                        (Group) arg, MainActivity.this);
                            } else {
                                L.e(this, "MainActivity handleAction(), " +
                                        "getIntent().getExtras().get(MainActivity.PARAMETER_GROUP) should be an instance of Group");
                            }
                        } else {
                            L.e(this, "MainActivity handleAction(), " +
                                    "getCurrentFragment() should be an instance of " +
                                    "GroupEntryFragment");
                        }
                    } else if (ACTION_VIEW_NOTIFICATION.equals(afterAction) ||
                            ACTION_VIEW_PERSONAL_NOTIFICATION.equals(afterAction) ||
                            ACTION_VIEW_TASK_NOTIFICATION.equals(afterAction)) {
                        if (getCurrentFragment() instanceof GroupEntryFragment) {
                            ((GroupEntryFragment) getCurrentFragment())
                                    .openNotificationFromThread(MainActivity.this, afterAction);
                        } else {
                            L.e(this, "MainActivity handleAction(), " +
                                    "getCurrentFragment() should be an instance of GroupEntryFragment");
                        }
                    } else if (ACTION_VIEW_P2P_SESSIONS.equals(afterAction)) {
                        if (getCurrentFragment() instanceof GroupEntryFragment) {
                            ((GroupEntryFragment) getCurrentFragment())
                                    .openP2PSessionListFromThread(MainActivity.this);
                        } else {
                            L.e(this, "MainActivity handleAction(), " +
                                    "getCurrentFragment() should be an instance of GroupEntryFragment");
                        }
                    } else if(ACTION_VIEW_FILE.equals(afterAction)
                            || ACTION_VIEW_FILE_COMMENT.equals(afterAction)
                            || ACTION_VIEW_FILE_EDIT.equals(afterAction)){
                        // Maps ACTION_VIEW_FILE_COMMENT to the note comment action and
                        // ACTION_VIEW_FILE_EDIT to the co-edit action; a plain view keeps null.
                        // Nothing happens without an entry id.
                        if (!TextUtils.isEmpty(mEntryId)) {
                            String action = null;
                            if (ACTION_VIEW_FILE_COMMENT.equals(afterAction)) {
                                action = "com.youdao.note.action.NOTE_COMMENT";
                            } else if (ACTION_VIEW_FILE_EDIT.equals(afterAction)) {
                                action = "com.youdao.note.action.NOTE_COOP_EDIT";
                            }
                            YDocEntryMeta meta = mDataSource.getYDocEntryById(mEntryId);
                            if (meta != null) {
                                YdocUtils.intentViewEntryDetail(MainActivity.this, MainActivity.this, meta,
                                        action, "dummy_headline_id", null);
                            } else {
                                // The entry is not in the local store. When the user is logged in,
                                // this re-enables pull-to-refresh, keeps the action for the
                                // listener and starts a sync. When logged out, the request is
                                // dropped without a message.
                                if (mYNote.isLogin()) {
                                    enableAllSyncNotifyPullToRefreshLayout();
                                    mEntryAction = action;
                                    syncNotesToOpenEntry();
                                }
                            }
                        }
                    } else if("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE".equals(afterAction)){
                        // The mail save action is handed on unchanged to
                        // ThirdPartyReturnDialogActivity.
                        Intent intent = new Intent(MainActivity.this, ThirdPartyReturnDialogActivity.class);
                        intent.setAction(afterAction);
                        startActivity(intent);
                    }
                }
            }
        }, 10);
    }

    /**
     * Only onNotifySyncFinish does work. It removes itself from the sync delegate in a post on
     * mHandler instead of inline. It then looks up mEntryId again and opens it with mEntryAction.
     * The success flag is not read: the outcome depends only on whether the entry now exists
     * locally, and a missing entry shows an error toast.
     */
    private SyncBarNotifyRegister.SyncDelegateNotifyListener mSyncDelegateNotifyListenerForOpenEntry = new SyncBarNotifyRegister.SyncDelegateNotifyListener() {

        @Override
        public void onNotifySyncStart() {
        }

        @Override
        public void onNotifySyncProgress(ProgressData pd, int progress) {
        }

        @Override
        public void onNotifySyncFinish(boolean success) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getDelegate(SyncbarDelegate.class).unregisterNotifyListener(mSyncDelegateNotifyListenerForOpenEntry);
                }
            });

            YDocEntryMeta meta = mDataSource.getYDocEntryById(mEntryId);
            if (meta != null) {
                YdocUtils.intentViewEntryDetail(MainActivity.this, MainActivity.this, meta, mEntryAction, "dummy_headline_id", null);
            } else {
                UIUtilities.showToast(MainActivity.this, R.string.open_ydoc_error);
            }
        }

        @Override
        public void onNotifyRegister(SyncBarNotifyRegister register) {}
    };

    /**
     * The entry counts as self-space when the owner id is empty or equals the current user id.
     * With an empty owner the call is startSync(true, true, false); with another user's id it is
     * startSync(true, false, true). The listener is registered before the sync starts.
     */
    private void syncNotesToOpenEntry() {
        boolean selfSpaceEntry = true;
        if (!TextUtils.isEmpty(mOwnerId) && !mOwnerId.equals(mYNote.getUserId_2())) {
            selfSpaceEntry = false;
        }
        SyncbarDelegate delegate = getDelegate(SyncbarDelegate.class);
        delegate.registerNotifyListener(mSyncDelegateNotifyListenerForOpenEntry);
        delegate.startSync(true, selfSpaceEntry, !selfSpaceEntry);
    }

    /**
     * Only ever turns the lock off. Every other action, including null, leaves the current lock
     * setting unchanged.
     */
    private void checkNeedLock(Intent intent){
        String action = null;
        if (intent != null){
            action = intent.getAction();
        }
        if (ACTION_VIEW_GROUP.equals(action)
                || ACTION_VIEW_NOTIFICATION.equals(action)
                || ACTION_VIEW_PERSONAL_NOTIFICATION.equals(action)
                || ACTION_VIEW_TASK_NOTIFICATION.equals(action)
                || ACTION_VIEW_P2P_SESSIONS.equals(action)
                || ACTION_VIEW_FILE.equals(action)
                || ACTION_VIEW_FILE_COMMENT.equals(action)
                || ACTION_VIEW_FILE_EDIT.equals(action)){
            setNeedLock(false);
        }
    }

    @Override
    public void onActivityResult(int reqesutCode, int resultCode, Intent data) {
        // Request LOGIN with RESULT_OK resets the notification tabs, returns to group 0 tab 0,
        // re-enables pull-to-refresh, and checks reminders if online. super runs in every case.
        if (reqesutCode == ActivityConsts.REQUEST_CODE.LOGIN
                && resultCode == Activity.RESULT_OK) {
            // The notification fragment may not have been created yet, so it is reset only when it
            // exists.
            NotificationFragment frm = (NotificationFragment) getSpecificFragment(GROUP_NOTIFICATION, 0);
            if (frm != null) {
                frm.resetNotificationTabs(true);
            }
            selectContentTabAndAction(GROUP_CORP, 0, null, null);
            enableAllSyncNotifyPullToRefreshLayout();
            if (mYNote.isNetworkAvailable()) {
                checkOnlineRemind();
            }
        }
        super.onActivityResult(reqesutCode, resultCode, data);
    }


    /**
     * 重置个人笔记Fragment
     */
    private void resetYDocGroupFragments() {
        // Resets the browser path of the doc group's fragments at index 0 and index 1. Each is
        // reset only if it has been created.
        YDocAbsBrowserFragment entryFragment = (YDocAbsBrowserFragment) getSpecificFragment
                (GROUP_DOC, 0);
        if (entryFragment != null) {
            entryFragment.resetBrowserPath();
        }
        YDocAbsBrowserFragment allEntryFragment = (YDocAbsBrowserFragment) getSpecificFragment
                (GROUP_DOC, 1);
        if (allEntryFragment != null) {
            allEntryFragment.resetBrowserPath();
        }
    }


    /**
     * Walks every listener registered with the sync bar delegate and enables refresh only on those
     * that are PullToRefreshLayout views. Other listeners, such as the open-entry one, are
     * skipped.
     */
    private void enableAllSyncNotifyPullToRefreshLayout() {
        List<SyncBarNotifyRegister.SyncDelegateNotifyListener> listenerList = getDelegate(SyncbarDelegate.class).getAllRegisterNotifyListener();
        for (SyncBarNotifyRegister.SyncDelegateNotifyListener listener : listenerList) {
            if (listener instanceof PullToRefreshLayout) {
                (( PullToRefreshLayout ) listener).setEnableForRefresh(true);
            }
        }
    }

    /**
     * Badges are recomputed on every resume, so changes made while the activity was in the
     * background show up.
     */
    @Override
    protected void onResumeIfNeed() {
        super.onResumeIfNeed();
        checkHighlightForCorpTab();
        checkHighligltForNotificationTab();
    }

    /**
     * 检测线上提醒
     */
    private void checkOnlineRemind() {
        OnlineRemindHelper helper = new OnlineRemindHelper(this);
        helper.checkOnlineRemind();
    }

}
