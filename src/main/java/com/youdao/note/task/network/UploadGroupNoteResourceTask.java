/*
 * Uploads one local resource of a group note as a multipart POST to that group's "put-resource"
 * API. The form carries the resource id, resource name and a caller-supplied type. The file itself
 * goes in the "resource" part. The server's reply string is parsed by
 * GroupResourceUploadResult.fromJson.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupResourceUploadResult;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;

import org.apache.http.entity.mime.MultipartUploadListener;

/**
 * This class is responsible for upload local group resource item to server.
 *
 */
public class UploadGroupNoteResourceTask extends MultipartPostHttpRequest<GroupResourceUploadResult> {

    private static final String NAME_RESOURCE_ID = "resourceId";
    private static final String NAME_RESOURCE_NAME = "resourceName";
    private static final String NAME_RESOURCE_TYPE = "resourceType";
    private static final String NAME_RESOURCE = "resource";
    protected File mFile;

    /**
     * groupID is formatted into the path with %s, so 42 yields "group/42/noteresource". The type
     * int is sent as given, without validation here.
     */
    public UploadGroupNoteResourceTask(long groupID, final AbstractResource<? extends IResourceMeta> resource,
                                       final int type, final MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource", groupID),
                "put-resource", null), new Object[]{
                NAME_RESOURCE_ID, resource.getResourceId(),
                NAME_RESOURCE_NAME, resource.getFileName(),
                NAME_RESOURCE_TYPE, type
        });

        // The form's resourceName comes from getFileName while the part's file name comes from
        // this path through getTargetFileName, so the two are set independently.
        mFile = new File(resource.getAbslutePath());
        mListener = listener;
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected String getTargetFileName() {
        return mFile.getName();
    }

    @Override
    protected String getTargetFileParamName() {
        return NAME_RESOURCE;
    }

    @Override
    protected GroupResourceUploadResult handleResponse(String response) throws Exception {
        // Declared to throw Exception so that any parse failure from fromJson passes to the base
        // request.
        return GroupResourceUploadResult.fromJson(response);
    }

}
