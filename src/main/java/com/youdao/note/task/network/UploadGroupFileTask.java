/*
 * Posts the raw bytes of a local group file to that group's file "upload" API, with the transmit
 * id as a query parameter. The only setup is building the File from the group file's path.
 * appendRequestHeader marks the body as an octet stream with the whole file length. The range
 * subclass reuses this URL and file but changes the headers and the start offset.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFile;
import com.youdao.note.task.network.base.FilePostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import okhttp3.Request;

import org.apache.http.entity.mime.MultipartUploadListener;

public class UploadGroupFileTask extends FilePostHttpRequest<String> {

    private static final String NAME_TRANSMIT_ID = "transmitId";
    /**
     * Protected so the range subclass can size its Content-Range from the same file.
     */
    protected File mFile;

    public UploadGroupFileTask(final GroupFile groupFile, String trans_id,
                               final MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file",
                groupFile.getMeta().getGroupID()), "upload", new String[] { NAME_TRANSMIT_ID, trans_id }),
                true);
        String path = groupFile.getAbslutePath();
        mFile = new File(path);
        mListener = listener;
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected void appendRequestHeader(Request.Builder builder) {
        builder.header("Content-Type", "application/octet-stream");
        // Declares the length of the whole file in bytes.
        builder.header("Content_Length", String.valueOf(mFile.length()));
    }
}
