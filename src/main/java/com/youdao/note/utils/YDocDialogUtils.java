/*
 * Static helpers that build and show the app's dialogs. Simple progress and loading dialogs are
 * DialogFragments that the caller's YNoteActivity shows and dismisses by class, with a Bundle as
 * arguments. Alert-style prompts are built with the project's dialog builders. Group note deletion
 * and group history chain network tasks with the local DataSource: deletion first compares server
 * revisions with the newest local version and only then submits the delete, and history merges
 * server revisions into the database before re-reading local rows to build the list shown. Shared
 * static state includes two caller-registered listeners, one for markdown link insertion and one
 * for reloading a picked group file revision, plus the last typed link name and description, which
 * are kept so the link dialog can be reopened with the same text.
 */
package com.youdao.note.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.activity2.group.AddMemberActivity;
import com.youdao.note.activity2.group.GroupImageFileViewerActivity;
import com.youdao.note.activity2.group.GroupNoteDiffActivity;
import com.youdao.note.broadcast.intent.DialogCancelIntent;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.adapter.GroupFileHistoryAdapter;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.dialog.AlertDialogFragment;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.DeleteGroupFileTask;
import com.youdao.note.task.network.ListGroupFileRevisionTask;
import com.youdao.note.task.network.ListGroupNoteRevisionTask;
import com.youdao.note.ui.dialog.GroupCenterListDialogBuilder;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class YDocDialogUtils {
    /**
     * Receives onInsertLink once the link dialog's input passes validation. It is set through
     * setMarkdownDialogActionListener and called without a null check, so it must be set before
     * the link dialog can succeed.
     */
    private static MarkdownDialogActionListener mMarkdownDialogActionListener;

    /**
     * Called by HistoryItemListener when the user picks a revision of a non-image, non-note file
     * that differs from the current one. While it is null, such picks do nothing.
     */
    private static GroupDialogListener mGroupDialogListener = null;

    /**
     * Caps applied by addTextLimitWatcher to the link name and description fields. Length is
     * measured with StringUtils.getStringLengthContainChinese, not String.length.
     */
    private static int MARKDOWN_LINK_NAME_LENGTH_LIMIT = 32;
    private static int MARKDOWN_LINK_DESCRIPTION_LENGTH_LIMIT = 200;
    
    /**
     * Text from the last OK press of the link dialog, saved so that a dialog reopened after a
     * validation error shows what was typed. Both are reset to null after a successful insert, so
     * the next dialog starts empty; cancelling leaves them unchanged.
     */
    private static String linkName = null;
    private static String linkDesc = null;
    
    /**
     * Returned unshown, so the caller decides when to show and dismiss it. Being non-cancelable,
     * the back key does not close it; only code can.
     */
    public static YNoteProgressDialog makeIsSavingDialog(Context context) {
        YNoteProgressDialog savingDialog = new YNoteProgressDialog(context);
        savingDialog.setMessage(context.getString(R.string.is_saving));
        savingDialog.setCancelable(false);
        return savingDialog;
    }

    /**
     * Shows nothing when the message is null or empty. The title is added only when non-empty, so
     * InformationDialog finds no title key and builds the dialog without one.
     */
    public static void showInformationDialog(YNoteActivity context, String title, String message) {
        if(TextUtils.isEmpty(message)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(InformationDialog.KEY_MSG, message);
        if(!TextUtils.isEmpty(title)) {
            bundle.putString(InformationDialog.KEY_TITLE, title);
        }
        // InformationDialog reads these same keys back from its arguments in onCreateDialog.
        context.showDialog(InformationDialog.class, bundle);
    }

    /**
     * The negative ("no more remind") button stores the opt-out flag in the application and then
     * continues with OCR through the listener, if one was given. A null listener only records the
     * flag.
     */
    public static void showOcrReminderDialog(YNoteActivity context, final OcrReminderListener listener) {
        new YDocDialogBuilder(context)
                .setMessage(context.getString(R.string.scan_ocr_normal_user_tip))
                .setPositiveButton(context.getString(R.string.scan_ocr_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(context.getString(R.string.scan_ocr_no_more_remind), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before dispatchOcr runs, so the flag is already stored when the
                        // listener's OCR work starts.
                        YNoteApplication.getInstance().setNoMoreOcrUpgradeTip(true);
                        if (listener != null) {
                            listener.dispatchOcr();
                        }
                    }
                })
                .show(context.getFragmentManager());
    }

    /**
     * Delegates with a null title; ProgressInfoDialog skips empty titles, so only the message is
     * shown.
     */
    public static void showProgressInfoDialog(YNoteActivity context, String msg) {
        showProgressInfoDialog(context, null, msg);
    }
    
    public static void showProgressInfoDialog(YNoteActivity context, String title, String msg) {
        Bundle bundle = new Bundle();
        // Both keys are written even when null, because the dialog checks each for emptiness
        // before applying it.
        bundle.putString(ProgressInfoDialog.KEY_TITLE, title);
        bundle.putString(ProgressInfoDialog.KEY_MSG, msg);
        context.showDialog(ProgressInfoDialog.class, bundle);
    }
    
    /**
     * Dismissal is keyed by class, so it pairs with whichever showProgressInfoDialog call put this
     * dialog up.
     */
    public static void dismissProgressInfoDialog(YNoteActivity context) {
        context.dismissDialog(ProgressInfoDialog.class);
    }
    
    /**
     * Non-cancelable, so the back key does not close it and the user must pick a button; the
     * negative button has no listener and only closes the dialog.
     */
    public static void showOcrNotAvailableDialog(final YNoteActivity context) {
        new YDocDialogBuilder(context)
                .setCancelable(false)
                .setMessage(R.string.scan_ocr_times_out)
                .setPositiveButton(R.string.scan_ocr_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show(context.getFragmentManager());
    }

    public static void showOcrNeedsUploadedDialog(final YNoteActivity context) {
        new YDocDialogBuilder(context)
                .setCancelable(false)
                .setMessage(R.string.scan_ocr_needs_uploaded)
                .setNegativeButton(R.string.i_know, null)
                .show(context.getFragmentManager());
    }

    /**
     * The login screen is started for a result with the LOGIN request code, so the calling
     * activity's onActivityResult receives the outcome and can retry OCR there.
     */
    public static void showOcrNeedsLoginDialog(final YNoteActivity context) {
        new YDocDialogBuilder(context)
                .setCancelable(false)
                .setMessage(R.string.scan_ocr_needs_login)
                .setPositiveButton(R.string.login_at_once, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent ls = new Intent(context, LoginActivity.class);
                        context.startActivityForResult(ls, ActivityConsts.REQUEST_CODE.LOGIN);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show(context.getFragmentManager());
    }

    /**
     * 全局的Loading框
     *
     * @param context
     */
    public static void showLoadingDialog(YNoteActivity context) {
        // Shown and dismissed by class through YNoteActivity. LoadingDialog passes false to
        // ProgressDialogFragment while LoadingNoteDialog passes true, which is the only difference
        // between the two apart from their message.
        context.showDialog(LoadingDialog.class);
    }

    public static void dismissLoadingDialog(YNoteActivity context) {
        context.dismissDialog(LoadingDialog.class);
    }

    /**
     * Loading笔记内容框（可直接取消）
     *
     * @param context
     */
    public static void showLoadingNoteDialog(YNoteActivity context) {
        // Pairs with dismissLoadingNoteDialog; both address the dialog by its class.
        context.showDialog(LoadingNoteDialog.class);
    }

    public static void dismissLoadingNoteDialog(YNoteActivity context) {
        context.dismissDialog(LoadingNoteDialog.class);
    }

    /**
     * The parent id goes in with putSerializable and CreateDirDialog reads it with
     * getSerializable, so both sides use the same key and accessor pair.
     */
    public static void showFolderCreateDialog(YNoteActivity context, String parentId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CreateDirDialog.KEY_PARENT_ID, parentId);
        context.showDialog(CreateDirDialog.class, bundle);
    }

    /**
     * Progress fragment with the "ongoing" message, shown by showLoadingDialog.
     */
    public static class LoadingDialog extends ProgressDialogFragment {
        public LoadingDialog() {
            super(false);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.ongoing);
        }
    }

    /**
     * Progress fragment with the "loading" message, shown by showLoadingNoteDialog; it passes true
     * to the base constructor, unlike LoadingDialog.
     */
    public static class LoadingNoteDialog extends ProgressDialogFragment {
        public LoadingNoteDialog() {
            super(true);
        }

        @Override
        protected String getMessage() {
            return getResources().getString(R.string.loading);
        }
    }

    /**
     * Builds a YNoteProgressDialog from its arguments. Cancelability follows the fragment's own
     * cancelable setting, and touching outside never cancels it.
     */
    public static final class ProgressInfoDialog extends YNoteDialogFragment {
        public static final String KEY_TITLE = "title";
        public static final String KEY_MSG = "msg";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getArguments is used without a null check, so this fragment must be created with an
            // arguments bundle, as showProgressInfoDialog does.
            String title = getArguments().getString(KEY_TITLE);
            String message = getArguments().getString(KEY_MSG);
            YNoteProgressDialog progressDialog = new YNoteProgressDialog(getActivity());
            progressDialog.setCancelable(isCancelable());
            progressDialog.setCanceledOnTouchOutside(false);
            if(!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            if(!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            return progressDialog;
        }

        /**
         * Posts a DialogCancelIntent carrying this fragment's class synchronously, so receivers
         * can tell which dialog was cancelled before this method returns.
         */
        protected void onCancel() {
            sendLocalBroadcastSync(new DialogCancelIntent(getClass()));
        }
    }

    /**
     * Dialog that asks for a folder name and creates the folder under a parent entry. Three
     * optional arguments are read: a prefilled title, an error message shown at once, and the
     * parent id; showFolderCreateDialog sets only the parent id. The dialog stays open until a
     * valid, non-conflicting name is confirmed or the user cancels.
     */
    public static class CreateDirDialog extends DialogFragment {
        private static final String KEY_TITLE = "metaTitle";
        private static final String KEY_ERROR_MSG = "error";
        private static final String KEY_PARENT_ID = "parentID";

        private DataSource mDataSource;
        private YNoteApplication mYnote;

        private TextView mErrorView;
        private EditText mNewTitleInput;
        private String mNewName;
        private String mParentID;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The data source is looked up here, so the confirm listener can query entries only
            // after onCreateDialog has run.
            mYnote = YNoteApplication.getInstance();
            mDataSource = mYnote.getDataSource();

            String error = null;
            // With no arguments all three values stay null, and a null parent id is then passed on
            // to the lookup and to createYDocDir.
            if (getArguments() != null) {
                mNewName = (String) getArguments().getSerializable(KEY_TITLE);
                error = (String) getArguments().getSerializable(KEY_ERROR_MSG);
                mParentID = (String) getArguments().getSerializable(KEY_PARENT_ID);
            }

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.ydoc_dialog_new_folder, null);

            mNewTitleInput = (EditText) view.findViewById(R.id.input_box);
            mErrorView = (TextView) view.findViewById(R.id.error);

            // A prefilled name lets a recreated dialog show earlier input; the cursor is then
            // moved to the end of whatever text is present, or to position 0 when it is empty.
            if (!TextUtils.isEmpty(mNewName)) {
                mNewTitleInput.setText(mNewName);
            }
            mNewTitleInput.setSelection(mNewTitleInput.getText().length());

            // An error passed in arguments is visible as soon as the dialog opens, using the same
            // view the confirm listener writes to.
            if (!TextUtils.isEmpty(error)) {
                mErrorView.setText(error);
                mErrorView.setVisibility(View.VISIBLE);
            }

            // These are plain buttons in the layout, not dialog buttons, so a click does not close
            // the dialog by itself; each listener calls dismiss only when it is done.
            Button confirmRenameBtn = (Button) view.findViewById(R.id.btn_ok);
            confirmRenameBtn.setOnClickListener(confirmRenameListener);

            Button cancelRenameBtn = (Button) view.findViewById(R.id.btn_cancel);
            cancelRenameBtn.setOnClickListener(cancelRenameListener);

            Context context = getActivity();
            // Built with a custom style and given a full-width, content-height layout so the
            // inflated view sets the dialog's size.
            YNoteDialog dialog = new YNoteDialog(context, R.style.custom_dialog);
            dialog.setContentView(view, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(false);

            // The keyboard is requested for the input box while the dialog is being built, so it
            // appears with the dialog.
            UIUtilities.showSoftKeyboard(context, mNewTitleInput);
            return dialog;
        }

        //设置确认按钮的点击事件
        private View.OnClickListener confirmRenameListener = new View.OnClickListener() {
            // Checks the trimmed name in order: empty, then invalid file name, then a non-deleted
            // entry with the same title under the parent. Only when all pass is the folder created
            // and the dialog dismissed; otherwise the error view is shown and the dialog stays
            // open.
            public void onClick(View v) {
                String error = null;
                mNewName = mNewTitleInput.getText().toString().trim();
                boolean isInputempty = TextUtils.isEmpty(mNewName);
                boolean isWrongName = StringUtils.isInvalidFileName(mNewName);
                if (!isInputempty && !isWrongName) {
                    // Example: input "  Notes " becomes "Notes"; if an entry titled "Notes" exists
                    // under the parent and is not deleted, creation is refused. A deleted entry
                    // with that title does not block it.
                    YDocEntryMeta dirMeta = mDataSource.getYDocEntryByTitle(mParentID, mNewName);
                    if (dirMeta != null && !dirMeta.isDeleted()) {
                        UIUtilities.showToast(getActivity(), R.string.ydoc_name_conflict);
                        mErrorView.setText(R.string.ydoc_name_conflict);
                        mErrorView.setVisibility(View.VISIBLE);
                    } else {
                        // The folder is created before the keyboard is hidden and the action is
                        // counted in both the log recorder and LogReporter; dismiss comes last.
                        YdocUtils.createYDocDir(mParentID, mNewName);
                        UIUtilities.hideInputMethod(getActivity(), mNewTitleInput);
                        YNoteApplication.getInstance().getLogRecorder().addTime("AddFolderTimes");
                        LogReporter.getInstance().addLog(LogType.ACTION, "AddFolder");
                        dismiss();
                    }
                } else {
                    // Empty input takes precedence: a blank name always reports the empty-name
                    // error, even though it is also checked for validity.
                    error = isInputempty ? getString(R.string.ydoc_name_empty_error) : getString(R.string.wrong_file_name);
                    mErrorView.setText(error);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        };

        //设置取消按钮的点击事件
        View.OnClickListener cancelRenameListener = new View.OnClickListener() {
            // The keyboard is hidden using the input's window token before dismiss, while the view
            // is still attached; no folder is created.
            public void onClick(View v) {
                UIUtilities.hideSoftKeyboard(getActivity(), mNewTitleInput.getWindowToken());
                dismiss();
            }
        };
    }



    /**
     * 邀请成员的对话框
     *
     * @param activity
     * @param group
     */
    public static void showInvitMemDialog(final Activity activity, final Group group) {
        // Each line is a localized label followed by the group's value; an empty group description
        // is replaced by a default string. The positive button goes on to invitMember, and Close
        // only closes.
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_invit_member, null);
        TextView groupName = (TextView) view.findViewById(R.id.group_name);
        TextView groupID = (TextView) view.findViewById(R.id.group_id);
        TextView groupDesc = (TextView) view.findViewById(R.id.group_desc);
        groupName.setText(activity.getResources().getString(R.string.group_name_co) + group.getGroupName());
        groupID.setText(activity.getResources().getString(R.string.group_id_co) + group.getGroupID());
        String desc = TextUtils.isEmpty(group.getGroupDesc()) ? activity.getResources().
                                   getString(R.string.group_desc_default_co) : group.getGroupDesc();
        groupDesc.setText(activity.getResources().getString(R.string.group_desc_co) + desc);
        new YNoteDialogBuilder(activity).setPositiveButton(R.string.invit_member_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                invitMember(activity, group);
            }
        }).setNegativeButton(R.string.close, null).
        setView(view).show();
    }
    
    /**
     * AddMemberActivity receives the group under the "group" extra key.
     */
    public static void invitMember(Activity activity, Group group) {
        Intent intent = new Intent(activity, AddMemberActivity.class);
        intent.putExtra("group", group);
        activity.startActivity(intent);
    }
    
    /**
     * Non-cancelable and returned unshown. The deletion and history flows show it before starting
     * work and dismiss it from their task callbacks.
     */
    public static YNoteProgressDialog createWaitingDialog(Context activity, String msg) {
        YNoteProgressDialog ypd = new YNoteProgressDialog(activity);
        ypd.setMessage(msg);
        ypd.setCancelable(false);
        return ypd;
    }
    
    /**
     * The founder line shows the owner's name when it is present and falls back to the owner id
     * otherwise. The single Back button only dismisses.
     */
    public static void showGroupInfoDialogSimple(final Activity activity, Group group) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_group_info, null);
        TextView groupID = (TextView) view.findViewById(R.id.group_id);
        TextView groupName = (TextView) view.findViewById(R.id.group_name);
        TextView ownerID = (TextView) view.findViewById(R.id.group_owner);
        TextView groupDesc = (TextView) view.findViewById(R.id.group_desc);
        groupID.setText(activity.getResources().getString(R.string.group_id_co) + group.getGroupID());
        groupName.setText(activity.getResources().getString(R.string.group_name_co) + group.getGroupName());
        if(TextUtils.isEmpty(group.getOwnerName())){
            ownerID.setText(activity.getResources().getString(R.string.group_founder_co) + group.getOwnerID());
        }else{
            ownerID.setText(activity.getResources().getString(R.string.group_founder_co) + group.getOwnerName());
        }
        String desc = TextUtils.isEmpty(group.getGroupDesc()) ? activity.getResources().
                  getString(R.string.group_desc_default_co) : group.getGroupDesc();
        groupDesc.setText(activity.getResources().getString(R.string.group_desc_co) + desc);
        new YNoteDialogBuilder(activity).setPositiveButton(R.string.btn_back, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).
        setView(view).show();
    }
    
    /**
     * Hint with a plain string message and a fixed OK button.
     */
    public static void showDialogHint(Activity activity, String hint) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(activity);
        builder.setMessage(hint);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
    
    /**
     * Hint with a Spanned message, keeping its styling, and a button whose label resource is
     * chosen by the caller.
     */
    public static void showDialogHint(Activity activity, Spanned hint, int iknow) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(activity);
        builder.setMessage(hint);
        builder.setPositiveButton(iknow, null);
        builder.create().show();
    }
    
    /**
     * Asks for confirmation and then deletes a group note. A negative file id marks a note that
     * exists only locally, and it is removed from the database on a background thread. Any other
     * id needs network access: the server's revision list is checked against the newest local
     * version, and the delete is submitted only if no server revision is newer. On success the
     * activity is finished.
     */
    public static void deleteGroupNote(final Activity activity, final GroupNoteMeta groupNoteMeta) {
        new YNoteDialogBuilder(activity)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Created and shown before branching, so each branch has to dismiss it.
                        final YNoteProgressDialog ypd = createWaitingDialog(activity,
                                activity.getResources().getString(R.string.group_note_deleting));
                        ypd.show();
                        //本地笔记的删除
                        if(groupNoteMeta.getFileID() < 0){
                            // Local-only delete runs off the UI thread; doInBackground always
                            // returns true, so once the wait dialog is dismissed the activity is
                            // finished.
                            AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>(){

                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    YNoteApplication.getInstance().getDataSource().
                                                         deleteGroupNoteById(groupNoteMeta.getFileID());
                                    return true;
                                }
                                
                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    ypd.dismiss();
                                    if(result){
                                        activity.finish();
                                    }
                                }
                            };
                            deleteTask.execute();
                            
                        }else {
                            //网络笔记的删除
                            if (YNoteApplication.getInstance().isNetworkAvailable()) {
                                // Starts from the passed meta and is replaced by the first row of
                                // listGroupPublishedFileMetasDSCById for the same file id when
                                // such a row exists.
                                GroupNoteMeta localGroupNoteMeta = groupNoteMeta;
                                //判断本地最新版本
                                final DataSource ds = YNoteApplication.getInstance().getDataSource();
                                Cursor cursor = ds.listGroupPublishedFileMetasDSCById(groupNoteMeta
                                        .getFileID());
                                if (cursor != null) {
                                    try {
                                        // The cursor is closed in finally, even if fromCursor
                                        // throws.
                                        if (cursor.moveToFirst()) {
                                            localGroupNoteMeta = GroupNoteMeta.fromCursor(cursor);
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }
                                // Kept final so the anonymous task can compare against it. The
                                // passed meta also takes the local row's last update time before
                                // it is used to build DeleteGroupFileTask.
                                final int localNewestVersion = localGroupNoteMeta.getVersion();
                                groupNoteMeta.setLastUpdateTime(localGroupNoteMeta.getLastUpdateTime());
                                ListGroupNoteRevisionTask checkTask = new ListGroupNoteRevisionTask(groupNoteMeta
                                        .getGroupID(), groupNoteMeta.getFileID(), true) {
                                    @Override
                                    protected void onSucceed(List<GroupNoteMeta> noteMetas) {
                                        // 线上版本和本地版本不一致,告知用户笔记已更新无法删除
                                        for (GroupNoteMeta meta : noteMetas) {
                                            // Any server revision newer than the local newest one
                                            // stops the delete. Example: local version 3 and the
                                            // server lists 2, 3 and 4, so 4 > 3 gives the "note
                                            // updated" toast and nothing is deleted; if the server
                                            // lists only 2 and 3, the delete is submitted.
                                            if (meta.getVersion() > localNewestVersion) {
                                                UIUtilities.showToast(activity, R.string.group_hint_delete_note_updated);
                                                ypd.dismiss();
                                                return;
                                            }
                                        }
                                        // 提交删除
                                        DeleteGroupFileTask deleteTask = new DeleteGroupFileTask(groupNoteMeta) {

                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                // Runs after the base class's onPostExecute,
                                                // whatever the delete's outcome, so the wait dialog
                                                // is dismissed on both success and failure.
                                                super.onPostExecute(result);
                                                ypd.dismiss();
                                            }

                                            @Override
                                            protected void onSucceed(Boolean result) {
                                                // The local row is removed only after the server
                                                // confirms the delete, then the screen closes.
                                                ds.deleteGroupNoteById(groupNoteMeta.getFileID());
                                                activity.finish();
                                            }

                                            @Override
                                            protected void onFailed(Exception exception) {
                                                // Only the server's "already updated" error is
                                                // reported to the user; any other failure ends with
                                                // just the wait dialog being dismissed.
                                                if (exception instanceof ServerException) {
                                                    ServerException serverException = (ServerException) exception;
                                                    if (serverException.getErrorCode() == ServerException.ERROR_CODE.TO_DEL_ENTRTY_ALREADY_UPDATE) {
                                                        UIUtilities.showToast(activity,
                                                                R.string.group_hint_delete_note_updated);
                                                    }
                                                }
                                            }

                                        };
                                        deleteTask.execute();
                                    }

                                    @Override
                                    protected void onFailed(Exception exception) {
                                        // A failed revision check closes the wait dialog without a
                                        // message and leaves the note untouched.
                                        ypd.dismiss();
                                    }
                                };
                                checkTask.execute();
                            } else {
                                // Without network the delete is not tried; the toast explains why
                                // and the wait dialog is closed at once.
                                UIUtilities.showToast(activity, R.string.network_error);
                                ypd.dismiss();
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).
        setTitle(R.string.group_note_delete).
        setMessage(R.string.group_note_delete_tips).show();
    }

    /**
     * Returns true only when the network is available, the meta is non-null, and
     * checkIsLastestVersionInDb returns false for it. Each failing case shows its own toast. The
     * network check comes first, so offline with a null meta shows the network error.
     */
    private static boolean checkGroupFileHistroy(final Activity activity, final GroupFileMeta meta) {
        boolean result = false;
        if (!YNoteApplication.getInstance().isNetworkAvailable()) {
            UIUtilities.showToast(activity, R.string.network_error);
        } else if (meta == null) {
            UIUtilities.showToast(activity, R.string.group_hint_have_no_history);
        } else {
            DataSource ds = YNoteApplication.getInstance().getDataSource();
            if (ds.checkIsLastestVersionInDb(meta)) {
                UIUtilities.showToast(activity, R.string.group_hint_have_no_history);
            } else {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Fetches a group note's revisions from the server and stores them locally in onSucceed:
     * deleted revisions are removed by note id and version, and the rest are inserted or updated.
     * onPostExecute then builds the list from all local rows for the file id, not from the task
     * result, so revisions already stored locally are included.
     */
    public static void pullAndShowGroupNoteHistory(final Activity activity, final GroupFileMeta meta) {
        if (checkGroupFileHistroy(activity, meta)) {
            final YNoteProgressDialog dialog = createWaitingDialog(activity,
                    activity.getResources().getString(R.string.group_note_history_fetching));
            dialog.show();
            ListGroupNoteRevisionTask task = new ListGroupNoteRevisionTask(meta.getGroupID(), meta.getFileID(),
                    true) {
                @Override
                protected void onSucceed(List<GroupNoteMeta> noteMetas) {
                    DataSource ds = YNoteApplication.getInstance().getDataSource();
                    // The loop variable shadows the outer meta, so inside this loop meta is a
                    // server revision, not the caller's meta.
                    for (GroupNoteMeta meta : noteMetas) {
                        if (meta.isDeleted()) {
                            ds.deleteGroupNoteById(meta.getNoteId(), meta.getVersion());
                        } else {
                            ds.insertOrUpdateGroupNoteMeta(meta);
                        }
                    }
                }
                
                @Override
                protected void onPostExecute(List<GroupNoteMeta> result) {
                    super.onPostExecute(result);
                    // The wait dialog is dismissed before the database is read, so it closes even
                    // when no list is shown.
                    dialog.dismiss();
                    DataSource ds = YNoteApplication.getInstance().getDataSource();
                    List<GroupFileMeta> list = null;
                    final Cursor cursor = ds.listGroupFileMetasById(meta.getFileID());
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                // The list stays null when the cursor is empty. addFirst reverses
                                // the cursor order and rows with version 0 or less are skipped:
                                // rows read with versions 0, 1, 2, 3 give the list [3, 2, 1].
                                list = new LinkedList<GroupFileMeta>();
                                do {
                                    GroupNoteMeta groupNoteMeta = GroupNoteMeta.fromCursor(cursor);
                                    if (groupNoteMeta.getVersion() > 0) {
                                        ((LinkedList<GroupFileMeta>) list).addFirst(groupNoteMeta);
                                    }
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    // History appears only with at least two revisions; with zero or one, nothing
                    // is shown and no message is given.
                    if (list != null && list.size() > 1) {
                        Group curGroup = ds.getGroupById(meta.getGroupID());
                        int allowedOptCount;
                        // Non-VIP groups use their normal history limit. VIP groups, and groups
                        // not found locally, get -1.
                        if(curGroup != null && !curGroup.isVIPGroup()){
                            allowedOptCount = curGroup.getNormalHistoryLimit();
                        }else{
                            allowedOptCount = -1;
                        }
                        // When the caller's meta is dirty but the list's first entry is not, that
                        // first entry is passed as the current meta instead of the caller's.
                        if (meta.isDirty() && !list.get(0).isDirty()) {
                            showGroupFileHistory(activity, curGroup, list, list.get(0), allowedOptCount);
                        } else {
                            showGroupFileHistory(activity, curGroup, list, meta, allowedOptCount);
                        }
                    }
                }
                
                @Override
                protected void onFailed(Exception exp) {
                    UIUtilities.showToast(activity, R.string.group_hint_history_fetch_failed);
                }
            };
            task.execute();
        }
    }

    /**
     * File version of the history flow. It uses ListGroupFileRevisionTask, removes deleted
     * revisions with deleteGroupFile, bases the limit on whether the account is senior rather than
     * on the group's VIP flag, and always passes the caller's meta as current.
     */
    public static void pullAndShowGroupFileHistory(final Activity activity, final GroupFileMeta meta) {
        if (checkGroupFileHistroy(activity, meta)) {
            final YNoteProgressDialog dialog = createWaitingDialog(activity,
                    activity.getResources().getString(R.string.group_note_history_fetching));
            dialog.show();
            ListGroupFileRevisionTask task = new ListGroupFileRevisionTask(meta.getGroupID(),
                    meta.getFileID()) {
                @Override
                protected void onSucceed(List<GroupFileMeta> fileMetas) {
                    DataSource ds = YNoteApplication.getInstance().getDataSource();
                    for (GroupFileMeta meta : fileMetas) {
                        if (meta.isDeleted()) {
                            ds.deleteGroupFile(meta);
                        } else {
                            ds.insertOrUpdateGroupFileMeta(meta);
                        }
                    }
                }
                
                @Override
                protected void onPostExecute(List<GroupFileMeta> result) {
                    super.onPostExecute(result);
                    dialog.dismiss();
                    DataSource ds = YNoteApplication.getInstance().getDataSource();
                    List<GroupFileMeta> list = null;
                    final Cursor cursor = ds.listGroupFileMetasById(meta.getFileID());
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                list = new LinkedList<GroupFileMeta>();
                                do {
                                    GroupFileMeta groupFileMeta = GroupFileMeta.fromCursor(cursor);
                                    if (groupFileMeta.getVersion() > 0) {
                                        ((LinkedList<GroupFileMeta>) list).addFirst(groupFileMeta);
                                    }
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    if (list != null && list.size() > 1) {
                        final boolean isVip = YNoteApplication.getInstance().isSeniorAccount();
                        Group curGroup = ds.getGroupById(meta.getGroupID());
                        // Example: a non-senior account in a group found locally gets that group's
                        // normal limit; a senior account, or a group missing from the database,
                        // gets -1.
                        int allowedOptCount = !isVip && curGroup != null ? curGroup.getNormalHistoryLimit() : -1;
                        showGroupFileHistory(activity, curGroup, list, meta, allowedOptCount);
                    }
                }
                
                @Override
                protected void onFailed(Exception exp) {
                    UIUtilities.showToast(activity, R.string.group_hint_history_fetch_failed);
                }
            };
            task.execute();
        }
    }
    
    /**
     * Opens the history list dialog. Notes take their title from the list's first entry, so the
     * list must be non-empty; other files use the current meta's file name.
     */
    public static void showGroupFileHistory(Activity activity, Group group, List<GroupFileMeta> result,
            GroupFileMeta curMeta, int allowedOptCount) {
        String title;
        if (curMeta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
            title = result.get(0).getTitle();
            if (!TextUtils.isEmpty(title)) {
                // The pattern matches a backslash followed by a slash, so a stored title "a\/b" is
                // shown as "a/b".
                title = title.replaceAll("\\\\/", "/");
            }
        } else {
            title = curMeta.getFileName();
        }
        
        // The adapter and the click listener get the same list and limit, so a clicked position
        // indexes the same revision the row shows.
        GroupFileHistoryAdapter adapter = new GroupFileHistoryAdapter(result, curMeta, allowedOptCount);
        AdapterView.OnItemClickListener itemClickListener = new HistoryItemListener(activity, group, curMeta, result,
                allowedOptCount);
        GroupCenterListDialogBuilder dialog = new GroupCenterListDialogBuilder(activity, title, adapter,
                itemClickListener);
        dialog.show();
    }

    /**
     * Picks the message by the group's type string: "experience" gets a title and an upgrade
     * button that logs the action and opens LearnSenior; "team" gets only an OK button; any other
     * type gets a button that opens a fixed page in SingleWebViewActivity. group and its type are
     * dereferenced, so both must be non-null.
     */
    public static void showVersionLimitDialog(final Activity activity, Group group, final int allowedOptCount) {
        YDocDialogBuilder builder = new YDocDialogBuilder(activity);
        if (group.getGroupType().equals("experience")) {
            // The allowed count is formatted into the message, so the user sees the limit that
            // disabled the row.
            builder.setTitle(R.string.hits).setMessage(StringUtils
                            .formatString(R.string.experience_group_history_version_exceed, allowedOptCount))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.upgrade_group_at_once, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogReporter.getInstance().addLog(LogType.ACTION, "Viewbuyteamingrouphistory");
                            Intent intent = new Intent(activity, LearnSenior.class);
                            activity.startActivity(intent);
                        }
                    }).show(activity.getFragmentManager());
        } else if (group.getGroupType().equals("team")) {
            builder.setMessage(StringUtils.formatString(R.string.team_group_history_version_exceed, allowedOptCount))
                    .setNegativeButton(R.string.ok, null).show(activity.getFragmentManager());
        } else {
            builder.setMessage(StringUtils.formatString(R.string.normal_group_history_allowed_limit_hint, allowedOptCount))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.learn_group_corp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // SingleWebViewActivity reads the page title and address from the
                            // key_title and key_url extras.
                            Intent intent = new Intent(activity, SingleWebViewActivity.class);
                            intent.putExtra("key_title", activity.getString(R.string.group_corp));
                            intent.putExtra("key_url", "http://notes.example/biz/?keyfrom=offline");
                            activity.startActivity(intent);
                        }
                    }).show(activity.getFragmentManager());
        }
    }

    
    /**
     * Click handler for history rows, holding the screen, group, current meta, revision list and
     * limit that the dialog was built with.
     */
    private static class  HistoryItemListener implements AdapterView.OnItemClickListener{
        private Activity activity;
        private Group group;
        private GroupFileMeta meta;
        private List<GroupFileMeta> result;
        private int allowedOptCount;
        public HistoryItemListener(Activity activity, Group group, GroupFileMeta meta, List<GroupFileMeta> result, int allowedOptCount){
            this.activity = activity;
            this.group = group;
            this.result = result;
            this.meta = meta;
            this.allowedOptCount = allowedOptCount;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter decides which rows are enabled; clicking a disabled row shows the
            // version limit dialog instead of opening a revision.
            if (!view.isEnabled()) {
                // 版本历史最大限定值
                YDocDialogUtils.showVersionLimitDialog(activity, group, allowedOptCount);
            } else {
                // Notes open GroupNoteDiffActivity with the chosen revision under
                // BUNDLE_GROUP_NOTE_META.
                if (meta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
                    Intent intent = new Intent(activity, GroupNoteDiffActivity.class);
                    intent.putExtra("BUNDLE_GROUP_NOTE_META",
                            (Serializable) result
                            .get(position));
                    // 在diff页面的历史要新起Diff页面
                    if (activity instanceof GroupNoteDiffActivity) {
                        // Inside a diff screen, picking the revision already shown does nothing;
                        // picking another finishes this screen and starts a new one for it. From
                        // any other screen the diff always opens.
                        if (result.get(position).getVersion() != meta.getVersion()) {
                            activity.finish();
                            activity.startActivity(intent);
                        }
                    } else {
                        activity.startActivity(intent);
                    }
                } else {
                    // Images open the viewer with history allowed, and only for a revision
                    // different from the current one; the current screen is finished first.
                    // Picking the same revision does nothing.
                    if (meta.isImage()) {
                        Intent intent = new Intent(activity, GroupImageFileViewerActivity.class);
                        intent.putExtra("BUNDLE_GROUP_FILE_META",
                                (Serializable) result.get(position));
                        intent.putExtra("BUNDLE_GROUP_ALLOW_HISTORY", true);
                        if (result.get(position).getVersion() != meta.getVersion()) {
                            activity.finish();
                            activity.startActivity(intent);
                        }
                    } else {
                        // 预览格式文件
                        if (result.get(position).getVersion() != meta.getVersion()) {
                            // Other file types stay on the same screen and hand the chosen
                            // revision to the registered listener to reload; with no listener set,
                            // nothing happens.
                            if (mGroupDialogListener != null) {
                                mGroupDialogListener.reloadFile(result.get(position));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any listener set earlier; passing null stops reload callbacks.
     */
    public static void setGroupDialogListener(GroupDialogListener groupDialogListener) {
        mGroupDialogListener = groupDialogListener;
    }
    
    /**
     * Shows the link dialog, prefilled from the saved static text. On OK, a failed check shows a
     * toast and opens a new instance of this dialog with the text just saved. A passing check
     * hands the name and link to the markdown listener, clears the saved text and hides the
     * keyboard.
     */
    public static void showInsertLinkDialog(final YNoteActivity activity){
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_insert_link, null);
        final EditText nameView = (EditText) view.findViewById(R.id.link_name);
        final EditText descView = (EditText) view.findViewById(R.id.link_desc);
        // The null toast argument is not used by the watcher, which shows its own fixed message
        // when the limit is passed.
        addTextLimitWatcher(nameView, MARKDOWN_LINK_NAME_LENGTH_LIMIT, null);
        addTextLimitWatcher(descView, MARKDOWN_LINK_DESCRIPTION_LENGTH_LIMIT, null);

        if (linkName != null) {
            nameView.setText(linkName);
        }

        if (linkDesc != null) {
            descView.setText(linkDesc);
        }

        new YNoteDialogBuilder(activity).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saved before validation so that any reopened dialog restores exactly what was
                // typed, trimmed.
                linkName = nameView.getText().toString().trim();
                linkDesc = descView.getText().toString().trim();
                if(TextUtils.isEmpty(linkName)){
                    UIUtilities.showToast(activity, R.string.link_name_should_not_be_empty);
                    showInsertLinkDialog(activity);
                }else if(TextUtils.isEmpty(linkDesc)){
                    UIUtilities.showToast(activity, R.string.link_desc_should_not_be_empty);
                    showInsertLinkDialog(activity);
                }else if(!NetworkUtils.isVaildLink(linkDesc)){
                    UIUtilities.showToast(activity, R.string.link_desc_should_not_be_invalid);
                    showInsertLinkDialog(activity);
                } else {
                    YDocDialogUtils.insertMarkdownLink(linkName, linkDesc);
                    // Cleared only on success; a failed check keeps them for the reopened dialog.
                    linkName = null;
                    linkDesc = null;
                    UIUtilities.hideSoftKeyboard(activity, nameView.getWindowToken());
                    UIUtilities.hideSoftKeyboard(activity, descView.getWindowToken());
                }
            }
        }).setNegativeButton(R.string.cancel, null).setView(view).show();

        // Asks for the keyboard on the name field right after the dialog is shown.
        UIUtilities.showSoftKeyboard(activity, nameView);
    }
    
    /**
     * Attaches a watcher that, after each edit, measures the whole text. If it is over the limit,
     * it shows a toast, deletes from one character before the selection start to the selection
     * end, puts the text back and restores the cursor.
     */
    private static void addTextLimitWatcher(final EditText text, final int limit, final String toast) {
        text.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the current full text; afterTextChanged measures this value rather than
                // the Editable.
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = text.getSelectionStart();
                editEnd = text.getSelectionEnd();
                // Example: with a limit of 32 and a measured length of 33 after typing, the check
                // fails and the character before the cursor is removed.
                if (StringUtils.getStringLengthContainChinese(temp.toString()) > limit) {
                    UIUtilities.showToast(text.getContext(), R.string.markdown_link_hint_text_length_over_limit);
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    // setText notifies this watcher again, so the length check repeats on the
                    // shortened text.
                    text.setText(s);
                    text.setSelection(tempSelection);
                }
            }
        });
    }

    /**
     * Stored statically and replaced by each call; insertMarkdownLink needs it to be non-null.
     */
    public static void setMarkdownDialogActionListener(MarkdownDialogActionListener listener) {
        mMarkdownDialogActionListener = listener;
    }
    
    /**
     * Calls the registered listener directly, so it throws if no listener has been set.
     */
    private static void insertMarkdownLink(String linkName, String linkDesc){
        mMarkdownDialogActionListener.onInsertLink(linkName, linkDesc);
    }

    public interface MarkdownDialogActionListener{
        public void onInsertLink(String linkName, String linkDesc);
    }
    
    /**
     * Alert shown when a large resource is being added. The title and message resource ids are
     * saved in onSaveInstanceState and read back in onCreate, because the framework recreates
     * fragments through the no-argument constructor, which leaves both ids at 0.
     */
    public static class LargeResourceAddAlarmDialog extends AlertDialogFragment{
        private int titleResId, msgResId;
        public LargeResourceAddAlarmDialog(){}
        public LargeResourceAddAlarmDialog(int titleResId, int msgResId){
            this.titleResId = titleResId;
            this.msgResId = msgResId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // The current field value is the default, so a bundle without these keys keeps
                // whatever the constructor set.
                titleResId = savedInstanceState.getInt("titleResId", titleResId);
                msgResId = savedInstanceState.getInt("msgResId", msgResId);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("titleResId", titleResId);
            outState.putInt("msgResId", msgResId);
        }

        @Override
        protected String getTitle() {
            // An id of -1 means no title is shown.
            return titleResId != -1 ? getString(titleResId) : null;
        }

        @Override
        protected String getMessage() {
            // An id of -1 falls back to the standard large-resource alarm text.
            return msgResId != -1 ? getString(msgResId) : getString(R.string.large_resource_add_alarm);
        }

        @Override
        protected void onPositiveButtonClick() {
            super.onPositiveButtonClick();
        }

        /**
         * The negative button, labelled "about senior" by getNegativeButtonLabel, counts the
         * action and starts the senior upgrade flow. The positive button is labelled "cancel" and
         * only runs the base behaviour.
         */
        @Override
        protected void onNegativeButtonClick() {
            super.onNegativeButtonClick();
            // mYNote is inherited from AlertDialogFragment.
            mYNote.getLogRecorder().addTime("ExpansionFromAttach");
            AccountUtils.beSenior(getActivity());
        }

        @Override
        protected String getPositiveButtonLabel() {
            return getString(R.string.cancel);
        }

        @Override
        protected String getNegativeButtonLabel() {
            return getString(R.string.about_senior);
        }
        
    }
    
    /**
     * Builds an alert from its arguments: a title only when one is non-empty, the message, and an
     * OK button that just closes it.
     */
    public static class InformationDialog extends YNoteDialogFragment {
        public static final String KEY_TITLE = "title";
        public static final String KEY_MSG = "msg";
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString(KEY_TITLE);
            String msg = getArguments().getString(KEY_MSG);
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            if(!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, null);
            return builder.create();
        }
    }

    /**
     * Implemented by screens that can reload themselves with another file revision picked in the
     * history dialog.
     */
    public interface GroupDialogListener {
        public void reloadFile(GroupFileMeta fileMeta);
    }

    /**
     * Implemented by callers of showOcrReminderDialog to continue with OCR once the user declines
     * further reminders.
     */
    public interface OcrReminderListener {
        void dispatchOcr();
    }
}
