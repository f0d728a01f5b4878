/*
 * Fetches one group file's metadata, optionally for a specific version, and parses the JSON reply
 * into a GroupFileMeta.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupFileMetaTask extends FormPostHttpRequest<GroupFileMeta> {

    public GetGroupFileMetaTask(long groupId, String fileId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s", groupId, fileId), "getFile", null));
    }

    /**
     * Uses the same endpoint as the unversioned constructor; the version is sent as a single
     * name/value form argument after the URL.
     */
    public GetGroupFileMetaTask(long groupId, String fileId, int version) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s", groupId, fileId), "getFile", null),
                "version", version);
    }

    @Override
    protected GroupFileMeta handleResponse(String json) throws JSONException {
        // A malformed reply surfaces as JSONException from this method.
        JSONObject object = new JSONObject(json);
        GroupFileMeta fileMeta = GroupFileMeta.fromJsonObject(object);
        return fileMeta;
    }
}
