/*
 * Parses one JSON page of updated group files. The values array becomes a list of GroupFileMeta,
 * while the truncated flag, last entry id and last update time describe where the page ends.
 */
package com.youdao.note.data;

import com.youdao.note.data.group.GroupFileMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFileSyncData extends BaseData implements Serializable {
    private static final long serialVersionUID = 936411817182584518L;
    
    private static final String NAME_ENTRY_LIST = "values";
    private static final String NAME_GROUP_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String NAME_GROUP_LAST_ENTRY_ID = "lastEntryId";
    private static final String NAME_HAS_NEXT = "truncated";
    
    
    /**
     * getUpdatedDocs returns this list itself, so callers that change it change this object.
     */
    private final List<GroupFileMeta> mUpdatedDocs = new ArrayList<>();
    private long mLastUpdateTime = 0;
    private long mLastEntryId = 0;
    private boolean mHasNext = false;
    
    public int size() {
        return mUpdatedDocs.size();
    }
    
    /**
     * 获取最后的Entry id，如果{@link #hasNext()} = false，则返回0
     */
    public long getLastEntryIdIfHasNext() {
        // For example, truncated false with lastEntryId 42 returns 0.
        return mHasNext ? mLastEntryId : 0;
    }
    
    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }
    
    public List<GroupFileMeta> getUpdatedDocs() {
        return mUpdatedDocs;
    }
    
    public boolean hasNext() {
        return mHasNext;
    }
    
    /**
     * Only the values array is required; truncated, lastEntryId and lastUpdateTime fall back to
     * false, 0 and 0 when absent.
     */
    public static GroupFileSyncData fromJsonString(String json) throws JSONException {
        GroupFileSyncData groupDocMetaData = new GroupFileSyncData();
        JSONObject jsonObj = new JSONObject(json);
        JSONArray arrayId = jsonObj.getJSONArray(NAME_ENTRY_LIST);
        
        groupDocMetaData.mHasNext = jsonObj.optBoolean(NAME_HAS_NEXT);
        groupDocMetaData.mLastEntryId = jsonObj.optLong(NAME_GROUP_LAST_ENTRY_ID);
        groupDocMetaData.mLastUpdateTime = jsonObj.optLong(NAME_GROUP_LAST_UPDATE_TIME);
        int len = arrayId.length();
        // Items are parsed in order. An element that is not a JSON object makes getJSONObject
        // throw, which abandons the whole page.
        for (int i = 0; i < len; i++) {
            GroupFileMeta groupJsonMeta = GroupFileMeta.fromJsonObject(arrayId.getJSONObject(i));
            groupDocMetaData.mUpdatedDocs.add(groupJsonMeta);
        }
        return groupDocMetaData;
    }
}
