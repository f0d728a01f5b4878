/*
 * Runs user actions on a document entry (open, offline, delete, reading password, rename, move,
 * save a shared entry, stick) for a hosting activity or fragment, with each action picked by an
 * integer code in performOperation. Every action first records the entry, code and callback in the
 * single pending slot mMetaToOperated. That slot is consumed either at once, after a dialog's
 * confirm Runnable, after an AsyncTask finishes, or when an activity result comes back through
 * onModuleResult. Three task fields let onDestory cancel work still running, and the nested dialog
 * fragments report a confirm click by running the mOnConfirm Runnable the operation set on them.
 */
package com.youdao.note.logic;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.network.shared.DeleteSharedFileTask;
import com.youdao.note.task.network.shared.SaveSharedFileTask;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.note.YdocUtils;

/**
 * {@link YDocEntryMeta} 相关操作
 * 
 */
public class YDocEntryOperator extends AbsLogicModule {

    /**
     * Receives the entry once an operation completes, so the caller can refresh its view; it is
     * only invoked through handleOperatedMeta.
     */
    public interface OperateCallback {
        void operateEntry(YDocEntryMeta entryMeta);
    }

    /**
     * Operation codes for performOperation; OP_NONE and any other unlisted value match no case and
     * do nothing.
     */
    public static final int OP_NONE         = -1;
    public static final int OP_OFFLINE      = 0;
    public static final int OP_OPEN         = 1;
    public static final int OP_DEL          = 2;
    public static final int OP_PASSWORD     = 3;
    public static final int OP_RENAME       = 4;
    public static final int OP_MOVE         = 5;
    public static final int OP_SAVE_FROM_SHARE = 6;
    public static final int OP_STICK = 7;

    /**
     * One pending operation; the same triple is read back in onModuleResult, so its code decides
     * which data change follows a shared request code.
     */
    protected static class MetaToBeOperated {
        YDocEntryMeta meta;
        int opCode;
        OperateCallback callback;

        static MetaToBeOperated create(YDocEntryMeta meta, int opCode, OperateCallback cb) {
            MetaToBeOperated instance = new MetaToBeOperated();
            instance.meta = meta;
            instance.opCode = opCode;
            instance.callback = cb;
            return instance;
        }
    }

    /**
     * Single slot: storing a new operation overwrites the previous one, and null means nothing is
     * pending.
     */
    protected MetaToBeOperated mMetaToOperated;

    /**
     * Kept so onDestory can cancel the task; each task's onPostExecute resets its field to null.
     */
    private AsyncTask<Void, Void, Boolean> mDeleteCheckTask = null;
    private AsyncTask<Void, Void, Boolean> mDeleteShareDataTask = null;
    private AsyncTask<Void, Void, Boolean> mSaveShareDataTask = null;
    protected final YNoteApplication fYnote = YNoteApplication.getInstance();

    public YDocEntryOperator(YNoteActivity activity) {
        super(activity);
    }

    public YDocEntryOperator(YNoteFragment fragment) {
        super(fragment);
    }

    /**
     * execute an operation, transfer control to {@link #onModuleResult} if
     * needed.
     * 
     * @param opEntryId
     *            target entry id, which may be different with {@code de.getEntryId()}
     * @param de
     *            entry to operate on
     * @param opCode
     *            operation code, {@link #OP_DEL}, {@link #OP_OPEN},
     *            {@link #OP_OFFLINE} and {@link #OP_PASSWORD}
     * @param cb
     *            {@link OperateCallback}
     * @see #onModuleResult(int, int, Intent)
     */
    public void performOperation(String opEntryId, YDocEntryMeta de, int opCode, OperateCallback cb) {
        // refresh
        clearOperatedMeta();

        // The slot was just cleared, so a leftover operation whose activity result never arrived
        // cannot fire its callback for this new request.
        switch (opCode) {
        case OP_OFFLINE:
            offlineOperation(de, cb);
            break;
        case OP_OPEN:
            openOperation(opEntryId, de, cb);
            break;
        case OP_DEL:
            deleteOperation(opEntryId, de, cb);
            break;
        case OP_PASSWORD:
            passwordOperation(de, cb);
            break;
        case OP_RENAME:
            renameOperation(de, cb);
            break;
        case OP_MOVE:
            moveOperation(de, cb);
            break;
        case OP_SAVE_FROM_SHARE:
            saveFromShareOperation(de, cb);
            break;
        case OP_STICK:
            stickOperation(de, cb);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestory() {
        // Dropping the pending operation before cancelling means a task or result finishing late
        // has no callback to deliver to.
        clearOperatedMeta();

        if (null != mDeleteCheckTask) {
            // cancel(true) interrupts doInBackground if it is running, and onPostExecute is then
            // skipped by AsyncTask, so the loading dialog shown in onPreExecute is not dismissed
            // by that task.
            mDeleteCheckTask.cancel(true);
            mDeleteCheckTask = null;
        }

        if (null != mDeleteShareDataTask) {
            mDeleteShareDataTask.cancel(true);
            mDeleteShareDataTask = null;
        }

        if (null != mSaveShareDataTask) {
            mSaveShareDataTask.cancel(true);
            mSaveShareDataTask = null;
        }
    }

    protected void openOperation(String opEntryId, YDocEntryMeta de, OperateCallback cb) {
        storeOperatedMeta(de, OP_OPEN, cb);
        // Only an own encrypted directory is sent to password verification here; own files and
        // unencrypted directories run the callback straight away.
        if (de.isMyData()) {
            if (de.isDirectory() && de.isEncrypted()) {
                YdocUtils.intentVerifyReadingPassword(this, getContext(), de, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD, getYNoteActivity().shouldPutOnTop());
            } else {
                handleAndClearOperateMeta();
            }
        } else {
            // 如果是别人共享给自己，则需要校验有效性
            switch (de.getSharedState()) {
            case YDocEntryMeta.SHARE_STATE_CANCEL_PUBLISH:
            case YDocEntryMeta.SHARE_STATE_OWNER_DELETED:
                // A null callback means that if the user confirms the hint and the shared entry is
                // deleted, no caller callback runs.
                showInvalidSharedNoteHint(de, null);
                // The hint dialog is asynchronous, so the open is abandoned now; confirming the
                // hint stores a fresh OP_DEL operation in doShareDataDelete.
                clearOperatedMeta();
                break;
            default:
                handleAndClearOperateMeta();
                break;
            }
        }
    }

    public void showInvalidSharedNoteHint(final YDocEntryMeta meta, final OperateCallback callback) {
        final InvalidSharedNoteHintDialog dialogFrag = new InvalidSharedNoteHintDialog();
        // Runs on the dialog's positive button, which deletes the entry locally and on the server
        // when the network is available.
        dialogFrag.mOnConfirm = new Runnable() {

            @Override
            public void run() {
                doShareDataDelete(meta, callback);
            }
        };

        dialogFrag.show(getYNoteActivity().getFragmentManager(), InvalidSharedNoteHintDialog.class.getSimpleName());
    }

    /**
     * Used only for a save-from-share rejected as over the resource limit on a non-senior account.
     */
    private void showLargeResourceAddFailedHint(int hintTitleRes, int hintMsgRes) {
        YDocDialogUtils.LargeResourceAddAlarmDialog dialogFrag = new YDocDialogUtils.LargeResourceAddAlarmDialog(hintTitleRes,
                hintMsgRes);
        dialogFrag.show(getYNoteActivity().getFragmentManager(), YDocDialogUtils.LargeResourceAddAlarmDialog.class.getSimpleName());
    }

    protected void passwordOperation(YDocEntryMeta de, OperateCallback cb) {
        // Without a login, the operation is never stored and only the login dialog is shown.
        if (fYnote.isLogin()) {
            LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
            LogReporter logReporter = LogReporter.getInstance();

            storeOperatedMeta(de, OP_PASSWORD, cb);
            // An entry that is already encrypted needs the reading password before its state is
            // toggled. The toggle happens in onModuleResult under request VERIFY_READING_PASSWORD.
            if (de.isEncrypted()) {
                YdocUtils.intentVerifyReadingPassword(this, getContext(), de, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD, getYNoteActivity().shouldPutOnTop());
            } else {
                // Example: an unencrypted note with a non-empty account reading password is
                // encrypted at once and the callback runs; with an empty password the user is
                // guided to set one first, and the toggle waits for SET_READING_PASSWORD.
                boolean hasReadingPwd = !TextUtils.isEmpty(fYnote.getDataSource().getUserMeta().getPassword());
                if (hasReadingPwd) {
                    YdocUtils.changeYDocEntryPasswordState(getContext(), de);
                    handleAndClearOperateMeta();
                } else {
                    // 对文件、文件夹是否需要加密进行区分，提醒文案将不同
                    guideToSetPassword(de, cb);
                }

                // Usage is counted only when encryption is being turned on, not when verification
                // for decryption starts.
                logRecorder.addTime(de.isDirectory() ? "OpenFolderPasswordTimes" : "OpenFilePasswordTimes");
                logReporter.addLog(LogType.ACTION, de.isDirectory() ? "OpenFolderPassword" : "OpenFilePassword");
            }
        } else {
            getYNoteActivity().showDialog(NeedLoginDialog.class);
        }
    }

    protected void deleteOperation(final String opEntryId, final YDocEntryMeta de, final OperateCallback cb) {
        // The flag picks the confirmation text: own entries get the plain removal tip, shared ones
        // the shared-removal tip.
        YDocDeleteConfirmDialog dialogFrag = new YDocDeleteConfirmDialog(de.isMyData());
        dialogFrag.mOnConfirm = new Runnable() {

            @Override
            public void run() {
                // Own data goes through the encrypted-content check in doDelete; shared data is
                // removed on the server first in doShareDataDelete.
                if (de.isMyData()) {
                    doDelete(opEntryId, de, cb); 
                } else {
                    doShareDataDelete(de, cb);
                }
            }
        };

        dialogFrag.show(getYNoteActivity().getFragmentManager(), YDocDeleteConfirmDialog.class.getSimpleName());
    }

    protected void renameOperation(YDocEntryMeta de, OperateCallback cb) {
        // Stored before the dialog opens; the callback runs only after the dialog has renamed the
        // entry and runs this Runnable.
        storeOperatedMeta(de, OP_RENAME, cb);

        YDocRenameDialog dialogFrag = new YDocRenameDialog();
        dialogFrag.mOnConfirm = new Runnable() {

            @Override
            public void run() {
                handleAndClearOperateMeta();
            }
        };
        Bundle mBundle = new Bundle();
        // The dialog reads the entry back under the same "ydocMeta" key, so the two must stay in
        // step.
        mBundle.putSerializable("ydocMeta", de);
        dialogFrag.setArguments(mBundle);
        dialogFrag.show(getYNoteActivity().getFragmentManager(), YDocRenameDialog.class.getSimpleName());
    }

    protected void moveOperation(YDocEntryMeta de, OperateCallback cb) {
        storeOperatedMeta(de, OP_MOVE, cb);
        // The move result arrives as request YDOC_MOVE. The callback runs only when it returns
        // RESULT_OK.
        YdocUtils.intentMoveFile(this, getContext(), de.getEntryId(), ActivityConsts.REQUEST_CODE.YDOC_MOVE);
    }

    protected void saveFromShareOperation(YDocEntryMeta de, OperateCallback cb) {
        // Entries in any other shared state, such as withdrawn or owner-deleted, get the delete
        // hint instead of a save attempt.
        if (de.getSharedState() == YDocEntryMeta.SHARE_STATE_VALID) {
            doShareDataSave(de, cb);
        } else {
            showInvalidSharedNoteHint(de, null);
            // Nothing was stored on this path, so this only ensures the slot stays empty.
            clearOperatedMeta();
        }
    }

    protected void offlineOperation(YDocEntryMeta de, OperateCallback cb) {
        if (fYnote.isLogin()) {
            storeOperatedMeta(de, OP_OFFLINE, cb);
            // The offline state is changed through the activity before the callback, so the
            // callback sees the updated entry.
            YdocUtils.changeYDocEntryOfflineState(getYNoteActivity(), de);
            handleAndClearOperateMeta();
        } else {
            getYNoteActivity().showDialog(NeedLoginDialog.class);
        }
    }

    /**
     * Unlike offline and password changes, no login check is made before sticking.
     */
    protected void stickOperation(YDocEntryMeta de, OperateCallback cb) {
        storeOperatedMeta(de, OP_STICK, cb);
        YdocUtils.stickMyCollectionDirEntryOrNot(getYNoteActivity(), de);
        handleAndClearOperateMeta();
    }

    /**
     * Assumes passwordOperation already stored the OP_PASSWORD operation, since onModuleResult
     * encrypts mMetaToOperated.meta once the password is set.
     */
    private void guideToSetPassword(YDocEntryMeta de, OperateCallback cb) {
        final GuideToSetReadingPasswordDialog dialogFrag = new GuideToSetReadingPasswordDialog();
        dialogFrag.mOnConfirm = new Runnable() {

            @Override
            public void run() {
                // With no network the click does nothing further, and the stored operation stays
                // pending until the next store or clear.
                if (YDocEntryOperator.this.fYnote.checkNetworkAvailable()) {
                    YdocUtils.intentSetReadingPassword(YDocEntryOperator.this, YDocEntryOperator.this.getContext(), ActivityConsts.REQUEST_CODE.SET_READING_PASSWORD);
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putBoolean(GuideToSetReadingPasswordDialog.KEY_DIR, de.isDirectory());
        dialogFrag.setArguments(bundle);
        dialogFrag.show(getYNoteActivity().getFragmentManager(), GuideToSetReadingPasswordDialog.class.getSimpleName());
    }

    private void doDelete(final String opEntryId, final YDocEntryMeta de, final OperateCallback cb) {
        // Stored before the task starts, so a VERIFY_READING_PASSWORD result can find OP_DEL and
        // delete the stored entry.
        storeOperatedMeta(de, OP_DEL, cb);
        mDeleteCheckTask = new AsyncTask<Void,Void,Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getYNoteActivity().showDialog(YDocDialogUtils.LoadingDialog.class);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                DataSource ds = fYnote.getDataSource();
                // Example: an unencrypted folder holding one encrypted note gives false here, then
                // true from the child scan, so verification is needed before deleting.
                boolean result = de.isEncrypted();
                if (!result && de.isDirectory()) {
                    result = YdocUtils.checkHasEncryptedChild(ds, de.getEntryId());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                getYNoteActivity().dismissDialog(YDocDialogUtils.LoadingDialog.class);
                // True defers the deletion to onModuleResult after a successful verification;
                // false deletes now and runs the callback.
                if (result) {
                    YdocUtils.intentVerifyReadingPassword(YDocEntryOperator.this, YDocEntryOperator.this.getContext(), de, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD, getYNoteActivity().shouldPutOnTop());
                } else {
                    YdocUtils.deleteYDocEntry(de);
                    handleAndClearOperateMeta();
                }

                mDeleteCheckTask = null;
            }
        };
        mDeleteCheckTask.execute();
    }

    private void doShareDataDelete(final YDocEntryMeta de, final OperateCallback callback) {
        // The operation is stored only if the network check passes; otherwise no task starts and
        // nothing is pending.
        if (fYnote.checkNetworkAvailable()) {
            storeOperatedMeta(de, OP_DEL, callback);
            mDeleteShareDataTask = new AsyncTask<Void, Void, Boolean>() {

                /** 同步删除共享 */
                @SuppressWarnings("deprecation")
                private boolean syncDeleteSharedEntry(YDocEntryMeta de) {
                    boolean result = false;
                    // A directory leaves result false, so no server or local delete happens,
                    // although onPostExecute still runs the callback.
                    if (de.isDirectory()) {
                        // TODO:目录暂不支持
                    } else {
                        DeleteSharedFileTask task = new DeleteSharedFileTask(de.getEntryId());
                        task.syncExecute();
                        if (task.isSucceed()) {
                            result = YdocUtils.deleteYDocEntry(de);
                        } else {
                            Exception e = task.getException();
                            // Example: the server answers that the entry no longer exists or the
                            // user is not the owner; the local copy is still removed, so result
                            // depends on the local delete.
                            if (null != e && e instanceof ServerException) {
                                ServerException se = (ServerException) e;
                                int errCode = se.getErrorCode();
                                // 所删除的不存在(或已删除)，那么本地也删除
                                if (errCode == ServerException.ERROR_CODE.SHARE_COLLAB_ENTRY_NOT_EXIST
                                        || errCode == ServerException.ERROR_CODE.SHARE_COLLAB_NOT_OWNER) {
                                    result = YdocUtils.deleteYDocEntry(de);
                                }
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    getYNoteActivity().showDialog(YDocDialogUtils.LoadingDialog.class);
                }

                @Override
                protected Boolean doInBackground(Void... params) {

                    return syncDeleteSharedEntry(de);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    getYNoteActivity().dismissDialog(YDocDialogUtils.LoadingDialog.class);

                    // The callback runs whether or not the delete succeeded; only the usage logs
                    // depend on result.
                    handleAndClearOperateMeta();
                    
                    mDeleteShareDataTask = null;

                    if (result) {
                        LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
                        LogReporter logReporter = LogReporter.getInstance();

                        logRecorder.addTime("DeleteMyShareTimes");
                        logReporter.addLog(LogType.ACTION, "DeleteMyShare");
                    }
                }
            };
            mDeleteShareDataTask.execute();
        }
    }

    private void doShareDataSave(final YDocEntryMeta de, final OperateCallback callback) {
        if (fYnote.checkNetworkAvailable()) {
            storeOperatedMeta(de, OP_SAVE_FROM_SHARE, callback);
            mSaveShareDataTask = new AsyncTask<Void, Void, Boolean>() {

                // Written on the worker thread and read in onPostExecute, which AsyncTask runs
                // after doInBackground returns, so the failure reason survives to the UI step.
                private Exception mException;

                /** 同步保存共享至我的笔记 */
                @SuppressWarnings("deprecation")
                private boolean syncSaveSharedEntry(YDocEntryMeta de) {
                    boolean result = false;
                    if (de.isDirectory()) {
                        // TODO:目录暂不支持
                    } else {
                        SaveSharedFileTask task = new SaveSharedFileTask(de.getEntryId());
                        task.syncExecute();
                        mException = task.getException();
                        result = task.isSucceed();
                    }
                    return result;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    getYNoteActivity().showDialog(YDocDialogUtils.LoadingDialog.class);
                }

                @Override
                protected Boolean doInBackground(Void... params) {

                    return syncSaveSharedEntry(de);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    getYNoteActivity().dismissDialog(YDocDialogUtils.LoadingDialog.class);

                    // The callback runs before the outcome is known to the user, both on success
                    // and on failure.
                    handleAndClearOperateMeta();

                    mSaveShareDataTask = null;

                    if (result) {
                        LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
                        LogReporter logReporter = LogReporter.getInstance();

                        logRecorder.addTime("SaveMyShareTimes");
                        logReporter.addLog(LogType.ACTION, "SaveMyShare");

                        Toast.makeText(getContext(), R.string.save_succeed, Toast.LENGTH_SHORT).show();

                        // Broadcasts the save so other screens listening for this action can
                        // refresh.
                        Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                        fYnote.sendBroadcast(intent);
                    } else {
                        int resultMsg = R.string.save_failed;
                        // extractFromException may find no ServerException, for example when the
                        // network task failed another way, leaving the generic save-failed text.
                        ServerException se = ServerException.extractFromException(mException);
                        if (null != se) {
                            switch (se.getErrorCode()) {
                            case ServerException.ERROR_CODE.SHARE_COLLAB_NOT_OWNER:
                            case ServerException.ERROR_CODE.SHARE_COLLAB_ENTRY_NOT_EXIST:
                                resultMsg = R.string.save_shared_failed_not_exist;
                                break;
                            case ServerException.ERROR_CODE.USER_SPACE_FULL: 
                                resultMsg = R.string.save_shared_failed_space_full;
                                break;
                            case ServerException.ERROR_CODE.RESOURCE_OVER_LIMIT:
                                // Senior accounts get a toast; other accounts get the
                                // large-resource dialog instead, and the early return skips the
                                // toast so only one message shows.
                                if (fYnote.isSeniorAccount()) {
                                    resultMsg = R.string.save_shared_failed_over_limit;
                                } else {
                                    showLargeResourceAddFailedHint(
                                            R.string.large_resource_overlimit_dialog_title,
                                            R.string.large_resource_overlimit_dialog_msg);

                                    return;
                                }
                                break;
                            default:
                                break;
                            }
                        }

                        Toast.makeText(getContext(), resultMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            mSaveShareDataTask.execute();
        }
    }

    @Override
    public void onModuleResult(int requestCode, int resultCode, Intent data) {
        // The request codes are the ones passed to the YdocUtils intent helpers in this class:
        // VERIFY_READING_PASSWORD for password checks, SET_READING_PASSWORD for setting a reading
        // password, YDOC_MOVE for moving.
        switch (requestCode) {
        // A result with no stored operation would reach mMetaToOperated while it is null, so these
        // requests must only start after storeOperatedMeta.
        case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
            // On cancel or failure the callback is skipped, but the pending operation is still
            // cleared below.
            if (Activity.RESULT_OK == resultCode) {
                // Request VERIFY_READING_PASSWORD is shared by open, delete and password. Only
                // delete and password change data here. For OP_OPEN a successful verification just
                // runs the callback.
                if (OP_DEL == mMetaToOperated.opCode) {
                    YdocUtils.deleteYDocEntry(mMetaToOperated.meta);
                } else if (OP_PASSWORD == mMetaToOperated.opCode) {
                    YdocUtils.changeYDocEntryPasswordState(getContext(), mMetaToOperated.meta);
                }
                handleOperatedMeta();
            }

            clearOperatedMeta();
            break;
        case ActivityConsts.REQUEST_CODE.SET_READING_PASSWORD:
            // The password was set for the account; the stored entry is then encrypted, finishing
            // the operation started by passwordOperation.
            if (Activity.RESULT_OK == resultCode) {
                YDocDialogUtils.showInformationDialog(getYNoteActivity(), null, getYNoteActivity().getString(R.string.set_reading_password_succeed_tips));
                YdocUtils.changeYDocEntryPasswordState(getContext(), mMetaToOperated.meta);
                handleOperatedMeta();
            }

            clearOperatedMeta();
            break;
        case ActivityConsts.REQUEST_CODE.YDOC_MOVE:
            if (Activity.RESULT_OK == resultCode) {
                handleOperatedMeta();
            }
            clearOperatedMeta();
            break;
        default:
            break;
        }

        // Passed on for every request code, including those handled here.
        super.onModuleResult(requestCode, resultCode, data);
    }

    /**
     * Each call replaces whatever was pending; operations call this before starting any
     * asynchronous step.
     */
    protected final void storeOperatedMeta(YDocEntryMeta de, int opCode, OperateCallback cb) {
        mMetaToOperated = MetaToBeOperated.create(de, opCode, cb);
    }

    /**
     * The pending slot must be non-null here; a null callback simply skips notification.
     */
    protected final void handleOperatedMeta() {
        if (null != mMetaToOperated.callback) {
            mMetaToOperated.callback.operateEntry(mMetaToOperated.meta);
        }
    }

    protected final void clearOperatedMeta() {
        mMetaToOperated = null;
    }

    /**
     * Order matters: the callback runs while the slot still holds the entry, then the slot is
     * emptied for the next operation.
     */
    protected final void handleAndClearOperateMeta() {
        handleOperatedMeta();
        clearOperatedMeta();
    }

    public static class GuideToSetReadingPasswordDialog extends YNoteDialogFragment implements
            DialogInterface.OnClickListener {

        public final static String KEY_DIR = "isDir";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The flag, set in guideToSetPassword, selects the directory or file message; it
            // defaults to the file message if absent.
            boolean isDir = getArguments().getBoolean(KEY_DIR, false);

            return new YNoteDialogBuilder(getActivity()).setTitle(R.string.set_reading_password_dialog_title)
                    .setMessage(isDir ? R.string.set_reading_password_dialog_msg2 : R.string.set_reading_password_dialog_msg1)
                    .setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any button routed here confirms; cancel has a null listener and just closes the
            // dialog.
            performConfirm();
        }

        /** Run on confirm; set by the operation that shows the dialog. */
        public Runnable mOnConfirm;

        public void performConfirm() {
            if (null != mOnConfirm) {
                mOnConfirm.run();
            }
        }
    }

    public static class YDocDeleteConfirmDialog extends YNoteDialogFragment implements
    DialogInterface.OnClickListener {
        /**
         * Field default plus Bundle copy: the framework recreates fragments through the
         * no-argument constructor, and the arguments restore the flag in onCreateDialog.
         */
        private boolean isMyDataToDel = true;

        private static final String KEY_IS_MY_DATA = "isMyDataToDel";

        public YDocDeleteConfirmDialog() {
        }

        public YDocDeleteConfirmDialog(boolean isMyDataToDel) {
            this.isMyDataToDel = isMyDataToDel;
            Bundle args = new Bundle();
            args.putBoolean(KEY_IS_MY_DATA, isMyDataToDel);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                // Without arguments the field keeps its default of true, giving the own-data
                // message.
                isMyDataToDel = getArguments().getBoolean(KEY_IS_MY_DATA, true);
            }
            return new YNoteDialogBuilder(getActivity()).setTitle(R.string.confirm_remove).setMessage(
                    isMyDataToDel ? R.string.remove_tips : R.string.remove_shared_tips).setPositiveButton(R.string.ok, this)
                    .setNegativeButton(R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            performConfirm();
        }

        /** Run on confirm; set by the operation that shows the dialog. */
        public Runnable mOnConfirm;

        public void performConfirm() {
            if (null != mOnConfirm) {
                mOnConfirm.run();
            }
        }
    }

    public static class YDocRenameDialog extends DialogFragment {
        private static final String KEY_TITLE = "metaTitle";
        private static final String KEY_ERROR_MSG = "error";

        private EditText mNewTitleInput;  
        private String mNewName;
        private YDocEntryMeta mOriEntryMeta;
        private DataSource mDataSource;
        private TextView mErrorView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments may hold a name typed earlier and an error message; a non-empty typed name
            // is shown instead of the entry's current name.
            mDataSource = YNoteApplication.getInstance().getDataSource();
            String title = null, errMsg = null;
            if (getArguments() != null) {
                mNewName = (String) getArguments().getSerializable(KEY_TITLE);
                errMsg = (String) getArguments().getSerializable(KEY_ERROR_MSG);
                mOriEntryMeta = (YDocEntryMeta) getArguments().getSerializable("ydocMeta");
                if (null != mOriEntryMeta) {
                    title = mOriEntryMeta.getName();
                }
            }

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.ydoc_rename_dialog, null);
            YNoteFontManager.setTypeface(view);
            mNewTitleInput = (EditText) view.findViewById(R.id.input_box);
            mErrorView = (TextView) view.findViewById(R.id.error);
            title = TextUtils.isEmpty(mNewName) ? title : mNewName;
            mNewTitleInput.setText(title);
            // The cursor goes before the extension: "report.pdf" puts it at 6, while a name with
            // no dot (-1) or a leading dot (0) puts it at the end.
            int selectionEnd = title.lastIndexOf(".") > 0 ? title.lastIndexOf(".") : title.length();
            mNewTitleInput.setSelection(selectionEnd);
            if (!TextUtils.isEmpty(errMsg)) {
                mErrorView.setText(errMsg);
                mErrorView.setVisibility(View.VISIBLE);
            }

            final Button confirmRenameBtn = (Button) view.findViewById(R.id.btn_ok);
            confirmRenameBtn.setOnClickListener(confirmRenameListener);
            Button cancelRenameBtn = (Button) view.findViewById(R.id.btn_cancel);
            cancelRenameBtn.setOnClickListener(cancelRenameListener);
            Context context = getActivity();
            YNoteDialog dialog = new YNoteDialog(context, R.style.custom_dialog);
            dialog.setContentView(view, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            // Touching outside would dismiss without hiding the keyboard, so only the two buttons
            // close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            UIUtilities.showSoftKeyboard(context, mNewTitleInput);
            return dialog;
        }

        private View.OnClickListener confirmRenameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so "  " counts as empty and a name differing only by surrounding
                // spaces compares equal to the original.
                mNewName = mNewTitleInput.getText().toString().trim();
                boolean isNameEmpty = TextUtils.isEmpty(mNewName);
                boolean isInvalidName = StringUtils.isInvalidFileName(mNewName);
                if (isNameEmpty || isInvalidName) {
                    UIUtilities.showToast(getActivity(), isNameEmpty ? R.string.ydoc_name_empty_error : R.string.wrong_file_name);
                    mErrorView.setText(isNameEmpty ? R.string.ydoc_name_empty_error : R.string.wrong_file_name);
                    mErrorView.setVisibility(View.VISIBLE);
                    return;
                } else if (mNewName.equals(mOriEntryMeta.getName())) {
                    UIUtilities.hideSoftKeyboard(getActivity(), mNewTitleInput.getWindowToken());
                    dismiss();
                    return;
                } else {
                    // Looks up a sibling with the same title in the same parent; a deleted match
                    // does not block the rename.
                    YDocEntryMeta meta = mDataSource.getYDocEntryByTitle(mOriEntryMeta.getParentId(), mNewName);
                    if (meta == null || meta.isDeleted()) {
                        UIUtilities.hideSoftKeyboard(getActivity(), mNewTitleInput.getWindowToken());
                        // Renames before confirming, so the callback that mOnConfirm triggers sees
                        // the new name.
                        YdocUtils.reNameYDocEntry(mOriEntryMeta, mNewName);
                        performConfirm();
                        dismiss();
                    } else if (!meta.getEntryId().equals(mOriEntryMeta.getEntryId())) {
                        UIUtilities.showToast(getActivity(), R.string.ydoc_name_conflict);
                        mErrorView.setText(R.string.ydoc_name_conflict);
                        mErrorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        View.OnClickListener cancelRenameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden explicitly because dismissing the dialog alone does not
                // hide the keyboard opened in onCreateDialog.
                UIUtilities.hideSoftKeyboard(getActivity(), mNewTitleInput.getWindowToken());
                dismiss();
            }
        };


        /** Run on confirm; set by the operation that shows the dialog. */
        public Runnable mOnConfirm;

        public void performConfirm() {
            // Unlike the other dialogs there is no null check, so mOnConfirm must be set before
            // the rename can be confirmed.
            mOnConfirm.run();
        }
    }

    public static class InvalidSharedNoteHintDialog extends YNoteDialogFragment implements
            DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Only the positive button has a listener; cancel closes the hint and the shared entry
            // is kept.
            return new YNoteDialogBuilder(getActivity())
                    .setMessage(R.string.invalid_shared_note_hint_dialog_message)
                    .setPositiveButton(R.string.invalid_shared_note_hint_dialog_button_delete, this)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            performConfirm();
        }

        /** Run on confirm; set by the operation that shows the dialog. */
        public Runnable mOnConfirm;

        public void performConfirm() {
            // Set by showInvalidSharedNoteHint to start the shared-entry delete.
            mOnConfirm.run();
        }
    }
}
