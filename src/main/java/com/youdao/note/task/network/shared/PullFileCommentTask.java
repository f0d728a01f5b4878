/*
 * Fetches a page of comments for one shared file and parses the reply into SyncFileCommentData.
 * Paging is driven by lastModifyTime and limit, and LIMIT_NUM is a page size that callers can pass
 * in.
 */
package com.youdao.note.task.network.shared;

import com.youdao.note.data.SyncFileCommentData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class PullFileCommentTask extends FormPostHttpRequest<SyncFileCommentData> {
    private static final String NAME_SHARE_KEY = "shareKey";
    private static final String NAME_LAST_MODIFY_TIME = "lastModifyTime";
    private static final String NAME_LIMIT = "limit";
    private static final String NAME_IS_MY_SHARE = "isMyShare";

    /**
     * The constructor does not apply this value itself, so callers must pass it as limit.
     */
    public static final int LIMIT_NUM = 500;

    public PullFileCommentTask(String fileId, String shareKey, boolean isMyShare, long lastModifyTime, int limit) {
        // Unlike the other tasks here, every parameter goes to getYNoteAPI together with the path
        // and the "sync" method. No separate form-field array is given to the superclass.
        super(NetworkUtils.getYNoteAPI(String.format("personal/share/fileId/%s/comment", fileId), "sync",
                                       new Object[] {NAME_SHARE_KEY, shareKey, NAME_IS_MY_SHARE, isMyShare,
                                                     NAME_LAST_MODIFY_TIME, lastModifyTime, NAME_LIMIT, limit} ));
    }

    @Override
    protected SyncFileCommentData handleResponse(String response) throws Exception {
        return SyncFileCommentData.fromJsonString(response);
    }
}
