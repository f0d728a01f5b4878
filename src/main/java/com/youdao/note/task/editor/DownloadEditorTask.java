/*
 * Downloads the editor package described by an EditorUpdateData from the personal/editor download
 * API to its save path, unzips it into the archive's own directory, and reports the outcome. On
 * success it marks the data as downloaded and stores it in the app, but only if the app's stored
 * update has the same id. In every case a ReportEditorUpdateResultTask is run with the previous
 * editor version.
 */
package com.youdao.note.task.editor;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.task.network.base.DownloadFilePostTask;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

public class DownloadEditorTask extends DownloadFilePostTask {
    private static final String NAME_CLIENT = "client";
    private static final String NAME_CLIENT_VERSION = "clientVer";
    private static final String NAME_VERSION = "version";

    private EditorUpdateData mEditorUpdateData;
    private String mFormerEditorVer;

    public DownloadEditorTask(EditorUpdateData data, String formerEditorVer) {
        super(NetworkUtils.getYNoteAPI("personal/editor", "download",
                NAME_CLIENT, data.getClient(),
                NAME_CLIENT_VERSION, data.getClientVer(),
                NAME_VERSION, data.getEditorVer()
                ),
                null,
                data.getSavePath());
        mEditorUpdateData = data;
        mFormerEditorVer = formerEditorVer;
    }

    @Override
    protected void updateAfterDownloadSuccessfullIfNeed(File file) {
        super.updateAfterDownloadSuccessfullIfNeed(file);

        ReportEditorUpdateResultTask task;

        // A null file and a failed unzip both report "fail". The archive is extracted into its
        // parent directory.
        if (file == null || !FileUtils.unzip(file.getAbsolutePath(), file.getParent())) {
            task = new ReportEditorUpdateResultTask(mEditorUpdateData, mFormerEditorVer,
                    "fail");
        } else {
            mEditorUpdateData.setDownloaded(true);
            YNoteApplication app = YNoteApplication.getInstance();
            EditorUpdateData localData = app.getEditorUpdateData();
            // If the app holds no update record, or one with a different id, that record is left
            // unchanged and only the report is sent.
            if (localData != null && localData.getId() == mEditorUpdateData.getId()) {
                app.setEditorUpdateData(mEditorUpdateData);
            }
            task = new ReportEditorUpdateResultTask(mEditorUpdateData, mFormerEditorVer,
                    "succ");
        }
        task.execute();
    }
}
