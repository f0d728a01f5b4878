/*
 * Deletes one comment on a group file, addressing the comment by its group, file and comment ids
 * in the request path.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class RemoveGroupFileCommentTask extends FormPostHttpRequest<Boolean> {

    public RemoveGroupFileCommentTask(GroupFileComment comment) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s/comment/%s",
                comment.getGroupId(), comment.getFileID(), comment.getId()), "remove", null));
    }

    @Override
    protected Boolean handleResponse(String json) throws JSONException {
        // The reply body is ignored, so any response that reaches handleResponse counts as a
        // successful removal.
        return true;
    }
}
