/*
 * Parses one per-group search hit from server JSON into the matching local Group, a description
 * line and a hit count. GlobalSearchData builds these and drops the ones whose group is not found
 * locally.
 */
package com.youdao.corp.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个小组里的搜索结果汇总：小组、第一条命中的内容和命中条数。
 * 任务的内容末尾带着 "#" 和勾选状态，例如 "buy milk#2"。
 */
public class GlobalSearchChildData {
    private static final String NAME_GROUP_ID = "groupId";
    private static final String NAME_CONTENT = "content";
    private static final String NAME_TOTAL = "total";
    private static final String NAME_STATUS = "status";

    private Group mGroup;
    private String mDescription = "";
    private int mSerachNum;

    public static GlobalSearchChildData fromJsonObject(JSONObject jo, int type) throws JSONException {
        GlobalSearchChildData data = new GlobalSearchChildData();
        // groupId is required, since getLong throws JSONException when it is absent. The Group is
        // looked up in the local data source and may be null.
        data.mGroup = YNoteApplication.getInstance().getDataSource().getGroupById(jo.getLong(NAME_GROUP_ID));
        data.mDescription = jo.optString(NAME_CONTENT);
        // Only task results (type 4) get the status suffix, and a missing status appends "#0".
        if (type == 4) {
            data.mDescription = data.mDescription + "#" + jo.optInt(NAME_STATUS);
        }
        data.mSerachNum = jo.optInt(NAME_TOTAL);
        return data;
    }

    public Group getGroup() {
        return mGroup;
    }

    public void setGroup(Group group) {
        mGroup = group;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getSerachNum() {
        return mSerachNum;
    }
}
