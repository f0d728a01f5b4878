/*
 * Checks a server for a newer app version in the background and lets the user act on the result.
 * onHandleIntent runs checkUpdate only for the CheckNewVersionAction intent, and on success
 * updateResult broadcasts the result locally under NewVersionFound. The nested dialog fragment
 * offers to install or download the last known version and records which button was pressed and
 * whether reminders were turned off. compareVersion is a standalone helper that orders dotted
 * numeric version strings.
 */
package com.youdao.note.service;

import android.app.Dialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.network.CheckUpdateTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.PkgDownloadUtils;

import java.io.File;

public class VersionUpdateService extends IntentService {

    /**
     * Action that makes onHandleIntent start a check; a null intent or any other action is
     * ignored.
     */
    public static final String sCheckNewVersionAction = "CheckNewVersionAction";
    /**
     * Local broadcast action, sent only when a new version is reported; the result travels in the
     * NewVersionResult extra.
     */
    public static final String sNewVersionFound = "NewVersionFound";
    public static final String sNewVersionResult = "NewVersionResult";

    public VersionUpdateService() {
        super("VersionUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && sCheckNewVersionAction.equals(intent.getAction())) {
            checkUpdate();
        }
    }

    private void checkUpdate() {
        try {
            CheckUpdateTask updateTask = new CheckUpdateTask(YNoteApplication.getInstance().getAutoUpdateUrl()) {

                @Override
                public void onSucceed(UpdateCheckResult checkResult) {
                    updateResult(checkResult);
                }
            };
            // Called from onHandleIntent, which IntentService runs on its worker thread, so a
            // blocking request here does not stall the UI.
            updateTask.syncExecute();

        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and dropped, and no broadcast is sent.
            L.e(this, "Faild to check version update.", e);
        }
    }

    /**
     * Nothing is sent when no new version is found, so receivers only ever hear of positive
     * results.
     */
    private void updateResult(UpdateCheckResult checkResult) {
        //new version found
        if (checkResult.isNewVersionFoun()) {
            Intent intent = new Intent(sNewVersionFound);
            intent.putExtra(sNewVersionResult, checkResult);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Dialog that shows the last known version's features and offers to update now or close. The
     * show_time argument says whether it appears at launch (sOnStart, the default) or on back
     * press (sOnBackPressed), which picks the log counters bumped on each click.
     */
    public static class NotifyVersionUpdateDia extends YNoteDialogFragment implements
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener {

        private CheckBox mNoNotify;
        public static final String sShowTime = "show_time";
        public static final int sOnStart = 0;
        public static final int sOnBackPressed = 1;
        private int mShowTime = 0;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.version_update_notify, null, false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey(sShowTime)) {
                    mShowTime = bundle.getInt(sShowTime);
                }
            }
            // The checkbox uses the platform id android.R.id.checkbox; ticking it turns reminders
            // off through onCheckedChanged.
            mNoNotify = (CheckBox) v.findViewById(android.R.id.checkbox);
            if (mNoNotify != null) {
                mNoNotify.setOnCheckedChangeListener(this);
            }
            // The message is the stored feature text rendered as HTML; both buttons route to
            // onClick.
            return new YNoteDialogBuilder(getActivity())
                .setTitle(R.string.new_version_found_statement)
                .setMessage(Html
                    .fromHtml(mYNote.getKnownLastVersionFeature()))
                .setView(v)
                .setPositiveButton(R.string.update_at_once, this)
                .setNegativeButton(R.string.close, this)
                .create();
        }

        /**
         * When PkgDownloadUtils.isNewVersion says the known version is not new, the package at the
         * latest package path goes to the system installer through ACTION_VIEW with the APK MIME
         * type. Otherwise a download of that version starts from the stored update URL and both
         * notify flags are set.
         */
        private void update() {
            String knowVersion = mYNote.getKnownLastVersion();
            if (!PkgDownloadUtils.isNewVersion(knowVersion)) {
                L.d(this, "already download, install it: " + knowVersion);
                String savePath = mYNote.getLastestYNotePkgPath();
                File file = new File(savePath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
                getActivity().startActivity(intent);
            } else {
                // start download in foreground.
                L.d(this, "start download in foreground : " + knowVersion);
                String url = mYNote.getKnownLastVersionUpdateUrl();
                PkgDownloadUtils.startYNoteDownload(knowVersion, url, false, false);
                mYNote.setHasNotifyOnClose();
                mYNote.setHasNotifyOnStart();
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Checked means never remind, so the stored notify setting is the inverse of the box.
            mYNote.setNotifyUpdate(!isChecked);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // The click is logged before update() runs.
                case DialogInterface.BUTTON_POSITIVE:
                    // update
                    if (mShowTime == sOnStart) {
                        mYNote.getLogRecorder().addPressUpdateAtLaunch();
                    } else {
                        mYNote.getLogRecorder().addPressUpdateAtQuit();
                    }
                    update();
                    break;
                // Closing logs only when the never-remind box is ticked; the preference itself was
                // already saved when the box changed.
                case DialogInterface.BUTTON_NEGATIVE:
                    // close
                    if (mShowTime == sOnStart) {
                        if (mNoNotify.isChecked()) {
                            mYNote.getLogRecorder().addNeverRemindAtLaunch();
                        }
                    } else {
                        if (mNoNotify.isChecked()) {
                            mYNote.getLogRecorder().addNeverRemindAtQuit();
                        }
                    }
                    return;
            }

        }
    }

    /**
     * Returns negative, zero or positive as versionA is lower, equal or higher, with the raw
     * difference as magnitude. Null or empty ranks below any non-empty version. Parts compare
     * numerically left to right: 1.10.2 vs 1.9 gives 10 - 9 = 1. If shared parts match, the longer
     * wins: 1.2 vs 1.2.0 gives 2 - 3 = -1. A non-numeric part such as 1.a makes Integer.valueOf
     * throw, so the method logs and returns 0.
     */
    public static int compareVersion(String versionA, String versionB) {
        int result;
        if (TextUtils.isEmpty(versionA) && !TextUtils.isEmpty(versionB)) {
            return result = -1;
        } else if (!TextUtils.isEmpty(versionA) && TextUtils.isEmpty(versionB)) {
            return result = 1;
        } else if (TextUtils.isEmpty(versionA) && TextUtils.isEmpty(versionB)) {
            return result = 0;
        }

        try {
            String value1 = null;
            String value2 = null;
            String[] val1 = versionA.split("\\.");
            String[] val2 = versionB.split("\\.");
            for (int i = 0; i < val1.length && i < val2.length; i++) {
                value1 = val1[i];
                value2 = val2[i];
                result = Integer.valueOf(value1).intValue() - Integer.valueOf(value2).intValue();
                if (result != 0) {
                    return result;
                }
            }
            result = val1.length - val2.length;
        } catch (Exception e) {
            L.e("compareVersion", e);
            result = 0;
        }
        return result;
    }
}
