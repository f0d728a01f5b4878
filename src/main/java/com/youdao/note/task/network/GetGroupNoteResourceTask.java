/*
 * Downloads one version of a group note resource, sending the requested width and height, and
 * saves it to a file path.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.utils.network.NetworkUtils;

public class GetGroupNoteResourceTask extends GetResourceTask {

    public GetGroupNoteResourceTask(long groupId, IResourceMeta meta, int width, int height) {
        // Without an explicit path, the file is saved to the data source's resource path for this
        // meta.
        this(groupId, meta, YNoteApplication.getInstance().getDataSource().getResourcePath(meta), width, height);
    }

    public GetGroupNoteResourceTask(long groupId, IResourceMeta meta, String savedPath, int width, int height) {
        // The group ID, resource ID and version all go into the URL path; only w and h are sent as
        // form arguments.
        super(meta,
                NetworkUtils.getYNoteAPI(String.format("group/%s/noteresource/%s/version/%s",
                                groupId, meta.getResourceId(), meta.getVersion()),
                        "get-resource", null),
                new Object[] {
                        "w", width,
                        "h", height
                }, savedPath);
    }
}
