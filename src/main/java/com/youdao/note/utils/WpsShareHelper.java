/*
 * Opens a local file in an external office app and, when that app is missing or cannot be
 * launched, offers to download and install it. openByWps builds a view intent aimed at the app's
 * package, preferring a MediaStore content uri over the file uri, and falls back to a confirmation
 * dialog. Accepting runs downloadWps, which registers a callback with the process-wide
 * WpsDownloadManager, starts or joins its single download task and shows a progress dialog
 * fragment. The task fans progress, result and finish events out to every registered callback, and
 * success hands the downloaded file to the package installer.
 */
package com.youdao.note.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.network.base.DownloadFileGetTask;
import com.youdao.note.ui.dialog.DownloadProgressDialog;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wps 分享的帮助类
 */

public class WpsShareHelper {

    /**
     * Package name used both to test whether the app is installed and to address its launch
     * activity explicitly.
     */
    private static final String WPS_PKG_NAME = "cn.wps.moffice_eng";

    // 当前的 context
    private YNoteActivity mContext;

    // 下载管理器
    private WpsDownloadManager mWpsDownloadManager;

    /**
     * Created once per helper and reused across downloads; its cancel listener cancels the shared
     * download.
     */
    private DownloadWpsProgressDialogFragment mDialogFragment;

    /**
     * Kept so the next downloadWps call can unregister it from the singleton manager before adding
     * a new one.
     */
    private WpsDownloadManager.WpsDownloadCallback mDownloadCallback;


    public WpsShareHelper(YNoteActivity context) {
        super();
        mContext = context;
    }

    private void initDownloadDialog() {
        if (null == mDialogFragment) {
            mDialogFragment = new DownloadWpsProgressDialogFragment();
            mDialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != mWpsDownloadManager) {
                        mWpsDownloadManager.cancel();
                    }
                }
            });
        }
    }

    private void downloadWps() {
        initDownloadDialog();

        mWpsDownloadManager = WpsDownloadManager.getInstance();
        // Removing the previous callback first stops the shared manager from holding two callbacks
        // from this helper, which would install or toast twice for one download.
        mWpsDownloadManager.romoveWpsDownloadCallback(mDownloadCallback);
        mDownloadCallback = new WpsDownloadManager.WpsDownloadCallback() {
            @Override
            public void onSucceed(File result) {
                installWps(mContext, result);
            }

            @Override
            public void onFailed(Exception e) {
                UIUtilities.showToast(mContext, R.string.download_failed);
            }

            @Override
            public void onFinish() {
                // Dismissing is skipped once the activity is destroyed; clearing the manager field
                // afterwards makes a later dialog cancel do nothing.
                if (null != mDialogFragment && !mContext.isDestroyed()) {
                    mDialogFragment.dismiss();
                }
                mWpsDownloadManager = null;
            }

            @Override
            public void onProgressUpdate(int value) {
                if (null != mDialogFragment) {
                    mDialogFragment.setProgress(value);
                }
            }
        };
        mWpsDownloadManager.addWpsDownloadCallback(mDownloadCallback);

        // download starts a task only when none is running, so a second request joins the running
        // download and only adds its callback.
        mWpsDownloadManager.download();
        if (!mContext.isDestroyed()) {
            mDialogFragment.show(mContext.getFragmentManager(), DownloadWpsProgressDialogFragment.class.getSimpleName());
        }
    }

    private void installWps(YNoteActivity context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-archive MIME type on the file uri asks the system to install the downloaded
        // package.
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public void openByWps(String path, String name) {
        if (PkgDownloadUtils.isPackageInstalled(WPS_PKG_NAME)) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //打开指定文件
            intent.setAction(Intent.ACTION_VIEW);
            // Naming the app's launch activity by class makes the intent open there instead of
            // offering a chooser.
            intent.setClassName(WPS_PKG_NAME, "cn.wps.moffice.documentmanager.PreStartActivity2");
            Uri uri = Uri.fromFile(new File(path));
            intent.setData(uri);

            String extension = FileUtils.getFileExtension(name);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The MIME type comes from the extension of name, not of path; an unknown extension
            // yields null.
            String type = mime.getMimeTypeFromExtension(extension);

            // Look up the file in MediaStore (registering it if needed) to obtain a content uri for it
            Uri contentUri = FileUtils.getMediaStoreUri(mContext.getContentResolver(), path, name, type);
            // When MediaStore gives no uri, the plain file uri set above is kept.
            if (null != contentUri) {
                uri = contentUri;
            }


            intent.setDataAndType(uri, type);
            try {
                mContext.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        // 包含弹出对话框进行提示
        YDocDialogBuilder builder = new YDocDialogBuilder(mContext);
        builder.setMessage(R.string.not_install_wps).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.install_at_once, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadWps();
            }
        }).show(mContext.getFragmentManager());
    }


    // Wps的下载器
    private static class WpsDownloadManager {

        private static final String WPS_DOWNLOAD_URL = "https://hoplink.ksosoft.com/h5ehps";
        private static final String TMP_PATH = "tmp_path";

        public interface WpsDownloadCallback {
            /**
             * 下载成功后的回调
             *
             * @param result
             */
            void onSucceed(File result);

            /**
             * 下载Wps失败
             *
             * @param e
             */
            void onFailed(Exception e);

            /**
             * 下载Wps结束(无论成功和失败, 都进行该回调)
             */
            void onFinish();

            /**
             * 更新下载进度
             *
             * @param value
             */
            void onProgressUpdate(int value);
        }

        /**
         * One manager per process, so every helper instance shares the same task and callback
         * list.
         */
        private static WpsDownloadManager mInstance;
        private DownloadFileGetTask mDownloadFileGetTask;
        private List<WpsDownloadCallback> mCallbacks;

        public static WpsDownloadManager getInstance() {
            if (null == mInstance) {
                // Checks again inside the lock so two threads racing past the first check create
                // only one instance.
                synchronized (WpsDownloadManager.class) {
                    if (null == mInstance) {
                        mInstance = new WpsDownloadManager();
                    }
                }
            }
            return mInstance;
        }

        /**
         * 取消当前的下载
         */
        public void cancel() {
            // Clearing the callbacks means none of the currently registered listeners hears later
            // events from the cancelled task.
            if (null != mDownloadFileGetTask) mDownloadFileGetTask.cancel();
            if (null != mCallbacks) mCallbacks.clear();
        }

        /**
         * 下载
         */
        public void download() {
            // A new task is made only when there is none or the previous one was cancelled;
            // otherwise the call does nothing.
            if (mDownloadFileGetTask == null || mDownloadFileGetTask.isCancelled()) {
                String tmpPath = YNoteApplication.getInstance().getDataSource().getTempFileCache().getAbsolutePath(TMP_PATH);
                mDownloadFileGetTask = new DownloadFileGetTask(WPS_DOWNLOAD_URL, tmpPath) {
                    @Override
                    protected void onSucceed(File result) {
                        // Result callbacks are suppressed after cancellation.
                        if (!isCancelled() && null != mCallbacks) {
                            for (WpsDownloadCallback callback : mCallbacks) {
                                callback.onSucceed(result);
                            }
                        }
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        if (!isCancelled() && null != mCallbacks) {
                            for (WpsDownloadCallback callback : mCallbacks) {
                                callback.onFailed(e);
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(File result) {
                        super.onPostExecute(result);

                        // Every registered callback gets onFinish, then the list is emptied and
                        // the task field reset, so the next download starts a fresh task with
                        // fresh listeners.
                        if (null != mCallbacks) {
                            for (WpsDownloadCallback callback : mCallbacks) {
                                callback.onFinish();
                            }
                            mCallbacks.clear();
                        }
                        mDownloadFileGetTask = null;
                    }

                    @Override
                    protected void onProgressUpdate(int value) {
                        if (null != mCallbacks) {
                            for (WpsDownloadCallback callback : mCallbacks) {
                                callback.onProgressUpdate(value);
                            }
                        }
                    }
                };
                mDownloadFileGetTask.execute();
            }
        }

        public void addWpsDownloadCallback(WpsDownloadCallback callback) {
            if (null == mCallbacks) {
                mCallbacks = new ArrayList<>();
            }
            mCallbacks.add(callback);
        }

        public void romoveWpsDownloadCallback(WpsDownloadCallback callback) {
            if (null != mCallbacks) {
                mCallbacks.remove(callback);
            }
        }
    }

    public static class DownloadWpsProgressDialogFragment extends YNoteDialogFragment {

        /**
         * Called by the Cancel button; the helper sets it to cancel the shared download.
         */
        private DialogInterface.OnCancelListener mListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DownloadProgressDialog dialog = new DownloadProgressDialog(getYNoteActivity());
            dialog = new DownloadProgressDialog(getYNoteActivity());
            dialog.setIndeterminate(false);
            // Maximum 100, so the value passed to setProgress is a percentage.
            dialog.setMax(100);
            dialog.resetProgress();

            // This button only dismisses the fragment; the download and its callbacks keep
            // running, and installation still starts when it succeeds.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.download_background), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 可以只让 fragment 消失
                    dismiss();
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != mListener) {
                        mListener.onCancel(dialog);
                    }
                }
            });

            return dialog;
        }

        public void setCancelListener(DialogInterface.OnCancelListener listener) {
            mListener = listener;
        }

        /**
         * 设置进度条的进度
         *
         * @param value
         */
        public void setProgress(int value) {
            Dialog dialog = getDialog();
            // getDialog is null before the dialog is created and after it is gone, so progress
            // arriving then is dropped.
            if (null != dialog && dialog instanceof DownloadProgressDialog) {
                ((DownloadProgressDialog) dialog).setProgress(value);
            }
        }
    }

}
