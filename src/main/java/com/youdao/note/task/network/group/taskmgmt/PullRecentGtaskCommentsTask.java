/*
 * Lists the comments on a group task with the list action on task/<taskId>/comment. It pages
 * either by a last-seen comment id or by page number, and parses the JSON array reply into
 * GtaskComment objects without saving them.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.data.group.taskmgmt.GtaskComment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullRecentGtaskCommentsTask extends GroupTasksApiRequestTask<List<GtaskComment>> {
    /**
     * This overload differs from the next one only in the type of the third parameter. A long
     * argument, such as 3L, selects lastId paging, while an int argument, such as 3, selects
     * pageNum paging.
     */
    public PullRecentGtaskCommentsTask(long groupId, long taskId, long lastId, int pageSize) {
        super(groupId,
                String.format("task/%s/comment",taskId),
                "list",
                new Object[]{NAME_LAST_ID, lastId, NAME_PAGE_SIZE, pageSize});
    }

    /**
     * pageSize is sent with both paging styles.
     */
    public PullRecentGtaskCommentsTask(long groupId, long taskId, int pageNum, int pageSize) {
        super(groupId,
                String.format("task/%s/comment", taskId),
                "list",
                new Object[]{NAME_PAGE_NUM, pageNum, NAME_PAGE_SIZE, pageSize});
    }

    @Override
    protected List<GtaskComment> handleResponse(String response) throws Exception {
        List<GtaskComment> gtaskCommentList = null;
        try {
            JSONArray jsonArray = new JSONArray(response);
            gtaskCommentList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                GtaskComment gtaskComment = GtaskComment.fromJsonObject(jsonObject);
                gtaskCommentList.add(gtaskComment);
            }

        } catch (JSONException e) {
            // A single malformed element makes the whole page null, while an empty array gives an
            // empty list.
            gtaskCommentList = null;
            e.printStackTrace();
        }
        return gtaskCommentList;
    }

    private static final String NAME_LAST_ID = "lastId";
    private static final String NAME_PAGE_NUM = "pageNum";
    private static final String NAME_PAGE_SIZE = "pageSize";
}
