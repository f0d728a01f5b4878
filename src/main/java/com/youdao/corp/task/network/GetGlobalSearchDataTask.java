/*
 * Posts a search keyword to the multi-target search endpoint, with the target string chosen from
 * the numeric type, and parses the JSON reply into a GlobalSearchData; the type is kept because
 * the parser receives it too.
 */
package com.youdao.corp.task.network;

import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.utils.SearchUtils;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class GetGlobalSearchDataTask extends FormPostHttpRequest<GlobalSearchData> {
    private static final String TARGET = "target";
    private static final String KEYWORD = "keyword";
    private int mType;


    public GetGlobalSearchDataTask(int type, String keyword) {
        super(NetworkUtils.getYNoteAPI("search/multi", null, null),
                TARGET, SearchUtils.getSearchTargetByType(type),
                KEYWORD, keyword);
        mType = type;
    }

    @Override
    protected GlobalSearchData handleResponse(String content) throws Exception {
        // A reply that is not a valid JSON object makes this constructor throw, and the exception
        // leaves handleResponse.
        JSONObject jsonObject = new JSONObject(content);
        GlobalSearchData globalSearchData = GlobalSearchData.handleResponse(jsonObject, mType);
        return globalSearchData;
    }

}
