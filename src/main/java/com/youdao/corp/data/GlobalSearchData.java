/*
 * Parses one category of a multi-search response into a typed result list and keeps a per-category
 * expand flag for the UI. Member results (type 2) become GlobalSearchMemberEntry items. Every
 * other type becomes GlobalSearchChildData items, each kept only when its group exists in the
 * local database.
 */
package com.youdao.corp.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一类搜索结果：搜索类型（1 小组，2 成员，3 文件，4 任务，5 消息，6 评论）和它的结果列表。
 * 成员的结果是 GlobalSearchMemberEntry，其余类型是按小组汇总的 GlobalSearchChildData。
 */
public class GlobalSearchData {
    private static final String NAME_VALUE = "value";

    private int mSearchType;
    /**
     * The element type depends on mSearchType, so readers must cast according to getSearchType.
     */
    private List<?> mSearchDataChildList;
    // 为 true 时折叠，只显示前几条
    private boolean mIsShowMore = true;

    /**
     * 解析 search/multi 的返回：value 数组里每一项是一条结果。
     */
    public static GlobalSearchData handleResponse(JSONObject jsonObject, int type) throws JSONException {
        GlobalSearchData data = new GlobalSearchData();
        data.mSearchType = type;
        // A missing value array yields an empty list rather than null.
        JSONArray array = jsonObject.optJSONArray(NAME_VALUE);
        int len = array == null ? 0 : array.length();
        if (type == 2) {
            List<GlobalSearchMemberEntry> members = new ArrayList<GlobalSearchMemberEntry>(len);
            for (int i = 0; i < len; i++) {
                // A malformed element throws JSONException out of this method, which discards the
                // whole category.
                members.add(GlobalSearchMemberEntry.fromJsonObject(array.getJSONObject(i)));
            }
            data.mSearchDataChildList = members;
        } else {
            List<GlobalSearchChildData> children = new ArrayList<GlobalSearchChildData>(len);
            for (int i = 0; i < len; i++) {
                GlobalSearchChildData child = GlobalSearchChildData.fromJsonObject(array.getJSONObject(i), type);
                // Hits for groups that are not in the local database are dropped, so the list can
                // be shorter than the array.
                if (child.getGroup() != null) {
                    children.add(child);
                }
            }
            data.mSearchDataChildList = children;
        }
        return data;
    }

    /**
     * Unknown types map to an empty name.
     */
    public static String getChildTypeName(int type) {
        switch (type) {
            case 1:
                return "小组";
            case 2:
                return "成员";
            case 3:
                return "文件";
            case 4:
                return "任务";
            case 5:
                return "消息";
            case 6:
                return "评论";
            default:
                return "";
        }
    }

    public String getSearchDataName() {
        return getChildTypeName(mSearchType);
    }

    public int getSearchType() {
        return mSearchType;
    }

    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    public List<?> getSearchDataChildList() {
        return mSearchDataChildList;
    }

    public void setSearchDataChildList(List<?> list) {
        mSearchDataChildList = list;
    }

    public int getSearchDataChildCount() {
        return mSearchDataChildList == null ? 0 : mSearchDataChildList.size();
    }

    public boolean isShowMore() {
        return mIsShowMore;
    }

    public void setIsShowMore(boolean isShowMore) {
        mIsShowMore = isShowMore;
    }
}
