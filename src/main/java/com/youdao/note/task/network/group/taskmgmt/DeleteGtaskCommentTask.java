/*
 * Removes a comment from a group task by calling the remove action on that comment's path. The
 * comment the server returns is then stored locally.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.taskmgmt.GtaskComment;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGtaskCommentTask extends GroupTasksApiRequestTask<GtaskComment> {
    public DeleteGtaskCommentTask(GtaskComment comment) {
        // For example, task 7 with comment 12 gives the path task/7/comment/12.
        super(comment.getGroupId(), String.format("task/%s/comment",comment.getTaskId()) + "/" + comment.getId(),
                "remove",
                null);
    }

    @Override
    protected GtaskComment handleResponse(String response) throws JSONException {
        // There is no catch here, so bad JSON throws JSONException to the caller.
        GtaskComment gtaskComment = GtaskComment.fromJsonObject(new JSONObject(response));
        YNoteApplication.getInstance().getDataSource().insertOrUpdateGtaskComment(gtaskComment);
        return gtaskComment;
    }
}
