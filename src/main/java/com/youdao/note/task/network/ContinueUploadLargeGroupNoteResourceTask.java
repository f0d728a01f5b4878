/*
 * Resumes a large resource upload to a group, reusing the resource's existing transmit id and
 * sending only the bytes after those already stored. The start offset feeds both the Content-Range
 * header and getStartPoint, which passes it to the inherited upload logic.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.IResourceMeta;

import okhttp3.Request;

import org.apache.http.entity.mime.MultipartUploadListener;

public class ContinueUploadLargeGroupNoteResourceTask extends UploadLargeGroupNoteResourceTask{

    private long mStartPoint;

    public ContinueUploadLargeGroupNoteResourceTask(AbstractResource<? extends IResourceMeta> resource,
                                               long groupId, MultipartUploadListener uploadListener,long startPoint) {
        super(resource, groupId, resource.getMeta().getTransmitId(), uploadListener);
        // The caller's value is treated as the index of the last byte already sent, so the upload
        // resumes one byte past it.
        mStartPoint = startPoint+1;
    }

    @Override
    protected void appendRequestHeader(Request.Builder requestBuilder) {
        long uploadLength = mFile.length()-mStartPoint;
        requestBuilder.header("Content-Type","application/octet-stream");
        // A 1000-byte file with startPoint 499 gives mStartPoint 500, the range "bytes
        // 500-999/1000" and an upload length of 500.
        requestBuilder.header("Content-Range","bytes " +mStartPoint+ "-"+(mFile.length()-1)+"/"+mFile.length());
        requestBuilder.header("Content_Length",String.valueOf(uploadLength));
    }

    @Override
    protected long getStartPoint() {
        return mStartPoint;
    }

}
