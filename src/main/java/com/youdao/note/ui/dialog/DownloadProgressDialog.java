package com.youdao.note.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Horizontal progress dialog for file downloads: progress in percent, with the file's total size
 * shown beside the bar.
 */
public class DownloadProgressDialog extends ProgressDialog {

    public DownloadProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCanceledOnTouchOutside(false);
    }

    /**
     * @param formatSize the file's size, already formatted (e.g. "1.2M")
     */
    public void setTotalFormatSize(String formatSize) {
        if (formatSize == null) {
            setProgressNumberFormat(null);
        } else {
            setProgressNumberFormat("%1d%% / " + formatSize.replace("%", "%%"));
        }
    }

    public void resetProgress() {
        setProgress(0);
    }
}
