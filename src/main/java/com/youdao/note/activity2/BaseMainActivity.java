/*
 * Base main screen that, once initActivityAfterCheck runs, checks storage and pending data
 * upgrades and then runs a long startup sequence before handing off to subclasses through
 * onCreateIfNeed. That sequence covers login prompts, the first-use intro, the survey loader,
 * update checks, draft recovery, services and alarms. The lifecycle, menu and update callbacks
 * forward to the *IfNeed hooks only when mReadyToLaunch is set, so subclasses see nothing for a
 * launch that finished early or moved to the data-upgrade screen. Results from the login, unlock
 * and intro screens come back through onActivityResult. New-version and weibo-login broadcasts
 * arrive through onBroadcast.
 */
package com.youdao.note.activity2;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.delegate.CheckUpdateDelegate;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.activity2.group.GroupNoteEditActivity;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.broadcast.YNoteInstalledReceiver;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.fragment.dialog.UninstallCoperationVersionDialog;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.scan.OcrGuideActivity;
import com.youdao.note.service.CacheCountService;
import com.youdao.note.service.CheckUpdateService;
import com.youdao.note.service.GroupPreloadService;
import com.youdao.note.service.NotificationUpdateService;
import com.youdao.note.service.TodoService;
import com.youdao.note.service.VersionUpdateService;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.DataUpgradeUtils;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.SinaSsoUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

/**
 * 主Activity基类，各渠道基类继承此处，相关公共逻辑在此处进行处理
 */
public abstract class BaseMainActivity extends LockableActivity {     // NOPMD
    /**
     * Compared in handleActionForFirstIntro against the action carried by the intro screen's
     * result, so the text must match exactly as spelled.
     */
    public static final String ACTION_OCR_GUIDE = "aciton.ocr.guide";
    /**
     * Created by showMiuiDialog and kept so onDestroy can dismiss it if it is still showing.
     */
    private YNoteDialog mMIUIDialog;
    /**
     * Set by onNewIntent on an account switch and consumed once in onResume, which refreshes the
     * session there.
     */
    private boolean needRefreshSessionForSwitchAccount = false;
    /**
     * Bundle keys for the survey loader's arguments, read back in onCreateLoader.
     */
    private static final String IS_FIRST_ENTER = "is_first_enter";
    private static final String IS_UPDATE_FROM_OLD_VERSION = "is_update_from_old_version";
    /**
     * LoaderManager.initLoader reuses an existing loader with this id, so the survey task is not
     * recreated while one with this id is alive.
     */
    private static final int LOADER_ID_CHECK_SURVEY_UPDATE = 0;

    /**
     * Held because onCreate only stores the bundle; it is passed to onCreateIfNeed later, from
     * initActivityAfterCheck.
     */
    private Bundle mSavedInstanceState;
    // 是否准备好可以开始进行进行界面加载（首次需要进行页面切换的检测逻辑的版本升级方案）
    protected boolean mReadyToLaunch = false;

    /**
     * Subclass hooks: each runs only when mReadyToLaunch is true; the base versions do nothing.
     */
    protected void onCreateIfNeed(Bundle savedInstanceState) {}

    protected void onDestroyIfNeed() {}

    protected void onResumeIfNeed() {}

    protected void onPauseIfNeed() {}

    protected void onStartIfNeed() {}

    protected void onStopIfNeed() {}

    protected void onUpdateIfNeed(int dataType, BaseData data, boolean succeed) {}

    /**
     * The value returned here is ignored by onCreateOptionsMenu, whose result always comes from
     * super.
     */
    protected boolean onCreateOptionsMenuIfNeed(Menu menu) {
        return false;
    }

    /**
     * Final so subclasses cannot bypass the deferred start; all real setup happens in
     * initActivityAfterCheck.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    protected void initActivityAfterCheck() {
        super.initActivityAfterCheck();
        // Without an SD card the activity finishes before mReadyToLaunch is set, so no subclass
        // hook ever runs for it.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard, true);
            finish();
            return;
        }
        // Pending data upgrade: control moves to DataUpgradeActivity and this launch ends, again
        // leaving mReadyToLaunch false.
        if (DataUpgradeUtils.needUpdateData()) {
            Intent intent = new Intent(this, DataUpgradeActivity.class);
            startActivity(intent);
            finish();
            return;

        }
        // Set before anything else so that lifecycle and update callbacks from here on reach the
        // subclass hooks.
        mReadyToLaunch = true;
        // Must run before any getDelegate(SyncbarDelegate.class) call, such as those in
        // onNewIntent and the LOGIN result.
        addDelegates();
        mYNote.copyMemCacheToSdcard();

        boolean isSendLogin = false;
        String action = null;
        if (getIntent() != null) {
            action = getIntent().getAction();
        }
        // 用户登录状态判断
        if (mYNote.isEverLogin() && !mYNote.isLogin()) {
            isSendLogin = true;
        } else if((!mYNote.isLogin() && "com.youdao.note.action.login".equals(action)) ||
                "com.youdao.note.action.request_offline".equals(action) ||
                "com.youdao.note.action.request_delete".equals(action)) {
            isSendLogin = true;
        }

        if (isSendLogin) {
            sendLogin(action);
        }

        checkSurveyUpdate();

        // 首次使用触发的初始化等判断
        if(mYNote.isFirstTime()) {
            mYNote.setInstallTime();
            LaunchUtils.removeInneedShortCut();
            mNeedLock = false;
            sendFirstTimeIntro();
            String lastUsedVersion = mYNote.getLastUsedAppVersion();
            // Marks the one-time data transfer for users whose last used version was 2.5.0; the
            // block just below then performs it in this same launch.
            if (mYNote.isEverLogin() && lastUsedVersion.equals("2.5.0")) {
                mYNote.setNeedTransferSinaQQUnloginDataVersion25(true);
            }
        }

        // 特殊版本升级的数据迁移等数据逻辑处理
        if (mYNote.needTransferSinaQQUnloginDataForVersion25()) {
            mYNote.transferSinaQQUnloginDataForVersion25();
        }

        // 登录后逻辑
        if(mYNote.isLogin()) {
            mYNote.refreshSession();
        }
        
        // 版本更新检测
        if (mYNote.isAppUpdateEnable()) {
            checkUpdate();
        }

        // TODO 此处逻辑应移至广播统一监听
        notifyUpdate(0);

        // May open an editor on top of this screen when a draft is found.
        checkWhetherHasDraftNotes();

        // 启动统计数据处理
        mLogRecorder.addStartUpTimes();
        mLogReporter.addLog(LogType.ACTION, "StartUp");

        // TODO 以下逻辑期望统一转移到NoetificationUpdateService中统一进行处理
        NotificationUpdateService.initAlarmToStartService(this);
        NotificationUpdateService.startServiceDirectly(this);
        CheckUpdateService.initAlarmToStartService(this);

        installAppShortcutIfNeeded();
        pullUserMetaIfNeeded();

        TodoService.initAlarms(this);
        mYNote.listDeviceDeleteUser();

        // Senior status, group preload and cache counting only make sense for a logged-in account.
        if (mYNote.isLogin()) {
            AccountUtils.getAndUpdateSeniorStat(mDataSource, true);
            GroupPreloadService.startDirectly(this);
            CacheCountService.startDirectly(this);
        }

        checkInstalledCoperationVersion();
        checkMiui();
        mTaskManager.checkEditorUpdate();

        // mAppBundle may be null, so the report is skipped then.
        if (mYNote.mAppBundle != null) {
            mYNote.mAppBundle.reportBundleInfoIfNeed();
        }

        LogReporter.getInstance().dump();
        // Runs after all base setup so subclasses can rely on delegates, services and alarms being
        // in place.
        onCreateIfNeed(mSavedInstanceState);

        // Group state and watch-list uploads need both an account and a network.
        if (mYNote.isLogin() && mYNote.checkNetworkAvailable()) {
            mTaskManager.pullMyStateInAllGroups(true);
            WatchListUtils.sendWatchListActionDataToServer(null);
        }
    }

    @Override
    public void onDestroy() {
        // Hooks and dialog are only touched when the launch got past initActivityAfterCheck.
        if (mReadyToLaunch) {
            onDestroyIfNeed();

            if (mMIUIDialog != null && mMIUIDialog.isShowing()) {
                mMIUIDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mReadyToLaunch) {
            // Reset before refreshing so the refresh happens once per account switch, not on every
            // resume.
            if(needRefreshSessionForSwitchAccount) {
                needRefreshSessionForSwitchAccount = false;
                mYNote.refreshSession();
            }
            onResumeIfNeed();
        }
    }

    @Override
    protected final void onPause() {
        super.onPause();
        if (mReadyToLaunch) {
            onPauseIfNeed();
        }
        // Lock is re-armed on every pause, whether or not the launch was ready.
        setNeedLock(true);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        if (mReadyToLaunch) {
            onStartIfNeed();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (mReadyToLaunch) {
            onStopIfNeed();
        }
    }

    /**
     * 检测获取调查问卷的配置项的更新（放在此处而不是业务逻辑中的主要原因是app安装后首次有些业务逻辑的或色调运行时机可能不同）
     * 主要做以下几件事：
     * 1. 判断是否需要展示调查问卷
     * 2. 更新调查问卷等相关红点提示显示
     */
    private void checkSurveyUpdate() {
        Bundle bundle = new Bundle();
        // Values are captured now and passed as loader args, so the background task never reads
        // activity state.
        bundle.putBoolean(IS_FIRST_ENTER, mYNote.isFirstTime());
        // Any non-empty last used version counts as an upgrade from an older install.
        bundle.putBoolean(IS_UPDATE_FROM_OLD_VERSION, !mYNote.getLastUsedAppVersion().isEmpty());
        getLoaderManager().initLoader(LOADER_ID_CHECK_SURVEY_UPDATE, bundle,
                new LoaderManager.LoaderCallbacks<Void> () {

            @Override
            public Loader<Void> onCreateLoader(int id, Bundle args) {
                return new SetShowNpsSurvayRedPointOnSettingTask(
                        BaseMainActivity.this,
                        args.getBoolean(IS_FIRST_ENTER),
                        args.getBoolean(IS_UPDATE_FROM_OLD_VERSION));
            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void data) {
                // Runs after loadInBackground has set the red-point flag, so the task manager's
                // check sees the updated value.
                mTaskManager.checkSurveyUpdate();
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {}
        });
    }

    /**
     * The action is forwarded so LoginActivity knows which request caused it.
     */
    public void sendLogin(String action) {
        Intent intent = new Intent(this, LoginActivity.class);
        if(action != null) {
            intent.setAction(action);
        }
        // Request code LOGIN is handled in onActivityResult, together with 28 for the intro.
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.LOGIN);
    }

    /**
     * Request code 28 is handled by the matching case in onActivityResult.
     */
    private void sendFirstTimeIntro() {
        Intent intent = new Intent(this, FirstUseIntroActivity.class);
        startActivityForResult(intent, 28);
    }

    /**
     * Each draft editor is opened in edit mode with an extra marking draft recovery; the extra
     * name differs for markdown.
     */
    private void editDraft() {
        Intent intent = new Intent(this, EditNoteActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("draft_note", "draftnote");
        startActivity(intent);
    }

    private void editGroupDraft() {
        Intent intent = new Intent(this, GroupNoteEditActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("draft_note", "draftnote");
        startActivity(intent);
    }

    private void editMarkdownDraft() {
        Intent intent = new Intent(this, YDocMarkdownEditAcitivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("draft_markdown", "draft_markdown");
        startActivity(intent);
    }

    /**
     * User meta is pulled only when logged in and online.
     */
    private void pullUserMetaIfNeeded() {
        if(mYNote.isLogin() && mYNote.isNetworkAvailable()) {
            mTaskManager.updateUserMeta(true);
        }
    }

    /**
     * Explicit broadcast to YNoteInstalledReceiver, sent only while the shortcut is not yet
     * installed.
     */
    public void installAppShortcutIfNeeded() {
        if (mYNote.isYNoteAppShortcutInstalled()) {
            return;
        }
        Intent intent = new Intent("com.youdao.note.Intent.ACTION_YNOTE_INSTALLED");
        intent.setClass(this, YNoteInstalledReceiver.class);
        sendBroadcast(intent);
    }

    /**
     * The service is told what to do through the intent action.
     */
    private void checkUpdate() {
        L.i(this, "Start check update service");
        Intent intent = new Intent(this, VersionUpdateService.class);
        intent.setAction("CheckNewVersionAction");
        startService(intent);
    }

    /**
     * Shows the update dialog when compareVersion of the running and known-latest versions is
     * negative and isNotifyUpdate(type) allows it; returns true if shown. Type 0 is launch and 1
     * is back press; any other nonzero type is logged as a quit reminder but sets no flag.
     */
    private boolean notifyUpdate(int type) {
        boolean ret = false;
        if(VersionUpdateService.compareVersion(mYNote.getPackageVersionName(), mYNote.getKnownLastVersion()) < 0 &&
                mYNote.isNotifyUpdate(type)) {
            if (type == 0) { // on start
                mLogRecorder.addUpdateReminderAtLaunch();
            } else { // on close
                mLogRecorder.addUpdateReminderAtQuit();
            }
            if(type == 0) {
                mYNote.setHasNotifyOnStart();
            } else if(1 == type) {
                mYNote.setHasNotifyOnClose();
            }
            Bundle data = new Bundle();
            data.putInt("show_time", type);
            showDialog(VersionUpdateService.NotifyVersionUpdateDia.class, data);
            ret = true;
        }
        return ret;
    }

    /**
     * Known-latest fields change only when the found version compares newer than the stored one,
     * so repeat broadcasts of the same version do not re-enable notification.
     */
    private void gotNewVersion(Intent intent) {
        if(intent.getExtras().containsKey("NewVersionResult")) {
            UpdateCheckResult result = (UpdateCheckResult) intent
                    .getSerializableExtra("NewVersionResult");
            if(VersionUpdateService.compareVersion(mYNote.getKnownLastVersion(), result.getNewVersionName()) < 0) {
                mYNote.setKnownLastVersionUpdateUrl(result.getUpdateUrl());
                mYNote.setKnownLastVersion(result.getNewVersionName());
                mYNote.setKnownLastVersionFeature(result.getNewFeatures());
                mYNote.setNotifyUpdate(true);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        String action = null;
        if(intent != null){
            action = intent.getAction();
        }
        if(!mYNote.isLogin() && ("com.youdao.note.action.login".equals(action) ||
                "com.youdao.note.action.request_offline".equals(action) ||
                "com.youdao.note.action.request_delete".equals(action))){
            sendLogin(action);
        }
        // Account switch: sync via the delegate, defer the session refresh to onResume, and
        // restart account-bound alarms and services.
        if("com.youdao.note.action.SWITCH_ACCOUNT".equals(action)) {
            getDelegate(SyncbarDelegate.class).syncIfNeed();
            needRefreshSessionForSwitchAccount = true;
            mLogRecorder.addSwitchAccountTimes();
            mLogReporter.addLog(LogType.ACTION, "SwitchAccount");
            TodoService.initAlarms(this);
            AccountUtils.pullGroupUserMetaAfterLogin();
            GroupPreloadService.startDirectly(this);
        }
        if (mYNote.isLogin()) {
            CacheCountService.startDirectly(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The LOGIN case does not call super; every other case does.
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.LOGIN:
                if(resultCode == RESULT_OK) {
                    L.d(this, "login succeed.");
                    mTaskManager.updateResult(Consts.DATA_TYPE.LOGIN_SUCC, EmptyInstance.EMPTY_DATA, false);
                    getDelegate(SyncbarDelegate.class).syncIfNeed();
                    mTaskManager.pullMyStateInAllGroups(true);
                } else {
                    // A refused or cancelled login finishes only for a user who was logged in
                    // before and now is not; a user who never logged in stays.
                    if(mYNote.isEverLogin() && !mYNote.isLogin()) {
                        finish();
                    }
                }
                break;
            case ActivityConsts.REQUEST_CODE.UNLOCK:
                super.onActivityResult(requestCode, resultCode, data);
                // Cancelling the unlock screen closes this activity, so content stays behind the
                // lock.
                if(resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case 28:
                super.onActivityResult(requestCode, resultCode, data);
                // The intro result re-arms the lock disabled on first run; cancelling the intro
                // exits.
                mNeedLock = true;// 添加需要锁密码
                if (resultCode == RESULT_OK && data != null) {
                    handleActionForFirstIntro(data.getAction());
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * 处理首次安装并介绍页面点击button事件事件后的意图
     * @param action 意图
     */
    protected void handleActionForFirstIntro(String action) {
        // Protected so subclasses can add more intro actions; only the OCR guide is handled here.
        if (ACTION_OCR_GUIDE.equals(action)) {
            Intent intent = new Intent(this, OcrGuideActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 添加部分未改动前默认的delegates
     */
    private void addDelegates() {
        // The sync bar and update-check delegates are always present after a ready launch.
        SyncbarDelegate syncDelegate = new SyncbarDelegate();
        addDelegate(syncDelegate);

        CheckUpdateDelegate updateChecker = new CheckUpdateDelegate();
        addDelegate(updateChecker);
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        // Adds three actions to the parent's config; onBroadcast here handles two and leaves the
        // rest to super.
        return super.onCreateBroadcastConfig()
                .addConfig("weibo_login_successed", this)
                .addConfig("NewVersionFound", this)
                .addConfig("com.youdao.note.action.NEW_NOTIFICATION", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Super handles the broadcast first, whatever its action.
        super.onBroadcast(intent);
        L.i(this, "Receive broadcast : " + intent.getAction());
        if("NewVersionFound".equals(intent.getAction())) {
            gotNewVersion(intent);
        } else if (TextUtils.equals("weibo_login_successed", intent.getAction())) {
            AuthMeta authMeta = mDataSource.getAuthMetaByType(AuthMeta.TYPE_SINA);
            SinaSsoUtils.tryToFollowSina(this, authMeta);
        }
    }

    @Override
    public void onBackPressed() {
        // If the on-close update dialog is shown, the back press is consumed and the activity
        // stays.
        if (!notifyUpdate(1)) {
            super.onBackPressed();
        }
    }

    /**
     * 检查是否存在草稿
     */
    private void checkWhetherHasDraftNotes() {
        // Priority by modify time, where -1 means none: note 500 and group 300 opens the note
        // draft, and a tie also favours it. Note -1 and group 300 opens the group draft. Only when
        // both are -1 is markdown tried.
        if (DraftManager.noteDraftExist()
                || DraftManager.groupNoteDraftExist()
                || DraftManager.markdownDraftExist()) {
            if (DraftManager.noteDraftLastModifyTime() > -1L
                    && DraftManager.noteDraftLastModifyTime() >= DraftManager.groupNoteDraftLastModifyTime()) {
                DraftManager.convertDraftToGroupNote();
                editDraft();
            } else if (DraftManager.groupNoteDraftLastModifyTime() > -1L) {
                DraftManager.convertDraftToNote();
                // A group draft whose group no longer exists cannot be reopened, so the user is
                // asked what to do with it.
                if (DraftManager.groupWithDraftExist()) {
                    editGroupDraft();
                } else {
                    showGroupWithDraftNotExistDialog();
                }
            } else if (DraftManager.markdownDraftLastModifyTime()
                    > -1L) {
                editMarkdownDraft();
            }
        }
    }

    /**
     * Not cancelable, so the user must either drop the draft or save it to the personal notebook.
     */
    private void showGroupWithDraftNotExistDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setTitle(R.string.group_note_recover_group_not_exist_hint_title);
        builder.setMessage(getString(R.string.group_note_recover_group_not_exist_hint_msg,
                DraftManager.getDraftSummary()));
        builder.setNegativeButton(R.string.group_note_recover_group_not_exist_drop_draft,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DraftManager.clearGroupNoteDraft();
                    }
                });

        builder.setPositiveButton(R.string.group_note_recover_group_not_exist_save_to_personal,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new task is built on each click because an AsyncTask can execute only
                        // once.
                        AsyncTask<Void, Void, Boolean> savingDraftTask = newSavingDraftWithoutGroup();
                        savingDraftTask.execute(EmptyInstance.EMPTY_VOIDS);
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    private AsyncTask<Void, Void, Boolean> newSavingDraftWithoutGroup() {
        return new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                // The saving dialog is shown on the UI thread before the save runs off it, and
                // dismissed in onPostExecute.
                showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return DraftManager.saveDraftNoteToDefaultNoteBook();
            }

            @Override
            public void onPostExecute(Boolean succeed) {
                dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                if (succeed) {
                    // The completion broadcast lets other screens pick up the newly saved note.
                    Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                    sendBroadcast(intent);
                    UIUtilities.showToast(mYNote, R.string.save_note_to_default_notebook_succeed,
                            true);
                    // Only a saved draft is cleared; after a failure it is offered again.
                    DraftManager.clearGroupNoteDraft();
                } else {
                    UIUtilities.showToast(mYNote, R.string.save_failed, true);
                }
            }
        };
    }

    /**
     * Checks for a separate package by name; NameNotFoundException simply means absent.
     * GET_UNINSTALLED_PACKAGES also finds a package removed with its data kept.
     */
    private void checkInstalledCoperationVersion() {
        boolean hasInstalled = false;
        try {
            getPackageManager()
                    .getApplicationInfo("com.youdao.note.qun", PackageManager.GET_UNINSTALLED_PACKAGES);
            hasInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (hasInstalled) {
            // Asks the user to uninstall that version whenever it is found, on each launch.
            showDialog(UninstallCoperationVersionDialog.class);
        }
    }

    private void checkMiui() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // Result code: 0 means the tip was already handled, 1 means a MIUI device, -1
                // means not MIUI; device detection runs off the main thread.
                return mYNote.hasShowMIUITips() ? 0 : (DeviceInfoUtils.isMIUI() ? 1 : -1);
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (0 != result) {
                    if (1 == result) {
                        showMiuiDialog();
                        mYNote.setMIUITipsShown();
                    } else if (-1 == result) {
                        mYNote.setMIUITipsShown();
                    }
                }
            }
        }.execute();
    }

    private void showMiuiDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setMessage(R.string.miui_autostart_message)
                .setCancelable(true)
                .setPositiveButton(R.string.miui_autostart_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        mMIUIDialog = builder.create();
        // A failure to show is only printed; mMIUIDialog stays set, and onDestroy checks isShowing
        // before dismissing.
        try {
            mMIUIDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The subclass hook runs before super, and only on a ready launch.
     */
    @Override
    public final void onUpdate(int actionType, BaseData data, boolean result) {
        if (mReadyToLaunch) {
            onUpdateIfNeed(actionType, data, result);
        }
        super.onUpdate(actionType, data, result);
    }

    /**
     * The hook's return value is discarded; menu creation follows super's result.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (mReadyToLaunch) {
            onCreateOptionsMenuIfNeed(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Static so the loader holds no reference to the activity; it writes through the application
     * instance.
     */
    private static class SetShowNpsSurvayRedPointOnSettingTask extends AsyncTaskLoader<Void> {

        private boolean mIsFirstEnter;
        private boolean mIsUpdateFromOldVersion;

        public SetShowNpsSurvayRedPointOnSettingTask(Context context,
                boolean isFirstEnter, boolean isUpdateFromOldVersion) {
            super(context);
            mIsFirstEnter = isFirstEnter;
            mIsUpdateFromOldVersion = isUpdateFromOldVersion;
        }

        @Override
        protected void onStartLoading() {
            // forceLoad on every start reruns loadInBackground each time the loader starts, since
            // no result is cached.
            this.forceLoad();
            super.onStartLoading();
        }

        @Override
        public Void loadInBackground() {
            // Only on first enter: an upgrade shows the survey red point, a fresh install hides
            // it, and later launches leave the setting alone.
            if (mIsFirstEnter) {
                YNoteApplication ynote = YNoteApplication.getInstance();
                if (mIsUpdateFromOldVersion) {
                    ynote.setShowNpsSurvayRedPointOnSetting(true);
                } else {
                    ynote.setShowNpsSurvayRedPointOnSetting(false);
                }
            }
            return null;
        }
    }
}
