/*
 * Copies a shared file into a target directory in the user's own space and reports true once the
 * request completes.
 */
package com.youdao.note.task.network.shared;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class SaveSharedFileTask extends FormPostHttpRequest<Boolean>{

    /**
     * The wire names differ from the Java names: the entry id is sent as fileId and the target
     * directory as parentId.
     */
    private static final String NAME_ENTRY_ID = "fileId";
    private static final String NAME_TARGET_DIR_ID = "parentId";

    public SaveSharedFileTask(String entryId, String targetDirId) {
        super(NetworkUtils.getYNoteAPI("personal/share", "copy", null),
                new Object[] {NAME_ENTRY_ID, entryId,
                              NAME_TARGET_DIR_ID, targetDirId});
    }

    public SaveSharedFileTask(String entryId) {
        // When no directory is given, the fixed parent id "0" is sent.
        this(entryId, "0");
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        return true;
    }
}
