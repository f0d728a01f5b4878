/*
 * Unzips a file off the main thread behind a progress dialog. onPreExecute shows the dialog.
 * doInBackground makes sure the output directory exists and then unpacks into it. onPostExecute
 * closes the dialog and either opens the output directory in FileBrowserActivity or shows a
 * failure toast.
 */
package com.youdao.note.task.local;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.youdao.corp.R;
import com.youdao.note.activity2.FileBrowserActivity;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;

/**
 * 解压 zip 附件，解压完成后在文件浏览器中打开解压目录。
 * params[0] is the zip file, params[1] the output directory.
 */
public class UnzipTask extends AsyncTask<String, Void, Boolean> {
    private Context mContext;
    private ProgressDialog mDialog;
    private String mOutputPath;

    public UnzipTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        mDialog = YNoteProgressDialog.show(mContext, null, mContext.getString(R.string.unziping));
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The path is kept in a field because onPostExecute receives only the Boolean, yet it
        // needs the path for the browser intent.
        mOutputPath = params[1];
        File outDir = new File(mOutputPath);
        // An existing directory is reused. Only when the directory is missing and mkdirs fails
        // does the task return false without unzipping.
        if (!outDir.exists() && !outDir.mkdirs()) {
            L.e(this, "Failed to create " + mOutputPath);
            return false;
        }
        return FileUtils.unzip(params[0], mOutputPath);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (result) {
            Intent intent = new Intent(mContext, FileBrowserActivity.class);
            intent.putExtra("path", mOutputPath);
            mContext.startActivity(intent);
        } else {
            UIUtilities.showToast(mContext, R.string.unzip_faild);
        }
    }
}
