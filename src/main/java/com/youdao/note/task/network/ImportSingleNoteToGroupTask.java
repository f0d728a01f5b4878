/*
 * Asks the server to import one note into a group directory and returns the reply as a raw
 * JSONObject. Form fields are passed as alternating name/value entries: parentId takes the
 * directory id and fileId takes the imported note id.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportSingleNoteToGroupTask extends FormPostHttpRequest<JSONObject> {

    public ImportSingleNoteToGroupTask(long groupId, long directoryId, String importedNoteId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/import", groupId), "single", null),
                new Object[]{ "parentId", directoryId, "fileId", importedNoteId });
    }

    @Override
    protected JSONObject handleResponse(String str) throws JSONException {
        return new JSONObject(str);
    }
}
