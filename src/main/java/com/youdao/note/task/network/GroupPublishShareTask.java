/*
 * Posts a share request for one group file and turns the JSON reply into a PublishShareResult
 * tagged with the caller's request code. The "url" field is read leniently: if it is missing or
 * the body is not JSON, the error is logged and the result carries a null share id instead of
 * failing.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class GroupPublishShareTask extends FormPostHttpRequest<PublishShareResult> {

    /**
     * Tag copied unchanged into each result, so a caller can match a reply to the request that
     * produced it.
     */
    private int mRequestCode;

    public GroupPublishShareTask(GroupFileMeta groupFileMeta, int requestCode) {
        // The path puts the group id first and then the file id; for example, group 12 and file 34
        // give "group/12/share/34".
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/share/%s", groupFileMeta.getGroupID(), groupFileMeta.getFileID()), "share", null));
        mRequestCode = requestCode;
    }

    @Override
    protected PublishShareResult handleResponse(String str) throws Exception {
        L.d(this, "note publish share response is " + str);
        String shareUrlId = null;
        try {
            shareUrlId = new JSONObject(str).getString("url");
        } catch (Exception e) {
            L.e(GroupPublishShareTask.class, "failed to parse shared url", e);
        }
        return new PublishShareResult(mRequestCode, shareUrlId);
    }

    /**
     * 笔记使用分享回调
     */
    public interface GroupPublishShareRequestCallback {

        void onPublishShareFinished(PublishShareResult result);
    }
}
