/*
 * Tells the server that a batch delete of fileNum files, identified by batchId, is starting in the
 * given group. It sends both values as form fields to the group's "file" path with method
 * "batchDelete". The reply body is ignored and true is returned.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class StartBatchDeleteGroupFileTask extends FormPostHttpRequest<Boolean> {
    
    private static final String NAME_BATCH_ID = "batchId";
    private static final String NAME_FILE_NUM = "fileNum";

    public StartBatchDeleteGroupFileTask(long groupId, long batchId, int fileNum) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file", groupId), "batchDelete", null),
                new Object[] {
                        NAME_BATCH_ID, batchId,
                        NAME_FILE_NUM, fileNum,
                } );
    }

    @Override
    protected Boolean handleResponse(String noteContent) throws Exception {
        return true;
    }

}
