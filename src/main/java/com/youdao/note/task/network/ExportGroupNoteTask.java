/*
 * Posts a single-export request for one note, with group and note IDs in the URL path;
 * handleResponse ignores the body and returns true.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class ExportGroupNoteTask extends FormPostHttpRequest<Boolean> {

    public ExportGroupNoteTask(long groupId, String noteId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/note/%s", groupId, noteId), "single-export", null));
    }

    @Override
    protected Boolean handleResponse(String json) throws JSONException {
        return true;
    }
}
