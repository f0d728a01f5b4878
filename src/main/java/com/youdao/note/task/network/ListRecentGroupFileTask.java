/*
 * Requests one page of a group's file list, positioned by the last update time and last entry id
 * already seen, and hands the whole reply body to GroupFileSyncData for parsing.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.GroupFileSyncData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

/**
 * 拉去群最近的文章列表请求任务
 */

public class ListRecentGroupFileTask extends FormPostHttpRequest<GroupFileSyncData> {
    private static final String NAME_GROUP_LAST_ENTRY_ID = "lastEntryId";
    private static final String NAME_GROUP_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String NAME_LIMIT = "limit";
    /**
     * Public page size; the constructor takes its own limit argument and does not read this
     * constant.
     */
    public static final int LIMIT_NUM = 500;

    public ListRecentGroupFileTask(long groupId, long lastUpateTime, long lastEntryId, int limit) {

        // The constructor takes the time before the entry id, and the pairs are sent in that same
        // order followed by the limit.
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file", groupId), "syncFileByPage",
                null), new Object[]{
                NAME_GROUP_LAST_UPDATE_TIME, lastUpateTime,
                NAME_GROUP_LAST_ENTRY_ID, lastEntryId,
                NAME_LIMIT ,limit
        });
    }

    @Override
    protected GroupFileSyncData handleResponse(String content) throws JSONException {

       return GroupFileSyncData.fromJsonString(content);
    }
}
