/*
 * Lets the user import notes from the notepad app's databases: the one kept for the signed-in
 * Huawei account and the one kept with no account. On each start it asks TTNotepadImporter which
 * databases exist and shows one import button per source, or an empty view. A click first checks
 * for a copy left by an earlier import and offers to continue it or start again. Starting again
 * first runs a background task that compares the source folder size with free SD card space. The
 * import task calls beginImport, doImport and endImport in that order and passes progress to
 * ProgressDialogHandler, which animates the dialog. onDestroy cancels whichever tasks are still
 * referenced.
 */
package com.youdao.note.v4.ttnotepad;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.LoginResult;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class TTImportActivity extends YNoteActivity implements View.OnClickListener {
    public static final String PACKAGE_NAME = "com.huawei.android.dsm.notepad";

    private AsyncTask<Void, Void, Long> mCalcSpaceTask;
    /**
     * Assigned together with mCalcSpaceTask, so onDestroy can dismiss it whenever that task is
     * set.
     */
    private Dialog mCalcSpaceDialog;
    private AsyncTask<Void, Integer, Boolean> mImportTask;

    private Boolean mIsHWAccount;
    private String mUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYNoteTitle(getString(R.string.tt_import));
        setContentView(R.layout.ttnotepad_import_layout);

        // Read once here; the signed-in section and every TTNotepadImporter call below depend on
        // this flag and name.
        mIsHWAccount = mYNote.getLoginMode() == LoginResult.MODE_HUAWEI;
        mUserName = mYNote.getUserName();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start rather than once, so visibility is recomputed each time the screen
        // comes back, for example after another app changed the databases.
        initView();
    }

    private void initView() {
        // The signed-in section needs both a Huawei login and an existing database for that user
        // name.
        boolean hasHaveLoginData = mIsHWAccount && TTNotepadImporter.checkUserDBExist(mUserName);
        findViewById(R.id.login_account).setVisibility(hasHaveLoginData ? View.VISIBLE
                : View.GONE);
        findViewById(R.id.login_account_import).setOnClickListener(this);
        if (hasHaveLoginData) {
            ((TextView)findViewById(R.id.login_account_name)).setText(mUserName);
        }

        // A null user name asks for the database kept without an account.
        final boolean hasHaveUnloginData = TTNotepadImporter
                .checkUserDBExist(null);
        findViewById(R.id.unlogin_account).setVisibility(hasHaveUnloginData ? View.VISIBLE
                : View.GONE);
        findViewById(R.id.unlogin_account_import).setOnClickListener(this);

        // The account area and the empty view are exclusive: with neither database present only
        // the empty view shows.
        final boolean hasData = hasHaveLoginData || hasHaveUnloginData;
        findViewById(R.id.account_area).setVisibility(hasData ? View.VISIBLE : View.GONE);

        findViewById(R.id.empty).setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImportTask != null) {
            mImportTask.cancel(true);
            mImportTask = null;
        }

        if (mCalcSpaceTask != null) {
            mCalcSpaceTask.cancel(true);
            mCalcSpaceTask = null;
            // Safe to dereference here because checkSpaceThenImport sets this dialog before it
            // assigns mCalcSpaceTask.
            mCalcSpaceDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_account_import:
            directOrContinualImport(mUserName, v);
            break;

        case R.id.unlogin_account_import:
            // Null selects the no-account database, matching the check in initView.
            directOrContinualImport(null, v);
            break;
        }
    }

    private void directOrContinualImport(final String importName, final View button) {
        // A leftover copy means an earlier import did not finish, so the user chooses between
        // continuing it and reimporting from scratch.
        if (TTNotepadImporter.checkUserDBCopyExist(importName, mUserName, mIsHWAccount)) {
            final YNoteDialogBuilder continualOrReimportDalog = new YNoteDialogBuilder(this);
            continualOrReimportDalog.setMessage(getString(R.string.tt_has_unimported_data_last_time));
            DialogInterface.OnClickListener next = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener and go through the space check. Only the
                    // button pressed decides whether the import continues.
                    checkSpaceThenImport(importName, which == DialogInterface.BUTTON_POSITIVE, button);
                }
            };
            continualOrReimportDalog.setPositiveButton(R.string.tt_continue_import, next);
            continualOrReimportDalog.setNegativeButton(R.string.tt_reimport, next);
            continualOrReimportDalog.show();
            return;
        }
        // With no leftover copy this is always a fresh import, so it goes through the space check.
        checkSpaceThenImport(importName, false, button);
    }

    private void checkSpaceThenImport(final String importName, final boolean continual,
            final View button) {
        // Continuing reuses data that is already copied, so the free space check is skipped.
        if (continual) {
            startImport(importName, continual, button);
        } else {
            final YNoteProgressDialog dialog = new YNoteProgressDialog(this);
            dialog.setMessage(getString(R.string.tt_calc_need_memory));
            dialog.setCancelable(false);
            mCalcSpaceDialog = dialog;

            mCalcSpaceTask = new AsyncTask<Void, Void, Long>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog.show();
                }

                @Override
                protected Long doInBackground(Void... params) {
                    // Free space is compared with the whole size of the source user folder; a
                    // folder that does not exist counts as zero bytes.
                    long availSize = (long) DeviceInfoUtils.getSDcardAvailSize();
                    long importSize = 0;
                    File defUserDir = new File(TTNotepadImporter.getUserDirPath(importName));
                    if (defUserDir.exists()) {
                        importSize += FileUtils.getFolderSize(defUserDir);
                    }

                    // The result is 0 when the data fits, otherwise the full folder size rather
                    // than the shortfall. For example, 50 MB of data with 30 MB free reports 50
                    // MB.
                    final long needSize = importSize < availSize ? 0 : importSize;
                    return needSize;
                }

                protected void onPostExecute(Long result) {
                    dialog.dismiss();
                    // Any positive size only shows a message asking the user to free that much
                    // space, formatted to one decimal place, and the import does not start.
                    if (result != null && result.compareTo(0L) > 0) {
                        DecimalFormat df = new DecimalFormat("0.0");
                        String needSize = UnitUtils.getSize(result, df);
                        YNoteDialogBuilder needReleaseSpaceDialog = new YNoteDialogBuilder(TTImportActivity.this);
                        needReleaseSpaceDialog.setMessage(String.format(getString(R.string.tt_need_more_memory), needSize));
                        needReleaseSpaceDialog.setPositiveButton(R.string.ok, null);
                        needReleaseSpaceDialog.show();
                    } else {
                        startImport(importName, continual, button);
                    }
                };
            };

            mCalcSpaceTask.execute();
        }
    }

    private void startImport(final String importName, final boolean continual, final View button) {
        final View dialogView = getLayoutInflater().inflate(
                R.layout.tt_import_progress_layout, null);
        ProgressBar progressBar = (ProgressBar)dialogView.findViewById(R.id.progress);
        TextView countView = (TextView)dialogView.findViewById(R.id.count);
        // The count text view rides in the bar's tag, so the handler, which holds only the bar,
        // can update the percent label too.
        progressBar.setTag(countView);
        final YNoteDialog dialog = new YNoteDialogBuilder(this).setView(
                dialogView).setCancelable(false).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mImportTask != null) {
                    mImportTask.cancel(true);
                    // The button stays disabled until onCancelled runs, which stops a second
                    // import from starting while this one winds down.
                    button.setEnabled(false);
                }
            }
        }).create();
        final ProgressDialogHandler progHandler = new ProgressDialogHandler(dialog, progressBar);
        mImportTask = new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The listener turns a fraction into a whole percent capped at 100. For example,
                // 0.456 becomes 45 and 1.02 becomes 100.
                TTNotepadImporter.beginImport(importName, mUserName, mIsHWAccount,
                        new TTNotepadImporter.ProgressListener() {
                            @Override
                            public void setProgress(float progress) {
                                int prg = (int)(progress * 100);
                                if (prg > 100) {
                                    prg = 100;
                                }
                                publishProgress(prg);
                            }
                        });
                // Publishing 1 before the long doImport call makes the dialog show movement at
                // once.
                publishProgress(1);
                try {
                    TTNotepadImporter.doImport(continual);

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // endImport runs whether doImport returns or throws.
                    TTNotepadImporter.endImport();
                }
                // Reaching 100 is what makes the handler dismiss the dialog after a success. A
                // failure skips it, and onPostExecute closes the dialog and says so.
                publishProgress(100);
                return true;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // The dialog may already be gone, because the handler dismisses it when progress
                // reaches 100.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                button.setEnabled(true);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                button.setEnabled(true);
                if (!result) {
                    dialog.dismiss();
                    UIUtilities.showToast(TTImportActivity.this, R.string.tt_copy_db_fail);
                }
            };

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // The bar jumps to the reported value here, and the handler then steps it and the
                // percent label one unit at a time.
                progressBar.setProgress(values[0]);
                Message msg = new Message();
                msg.what = ProgressDialogHandler.MESSAGE_PROGRESS;
                msg.obj = values[0];
                progHandler.sendMessage(msg);
            }
        };
        mImportTask.execute();
    }

    /**
     * Moves the shown percent toward the latest reported target by one unit every
     * NORMAL_UPDATE_INTERVAL ms and closes the dialog once 100 is shown. It keeps only weak
     * references, so a queued message does not keep the dialog or bar alive.
     */
    private static class ProgressDialogHandler extends Handler {
        public static final int MESSAGE_PROGRESS = 1;
        private static final int MESSAGE_PROGRESS_UPDATE = 2;
        private static final long NORMAL_UPDATE_INTERVAL = 10;

        private WeakReference<Dialog> mDialogRef;
        private WeakReference<ProgressBar> mBarRef;
        private int mNextProgress = 0;
        private int mCurProgress = 0;

        public ProgressDialogHandler(Dialog dialog, ProgressBar bar) {
            mDialogRef = new WeakReference<Dialog>(dialog);
            mBarRef = new WeakReference<ProgressBar>(bar);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MESSAGE_PROGRESS:
                mNextProgress = (Integer)msg.obj;
                // Targets are capped at 100 because reaching exactly 100 is what ends the
                // animation.
                mNextProgress = mNextProgress >= 100 ? 100 : mNextProgress;
                sendEmptyMessage(MESSAGE_PROGRESS_UPDATE);
                break;

            case MESSAGE_PROGRESS_UPDATE:
                Dialog dialog = mDialogRef.get();
                // Once the dialog is dismissed or collected, the update chain stops and schedules
                // nothing more.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }

                // Dismissal takes one more tick after 100 is drawn. For example, from 98 the steps
                // are 99, 100, and then this branch clears queued messages and resets the counter.
                if (mCurProgress >= 100) {
                    removeMessages(MESSAGE_PROGRESS_UPDATE);
                    removeMessages(MESSAGE_PROGRESS);
                    mCurProgress = 0;
                    dialog.dismiss();
                    return;
                }

                // When the shown value has caught up with the target, no further update is
                // scheduled until the next progress message arrives.
                if (mCurProgress < mNextProgress) {
                    mCurProgress++;
                    ProgressBar bar = mBarRef.get();
                    bar.setProgress(mCurProgress);
                    TextView countView = (TextView)bar.getTag();
                    countView.setText(mCurProgress + "%");
                    sendEmptyMessageDelayed(MESSAGE_PROGRESS_UPDATE, NORMAL_UPDATE_INTERVAL);
                }
                break;

            default:
                break;
            }
        }
    }
}
