/*
 * Asks the server to delete shared entries named in a single entryIds form field, and reports
 * success as a plain true.
 */
package com.youdao.note.task.network.shared;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class DeleteSharedFileTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_ENTRY_IDS = "entryIds";

    public DeleteSharedFileTask(String entryIds) {
        super(NetworkUtils.getYNoteAPI("personal/myshare", "delete", null),
                new Object[] {NAME_ENTRY_IDS, entryIds});
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        // The body is never read, so reaching this handler is taken as success.
        return true;
    }
}
