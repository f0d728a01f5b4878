/*
 * Posts an entry's id as fileId to the share check endpoint and returns whether the reply body is
 * the word true.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class CheckHasPasswordChildTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_FILEID = "fileId";

    public CheckHasPasswordChildTask(YDocEntryMeta entryMeta) {
        super(NetworkUtils.getYNoteAPI("personal/share", "check", null),
                new Object[] {NAME_FILEID, entryMeta.getEntryId()});
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        // Case is ignored but whitespace is not trimmed, so "TRUE" counts while " true" or a JSON
        // object reads as false.
        return "true".equalsIgnoreCase(response);
    }

}
