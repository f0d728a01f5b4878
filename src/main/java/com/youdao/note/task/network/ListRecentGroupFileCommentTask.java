/*
 * Fetches the comments on one group file created after a given time and returns them as
 * GroupFileComment objects in the order the server lists them. The constructor builds the sync URL
 * and the single form field, and handleResponse parses the reply array.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉去群文件最近的评论请求任务
 */

public class ListRecentGroupFileCommentTask extends FormPostHttpRequest<List<GroupFileComment>> {


    private static final String NAME_LAST_CREATE_TIME = "lastCreateTime";

    public ListRecentGroupFileCommentTask(long groupId, long fileId, long lastCreateTime) {
        // Both ids go into the path, so group 7 and file 15 give "group/7/file/15/comment".
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s/comment", groupId,fileId), "sync", null), new Object[] {
                NAME_LAST_CREATE_TIME, lastCreateTime,
        });
    }





    @Override
    protected List<GroupFileComment> handleResponse(String content) throws JSONException {
        // The body must be a JSON array of objects; an empty array gives an empty list.
        JSONArray jsonArray=new JSONArray(content);
        int size=jsonArray.length();
        List<GroupFileComment> fileComments=new ArrayList<GroupFileComment>(size);
        JSONObject json;
        for(int i=0;i<size;i++){
            json=jsonArray.getJSONObject(i);
            fileComments.add(GroupFileComment.fromJsonObject(json));
        }
        return fileComments;
    }
}
