/*
 * Lists the revisions of one group file and turns each element of the JSON array reply into a
 * GroupFileMeta, preserving server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGroupFileRevisionTask extends FormPostHttpRequest<List<GroupFileMeta>> {

    public ListGroupFileRevisionTask(long groupID, long fileID) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s", groupID, fileID), "listFileRevision", null));
    }

    @Override
    protected List<GroupFileMeta> handleResponse(String str) throws JSONException {
        JSONObject object;
        // A body that is not an array, or an element that is not an object, throws JSONException
        // and discards the partial list. An empty array gives an empty list. The list is presized
        // to the array length.
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<GroupFileMeta> groupFileMetaList = new ArrayList<GroupFileMeta>(length);
        for (int i = 0; i < length; ++i) {
            object = array.getJSONObject(i);
            groupFileMetaList.add(GroupFileMeta.fromJsonObject(object));
        }
        return groupFileMetaList;
    }
}
