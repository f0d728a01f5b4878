/*
 * Sends a keyword search over the user's documents as a form POST and turns the reply into a list
 * of hits. The reply is a JSON array whose element 1 holds the results; each result gives a
 * directory flag, a title and a slash-separated path, and the last two path segments become the
 * entry id and the parent id.
 */
package com.youdao.note.task.network.ydoc;

import android.text.TextUtils;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.YdocSearchInfo;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YDocSearchTask extends FormPostHttpRequest<List<YdocSearchInfo>> {

    private static final int DEFAULT_LENGTH = 300;

    public YDocSearchTask(String kw, String parentId) {
        // A null parent is sent as an empty string; the other arguments are fixed to 0, -1, -1,
        // -1, -1, 0, 300 and false.
        this(kw, parentId == null ? "" : parentId, 0, -1, -1, -1, -1, 0, DEFAULT_LENGTH, false);
    }

    protected YDocSearchTask(String kw, String parentId, int m, long cb, long ce, long mb, long me, int b, int l, boolean thin) {
        super(NetworkUtils.getYNoteAPI("personal/search", "search", null),
                new Object[]{"kw", kw, "parentId", parentId, "m", m, "cb", cb, "ce", ce, "mb", mb, "me", me, "b", b, "l", l, "thin", thin});

    }

    @Override
    protected List<YdocSearchInfo> handleResponse(String response) throws Exception {
        JSONArray jsonArray = new JSONArray(response);

        List<YdocSearchInfo> results = new ArrayList<>();

        JSONArray resultArray = (JSONArray) jsonArray.get(1);

        int length = resultArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = (JSONObject) resultArray.get(i);

            YdocSearchInfo searchInfo = new YdocSearchInfo();
            searchInfo.isDir = BaseData.toBool(object, "dr");
            searchInfo.name = object.getString("tl");

            String[] pathList = TextUtils.split(object.getString("p"), "/");
            searchInfo.entryId = pathList[pathList.length - 1];
            // A path such as "/abc" splits into "" and "abc", so its empty second-to-last segment
            // makes the parent the root directory id.
            searchInfo.parentId = TextUtils.isEmpty(pathList[pathList.length - 2]) ? YdocUtils.getRootDirID() : pathList[pathList.length - 2];
            results.add(searchInfo);
        }
        return results;
    }
}
