/*
 * Produces a long image of a note for the caller. A server request first yields the image's URL
 * and size. The image is then downloaded to a temp file handed to GenLongImageCallback. One
 * cancellable progress dialog spans both steps, and its cancel callback is switched to whichever
 * task is running. A large image on a connection without Wi-Fi stops for a confirmation dialog
 * before downloading.
 */
package com.youdao.note.logic;

import android.content.DialogInterface;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.GetLongImageResult;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.fragment.dialog.ProgressCancelEnableDialog;
import com.youdao.note.task.network.GetLongImageUrlTask;
import com.youdao.note.task.network.PullFileByUrlTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.io.File;

public class GenLongImageHelper {
    private YNoteActivity mContext;
    private String mNoteId;
    private boolean mIsMyShare;
    private GenLongImageCallback mCallback;
    private ProgressCancelEnableDialog mGenLongImageDialog;
    private YNoteApplication mYNote = YNoteApplication.getInstance();

    public interface GenLongImageCallback {
        void onGenLongImageFinished(File file);
    }

    private GenLongImageHelper(YNoteActivity context, String noteId, boolean isMyShare, GenLongImageCallback callback) {
        mNoteId = noteId;
        mIsMyShare = isMyShare;
        mContext = context;
        mCallback = callback;
        mGenLongImageDialog = new ProgressCancelEnableDialog(mContext, mContext.getResources().getString(R.string.loading_for_gen_long_image));
    }

    public GenLongImageHelper(YNoteActivity context, YDocEntryMeta meta, GenLongImageCallback callback) {
        // The share flag is the negation of isMyData, so entries owned by the user are requested
        // with false.
        this(context, meta.getEntryId(), !meta.isMyData(), callback);
    }

    public GenLongImageHelper(YNoteActivity context, NoteMeta meta, GenLongImageCallback callback) {
        this(context, meta.getNoteId(), !meta.isMyData(), callback);
    }

    public void genLongImage() {
        final GetLongImageUrlTask task = new GetLongImageUrlTask(mNoteId, mIsMyShare) {
            @Override
            protected void onPostExecute(GetLongImageResult result) {
                // A result arriving after the user cancelled is dropped, and only the dialog is
                // closed.
                if (!mGenLongImageDialog.isCancelled()) {
                    if (result != null) {
                        // Only this branch closes the progress dialog before downloading, which is
                        // why the confirmation path reshows it.
                        if (result.isLarger() && !mYNote.isWifiAvailable()) {
                            mGenLongImageDialog.dismiss();
                            showDownloadConfirmDialog(result);
                        } else {
                            // The progress dialog is still open here, so the download continues
                            // under it without reshowing.
                            pullLongImage(result, false);
                        }
                    } else {
                        mGenLongImageDialog.dismiss();
                        UIUtilities.showToast(mContext, R.string.gen_long_image_fail);
                    }
                } else {
                    mGenLongImageDialog.dismiss();
                }
            }

        };
        task.execute();
        // This is set after execute, so cancelling now stops the URL request; pullLongImage later
        // replaces it to stop the download instead.
        mGenLongImageDialog.setCallback(new ProgressCancelEnableDialog.Callback() {
            @Override
            public void onCanceled() {
                task.cancel();
            }
        });
        mGenLongImageDialog.show();
    }

    private void pullLongImage(GetLongImageResult result, boolean isReshowDialog) {
        String SCAN_RESULT_TMP_FILE_FORMAT = "long_image_share_%s.jpg";
        // The timestamp in the file name gives each generation its own temp file in the cache.
        String filePath = mYNote.getDataSource().getTempFileCache().getAbsolutePath(String.format(SCAN_RESULT_TMP_FILE_FORMAT, System.currentTimeMillis()));
        final PullFileByUrlTask task = new PullFileByUrlTask(result.getUrl(), filePath) {
            @Override
            protected void onPostExecute(File file) {
                // The dialog is closed first on every outcome, and the cancel check only decides
                // whether the file or a failure toast is delivered.
                mGenLongImageDialog.dismiss();
                if (!mGenLongImageDialog.isCancelled()) {
                    // A null or nonexistent file counts as failure, and the callback is skipped.
                    if (file != null && file.exists()) {
                        if (mCallback != null) {
                            mCallback.onGenLongImageFinished(file);
                        }
                    } else {
                        UIUtilities.showToast(mContext, R.string.gen_long_image_fail);
                    }
                }
            }
        };
        task.execute();
        mGenLongImageDialog.setCallback(new ProgressCancelEnableDialog.Callback() {
            @Override
            public void onCanceled() {
                task.cancel();
            }
        });
        if (isReshowDialog) {
            mGenLongImageDialog.show();
        }
    }

    private void showDownloadConfirmDialog(final GetLongImageResult result) {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(mContext);
        builder.setMessage(StringUtils.formatString(R.string.download_long_image_warning,StringUtils.formatFileSize(result.getSize())));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pullLongImage(result, true);
            }
        });
        // Declining just closes the confirmation; no download starts, and the progress dialog was
        // already dismissed.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
