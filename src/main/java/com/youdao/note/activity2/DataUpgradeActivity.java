/*
 * Runs the app's data upgrade in the background behind a progress dialog, then offers to restart
 * or close. onCreate shows DataUpgradeDialog and starts a loader whose task calls
 * DataUpgradeUtils.updateDataIfNeed off the main thread. When loading finishes, onLoadFinished
 * posts MSG_DONE to mUiHandler, which swaps the progress dialog for UpgradeDoneDialog. That
 * dialog's buttons either open the main activity or finish this one.
 */
package com.youdao.note.activity2;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.DataUpgradeUtils;

/**
 * 数据升级
 */
public class DataUpgradeActivity extends YNoteActivity implements LoaderManager.LoaderCallbacks<Boolean> {
    /**
     * Loader id, which only needs to be unique within this activity's LoaderManager.
     */
    private final static int UPGRADE_LOADER = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(DataUpgradeDialog.class);
        // On recreation initLoader reuses an existing loader with this id, so a configuration
        // change reconnects to the running upgrade rather than creating a new loader.
        getLoaderManager().initLoader(UPGRADE_LOADER, null, this);
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<Boolean>(this) {
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load on its own when started, so forceLoad is needed;
                // because it runs on every start, the upgrade call repeats whenever the loader is
                // started again.
                forceLoad();
            }

            @Override
            public Boolean loadInBackground() {
                DataUpgradeUtils.updateDataIfNeed();
                // Always true; onLoadFinished ignores the value.
                return true;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // Defers the dialog swap to a later main-thread message instead of running it inside the
        // loader callback.
        mUiHandler.sendEmptyMessage(MSG_DONE);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }

    public static class DataUpgradeDialog extends ProgressDialogFragment {
        public DataUpgradeDialog() {
            super(false);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.data_upgrade);
        }
    }

    public static class UpgradeDoneDialog extends YNoteDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
            builder.setMessage(R.string.data_upgrade_done);
            builder.setPositiveButton(R.string.btn_data_upgrade_done_restart, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restarts by sending the user to the main activity.
                    YNoteApplication.getInstance().sendMainActivity(getActivity(), null);
                }
            });
            builder.setNegativeButton(R.string.btn_data_upgrade_done_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            Dialog dialog = builder.create();
            // With cancel disabled, back and outside taps cannot dismiss it, so the user must pick
            // one of the two buttons.
            dialog.setCancelable(false);
            return dialog;
        }
    }

    private static final int MSG_DONE = 10000;
    /**
     * Processes MSG_DONE on the thread that built the activity, where the dialog calls run.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DONE:
                    dismissDialog(DataUpgradeDialog.class);
                    showDialog(UpgradeDoneDialog.class);
                    break;
            }
        }
    };
}
