/*
 * Announces a batch upload of fileNum files under batchId to the group's "file" path with method
 * "batchUpload". Here the batch id and file count go to getYNoteAPI's third argument and no form
 * array is passed to super. The reply body is ignored and true is returned.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class StartBatchUploadGroupFileTask extends FormPostHttpRequest<Boolean> {
    
    private static final String NAME_BATCH_ID = "batchId";
    private static final String NAME_FILE_NUM = "fileNum";

    public StartBatchUploadGroupFileTask(long groupId, long batchId, int fileNum) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/file", groupId), "batchUpload",
                new Object[] {
                        NAME_BATCH_ID, batchId,
                        NAME_FILE_NUM, fileNum,
                } ));
    }

    @Override
    protected Boolean handleResponse(String noteContent) throws Exception {
        return true;
    }

}
