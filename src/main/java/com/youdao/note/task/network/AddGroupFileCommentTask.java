/*
 * Posts a new comment on a group file and parses the server's JSON reply into a GroupFileComment.
 * The path is built from the comment's group id and file id. The form fields carry its parent id,
 * its content and a targets string.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupFileCommentTask extends FormPostHttpRequest<GroupFileComment> {

    private static final String NAME_CONTENT = "content";
    private static final String NAME_TARGETS = "targets";
    private static final String NAME_REPLY_ID = "replyId";

    public AddGroupFileCommentTask(GroupFileComment comment, String targets) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s/comment", comment.getGroupId(), comment.getFileID()),
                "add", null),
                new Object[] {
                        NAME_REPLY_ID, comment.getParentId(),
                        NAME_CONTENT, comment.getContent(),
                        NAME_TARGETS, targets
                }
        );
    }

    @Override
    protected GroupFileComment handleResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return GroupFileComment.fromJsonObject(object);
    }
}
