/*
 * Posts a new comment on a group task with the add action. It sends the content, the parent
 * comment id as replyId, the targets string and sync=false, then returns the parsed comment
 * without storing it locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtaskComment;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGtaskCommentTask extends GroupTasksApiRequestTask<GtaskComment> {
    public SendGtaskCommentTask(GtaskComment comment, String targets) {
        super(comment.getGroupId(),
                String.format("task/%s/comment",comment.getTaskId()),
                "add",
                new Object[]{NAME_CONTENT, comment.getContent(),
                NAME_REPLY_ID, comment.getParentId(),
                NAME_TARGETS, targets,
                NAME_SYNC, false});
    }

    @Override
    protected GtaskComment handleResponse(String response) throws JSONException {
        // There is no catch here, so malformed JSON throws JSONException to the caller.
        return GtaskComment.fromJsonObject(new JSONObject(response));
    }

    private static final String NAME_CONTENT = "content";
    private static final String NAME_REPLY_ID = "replyId";
    private static final String NAME_TARGETS = "targets";
    private static final String NAME_SYNC = "sync";
}
