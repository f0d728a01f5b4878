/*
 * Pulls one page of synced entries after lastId from the personal sync endpoint and parses the
 * reply into SyncData. limit caps the page, baseVersion is sent as given, and filter takes the
 * values 0, 1 and 2 defined by the FILTER constants here.
 */
package com.youdao.note.task.network.ydoc;

import com.youdao.note.data.SyncData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class PullYDocTask extends FormPostHttpRequest<SyncData> {
    private static final String NAME_LAST_ID = "lastId";
    private static final String NAME_LIMIT = "limit";
    private static final String NAME_BASE_VERSION = "baseVersion";
    private static final String NAME_PURGE_ROOT = "purgeRoot";
    private static final String NAME_FILTER = "filter";

    public static final int LIMIT_NUM = 1000;

    /**
     * The constructor never checks filter, so a value outside 0 to 2 is sent unchanged.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_DIR = 1;
    public static final int FILTER_FILES = 2;

    public PullYDocTask(String id, int baseVersion, long limit, int filter) {
        // purgeRoot is always sent as true by this task. limit is a long here, unlike the int
        // limits of the share pull tasks.
        super(NetworkUtils.getYNoteAPI("personal/sync", "pull", null),
                new Object[] {NAME_LAST_ID, id,
                              NAME_BASE_VERSION, baseVersion,
                              NAME_LIMIT, limit,
                              NAME_PURGE_ROOT, true,
                              NAME_FILTER, filter});
    }

    @Override
    protected SyncData handleResponse(String response) throws Exception {
        return SyncData.fromJsonString(response);
    }
}
