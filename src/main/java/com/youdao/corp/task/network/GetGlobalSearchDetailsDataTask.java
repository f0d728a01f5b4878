/*
 * Posts a paged, group-scoped search for one kind of result and turns the reply's "value" array
 * into a list of entry objects. The numeric type is used twice: the constructor maps it to the
 * request's target string, and handleResponse switches on it to pick the parser for each element.
 * Both must therefore follow the same numbering: 3 file, 4 task, 5 message, 6 comment.
 */
package com.youdao.corp.task.network;

import com.youdao.corp.data.GlobalSearchCommentEntry;
import com.youdao.corp.data.GlobalSearchFileEntry;
import com.youdao.corp.data.GlobalSearchMessageEntry;
import com.youdao.corp.utils.SearchUtils;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGlobalSearchDetailsDataTask extends FormPostHttpRequest<List<Object>> {
    private static final String TARGET = "target";
    private static final String KEYWORD = "keyword";
    private static final String PAGE_NUM = "pageNum";
    private static final String GROUPID = "groupId";
    private static final String NAME_VALUE = "value";
    /**
     * Kept only to choose the element parser in handleResponse.
     */
    private int mType;


    public GetGlobalSearchDetailsDataTask(int type, String keyword, long groupId, int pageNum) {
        super(NetworkUtils.getYNoteAPI("search", null, null),
                TARGET, SearchUtils.getSearchTargetByType(type),
                KEYWORD, keyword,
                GROUPID, groupId,
                PAGE_NUM, pageNum);
        mType = type;
    }

    @Override
    protected List<Object> handleResponse(String content) throws Exception {
        List<Object> list = new ArrayList<>();
        JSONObject object = new JSONObject(content);
        // A missing or non-array "value" makes getJSONArray throw, so the request fails instead of
        // returning an empty list.
        JSONArray array = object.getJSONArray(NAME_VALUE);
        if (array != null) {
            int len = array.length();
            // Types outside 3 to 6, such as 1 (group) or 2 (member), match no case and return an
            // empty list even when the array has items.
            switch (mType) {
                case 3: // file
                    for(int i=0; i<len; i++){
                        list.add(GlobalSearchFileEntry.fromJsonObject(array.getJSONObject(i)));
                    }
                    break;
                case 4: // task
                    for(int i=0; i<len; i++){
                        list.add(GtaskMeta.fromJsonObject(array.getJSONObject(i)));
                    }
                    break;
                case 5: // message
                    for(int i=0; i<len; i++){
                        list.add(GlobalSearchMessageEntry.fromJsonObject(array.getJSONObject(i)));
                    }
                    break;
                case 6: // comment
                    for(int i=0; i<len; i++){
                        list.add(GlobalSearchCommentEntry.fromJsonObject(array.getJSONObject(i)));
                    }
                    break;
            }
        }
        return list;
    }

}
