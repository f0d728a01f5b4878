/*
 * Downloads an app package from the given info's URL into the temp cache and then opens the system
 * package installer for it. A download report is sent when the download starts and an install
 * report once the file has arrived. A null info makes the download call do nothing.
 */
package com.youdao.note.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NeteaseExchangeAppInfo;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.network.base.DownloadFileGetTask;

import java.io.File;

public class NeteaseExchangeHelper {
    private static final String TMP_PATH = "tmp_path";
    private NeteaseExchangeAppInfo mAppInfo;
    private Context mContext;
    private TaskManager mTaskManager = YNoteApplication.getInstance().getTaskManager();

    public NeteaseExchangeHelper(Context context, NeteaseExchangeAppInfo appInfo) {
        mContext = context;
        mAppInfo = appInfo;
    }

    public void downloadExchangeApp() {
        if (mAppInfo != null) {
            // The fixed file name means each download writes to the same temp path.
            String filePath = YNoteApplication.getInstance().getDataSource().getTempFileCache().getAbsolutePath(TMP_PATH);
            DownloadFileGetTask downloadFileGetTask = new DownloadFileGetTask(mAppInfo.getDownloadUrl(), filePath) {
                @Override
                protected void onSucceed(File file) {
                    installExchangeApp(file);
                }
            };
            downloadFileGetTask.execute();
            // This report is sent right after the task starts, without waiting for the download to
            // succeed.
            mTaskManager.neteaseExchangeDownloadReport(mAppInfo);
        }
    }

    private void installExchangeApp(File file) {
        mTaskManager.neteaseExchangeInstallReport(mAppInfo);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows starting the installer from a Context that is not an Activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.fromFile(file);
        installIntent.setDataAndType(data, "application/vnd.android.package-archive");
        mContext.startActivity(installIntent);
    }
}
