/*
 * Lists revisions of a group note through the same listFileRevision call used for file revisions.
 * It adds an includeCurrentRevision form field and parses each array element into a GroupNoteMeta.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGroupNoteRevisionTask extends FormPostHttpRequest<List<GroupNoteMeta>> {

    public ListGroupNoteRevisionTask(long groupID, long fileID, boolean includeCurrentRevision) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s", groupID, fileID), "listFileRevision", null),
                new Object[]{ "includeCurrentRevision", includeCurrentRevision });
    }

    @Override
    protected List<GroupNoteMeta> handleResponse(String str) throws JSONException {
        JSONObject object;
        // The result keeps the server's order. A body that is not an array, or an element that is
        // not an object, throws JSONException. An empty array yields an empty list.
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<GroupNoteMeta> groupNoteMetaList = new ArrayList<GroupNoteMeta>(length);
        for (int i = 0; i < length; ++i) {
            object = array.getJSONObject(i);
            groupNoteMetaList.add(GroupNoteMeta.fromJsonObject(object));
        }
        return groupNoteMetaList;
    }
}
