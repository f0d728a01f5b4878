/*
 * Parses a file-comment response: each element of "list" becomes a FileComment, and "totalNum"
 * records how many comments exist in all.
 */
package com.youdao.note.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncFileCommentData extends BaseData {
    private static final long serialVersionUID = -1986700286532591267L;

    private static final String NAME_LIST = "list";
    private static final String NAME_TOTAL_NUM = "totalNum";
    private final List<FileComment> mCommentList = new ArrayList<FileComment>();

    private int mTotalNum = 0;
    private int mLimitNum = 500;

    public boolean hasMore() {
        // Compares the server's total with a fixed limit of 500; for example, totalNum 620 means
        // more remain, while exactly 500 does not.
        return mTotalNum > mLimitNum;
    }

    public List<FileComment> getComments() {
        return mCommentList;
    }

    public static SyncFileCommentData fromJsonString(String jsonStr) throws JSONException {
        SyncFileCommentData syncFilcCommentData = new SyncFileCommentData();
        JSONObject jsonObject = new JSONObject(jsonStr);
        JSONArray jsonArray = jsonObject.getJSONArray(NAME_LIST);
        JSONObject commentObject;
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            commentObject = jsonArray.getJSONObject(i);
            syncFilcCommentData.mCommentList.add(FileComment.fromJsonObject(commentObject));
        }

        // Read after the list, so a missing totalNum throws and the comments already parsed are
        // discarded along with the object.
        syncFilcCommentData.mTotalNum = jsonObject.getInt(NAME_TOTAL_NUM);

        return syncFilcCommentData;
    }
}
