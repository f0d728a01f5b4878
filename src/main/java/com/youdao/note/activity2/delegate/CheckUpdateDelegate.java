/*
 * Runs a manual update check with dialogs. checkUpdate shows CheckingUpdateDialog and starts the
 * task. onUpdate reacts only to the version-check result while that dialog is still attached: it
 * dismisses the dialog, then shows one of three follow-up dialogs or a network toast. The result
 * reaches NewVersionFoundDialog as a serializable argument, so the dialog can be rebuilt from its
 * arguments.
 */
package com.youdao.note.activity2.delegate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;

import java.io.IOException;

public class CheckUpdateDelegate extends BaseDelegate {
    private static final String UPDATE_RESULT = "check_update_result";

    private TaskManager mTaskManager;
    private YNoteApplication mYNote;

    private UpdateCheckResult mUpdateCheckResult;

    public CheckUpdateDelegate() {
        mYNote = YNoteApplication.getInstance();
        mTaskManager = mYNote.getTaskManager();
    }

    public static class CheckingUpdateDialog extends YNoteDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            YNoteProgressDialog dialog = new YNoteProgressDialog(getActivity());
            dialog.setMessage(YNoteFontManager.getSpannableString(getString(R.string.checking_update)));

            return dialog;
        }

    }

    /**
     * Reads its UpdateCheckResult from its arguments under CHECK_UPDATE_RESULT, so it must be
     * shown with such a bundle, as onUpdate does.
     */
    public static class NewVersionFoundDialog extends YNoteDialogFragment {

        public static final String CHECK_UPDATE_RESULT = "check_update_result";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final UpdateCheckResult result = (UpdateCheckResult) getArguments().
                    getSerializable(CHECK_UPDATE_RESULT);

            return new YNoteDialogBuilder(getActivity())
                    .setTitle(YNoteFontManager.getSpannableString(getString(R.string.new_version_found)))
                    .setMessage(YNoteFontManager.getSpannableString(result.getNewFeatures().replace(" ", "").replace("<br/>", "\n")))
                    .setPositiveButton(YNoteFontManager.getSpannableString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK passes the update URL to the application's sendUrl and closes the
                            // dialog; Cancel only closes it.
                            mYNote.sendUrl(getActivity(), result.getUpdateUrl());
                            dismissDialog(NewVersionFoundDialog.class);
                        }
                    }).setNegativeButton(YNoteFontManager.getSpannableString(getString(R.string.cancel)), null).create();
        }

    }

    public static class NoNewVersionFoundDialog extends YNoteDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savesInstanceState) {
            return new YNoteDialogBuilder(getActivity())
                    .setTitle(YNoteFontManager.getSpannableString(getString(R.string.already_newwast)))
                    .setPositiveButton(YNoteFontManager.getSpannableString(getString(R.string.ok)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(NoNewVersionFoundDialog.class);
                        }
                    }).create();
        }

    }

    public static class CheckUpdateFailedDialog extends YNoteDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new YNoteDialogBuilder(getActivity())
                    .setTitle(YNoteFontManager.getSpannableString(getString(R.string.update_failed)))
                    .setPositiveButton(YNoteFontManager.getSpannableString(getString(R.string.ok)), null).create();
        }

    }

    /**
     * The checking dialog is shown before the task starts, so onUpdate can find it by tag when the
     * result arrives.
     */
    public void checkUpdate() {
        showDialog(CheckingUpdateDialog.class);
        mTaskManager.checkUpdate();
    }

    /**
     * The checking dialog also serves as a flag: if it is gone or there is no fragment manager, a
     * late result is ignored and no dialog appears.
     */
    @Override
    public void onUpdate(int resultType, BaseData data, boolean succeed) {
        // 16 is the update-check task result
        if (resultType == Consts.DATA_TYPE.CHECK_VERSION_UPDATE && getFragmentManager() != null
                && getFragmentManager().findFragmentByTag(
                CheckingUpdateDialog.class.getSimpleName()) != null) {
            dismissDialog(CheckingUpdateDialog.class);
            if (succeed) {
                mUpdateCheckResult = (UpdateCheckResult) data;
                // The result's isNewVersionFoun flag decides which of the two result dialogs is
                // shown.
                if (mUpdateCheckResult.isNewVersionFoun()) {
                    Bundle args = new Bundle();
                    args.putSerializable(NewVersionFoundDialog.CHECK_UPDATE_RESULT, mUpdateCheckResult);
                    showDialog(NewVersionFoundDialog.class, args);
                } else {
                    showDialog(NoNewVersionFoundDialog.class);
                }
            } else {
                // On failure, an IOException from the remote call becomes a network-error toast;
                // any other exception, or failure data that is not RemoteErrorData, shows the
                // generic failed dialog.
                if (data instanceof RemoteErrorData) {
                    RemoteErrorData error = (RemoteErrorData) data;
                    if (error.getException() instanceof IOException) {
                        UIUtilities.showToast(getActivity(), R.string.network_error);
                    } else {
                        showDialog(CheckUpdateFailedDialog.class);
                    }
                } else {
                    showDialog(CheckUpdateFailedDialog.class);
                }
            }
        }
    }
}
