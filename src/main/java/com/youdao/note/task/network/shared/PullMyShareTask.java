/*
 * Pulls the user's own shares changed since lastTime, at most limit entries, and parses them into
 * ShareData.
 */
package com.youdao.note.task.network.shared;

import com.youdao.note.data.ShareData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class PullMyShareTask extends FormPostHttpRequest<ShareData> {
    private final static String NAME_LAST_TIME = "lastTime";
    private final static String NAME_LIMIT = "limit";

    /**
     * A page size for callers. The constructor never reads it, so limit must always be passed
     * explicitly.
     */
    public static final int LIMIT_NUM = 1000;

     public PullMyShareTask(long lastTime, int limit) {
        super(NetworkUtils.getYNoteAPI("personal/myshare", "pull", null),
                new Object[]{NAME_LAST_TIME, lastTime, NAME_LIMIT, limit});
    }

    @Override
    protected ShareData handleResponse(String response) throws Exception {
        return ShareData.fromJsonString(response);
    }
}
