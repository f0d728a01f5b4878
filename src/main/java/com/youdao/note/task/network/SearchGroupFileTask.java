/*
 * Searches a group's files by keyword and returns the matches. Each reply element is parsed either
 * as a plain group file or as a group note, based on its domain. One constructor pages by a start
 * time and the other omits it.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchGroupFileTask extends FormPostHttpRequest<List<GroupFileMeta>> {

    private static final String NAME_KEYWORD = "keyword";
    private static final String NAME_START = "start";
    private static final String NAME_ROWS = "rows";

    public SearchGroupFileTask(long groupId, String keyword, long startTime, int maxResult) {
        // The search target is already part of the path string, so no method name is passed to
        // getYNoteAPI.
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/search?target=file", groupId), null, null),
                new Object[]{NAME_KEYWORD, keyword, NAME_START, startTime, NAME_ROWS, maxResult});
    }

    /**
     * This form omits "start", leaving the starting point to the server.
     */
    public SearchGroupFileTask(long groupId, String keyword, int maxResult) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/search?target=file", groupId), null, null),
                new Object[]{NAME_KEYWORD, keyword, NAME_ROWS, maxResult});
    }

    @Override
    protected List<GroupFileMeta> handleResponse(String json) throws Exception {
        // The reply is a top-level JSON array. An empty array yields an empty list.
        JSONArray jsonArray = new JSONArray(json);
        int len = jsonArray.length();
        List<GroupFileMeta> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            // "domain" is required; getInt throws for an element without it, and the whole search
            // fails.
            int domain = jo.getInt("domain");
            GroupFileMeta groupFile;
            // Domains 1 and 2 are parsed as plain group files, the rest as group notes
            if (domain == GroupFileMeta.DOMAIN_FILE || domain == GroupFileMeta.DOMAIN_TABLE) {
                groupFile = GroupFileMeta.fromJsonObject(jo);
            } else {
                // Notes are stored in the same list under the GroupFileMeta type, so callers tell
                // the two apart by runtime type.
                groupFile = GroupNoteMeta.fromJsonObject(jo);
            }
            list.add(groupFile);
        }
        return list;
    }

}
