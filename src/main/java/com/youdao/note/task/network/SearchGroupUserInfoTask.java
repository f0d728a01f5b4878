/*
 * Looks up users by keyword and returns the matches as GroupUserMeta objects. The two constructors
 * choose between a general search and a prefix search limited to one group.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGroupUserInfoTask extends FormPostHttpRequest<List<GroupUserMeta>> {

    private static final String NAME_KEYWORD = "kw";
    private static final String NAME_PREFIX = "prefix";
    private static final String NAME_GID = "groupId";

    public SearchGroupUserInfoTask(String keyWord) {
        // General search: the keyword is sent as "kw" to the search endpoint.
        super(NetworkUtils.getYNoteAPI("self/other", "search", null), new Object[] {NAME_KEYWORD, keyWord});
    }

    public SearchGroupUserInfoTask(String keyword, long groupID) {
        // Prefix search: the keyword is sent as "prefix", along with the group id, to
        // searchPrefix.
        super(NetworkUtils.getYNoteAPI("self/other", "searchPrefix", null),
                new Object[] {NAME_PREFIX, keyword, NAME_GID, groupID});
    }

    @Override
    protected List<GroupUserMeta> handleResponse(String json) throws JSONException {
        // The reply is a JSON array, and each element is parsed in order.
        JSONArray jsonArray = new JSONArray(json);
        int len = jsonArray.length();
        List<GroupUserMeta> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            GroupUserMeta groupUserMeta = GroupUserMeta.fromJsonObject(jo);
            list.add(groupUserMeta);
        }
        return list;
    }

}
