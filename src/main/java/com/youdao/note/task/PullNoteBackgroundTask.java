/*
 * Downloads one note background image by posting its id to the downloadBgImage API. The body is
 * streamed into a ".tmp" file beside the data source's path, renamed into place, and the
 * background is marked downloaded in the database.
 */
package com.youdao.note.task;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public class PullNoteBackgroundTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_BG_IMAGE_ID = "bgImageId";

    private NoteBackground mNoteBackground;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();

    public PullNoteBackgroundTask(NoteBackground noteBackground) {
        super(NetworkUtils.getYNoteAPI("personal/notebackground", "downloadBgImage", null),
                new Object[]{NAME_BG_IMAGE_ID, noteBackground.getId()});
        this.mNoteBackground = noteBackground;
    }

    @Override
    protected Boolean handleResponse(Response response) throws Exception {
        Boolean result = false;
        String desPath = mDataSource.getNoteBackGroundPath(mNoteBackground);
        // Writing to a temporary file first keeps a partial download away from the final path.
        File tmp = new File(desPath + ".tmp");
        try {
            if (!tmp.exists()) {
                FileUtils.createNewFile(tmp);
            }
            // Opening with append false truncates any leftover temporary file.
            FileOutputStream writer = new FileOutputStream(tmp, false);
            InputStream is = response.body().byteStream();
            try {
                byte[] b = new byte[128];
                while(true) {
                    int count = is.read(b);
                    if (count == -1) {
                        break;
                    }
                    writer.write(b, 0, count);
                    // Cancellation is checked after each 128-byte chunk. It returns null, not
                    // false, and leaves the temp file; finally still closes both streams.
                    if (isCancelled()) {
                        return null;
                    }
                }
            } finally {
                writer.close();
                is.close();
            }

            File dstFile = new File(desPath);
            tmp.renameTo(dstFile);
            mNoteBackground.setIsDownload(true);
            mDataSource.insertOrUpdateNoteBackground(mNoteBackground);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
