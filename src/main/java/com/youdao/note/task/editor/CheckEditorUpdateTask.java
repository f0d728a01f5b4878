/*
 * Posts the client, client version, current editor version and vendor to the personal/editor pull
 * API to check for an editor update. The JSON reply becomes an EditorUpdateData, stamped with the
 * client version that was sent so that later download and report requests can reuse it.
 */
package com.youdao.note.task.editor;

import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class CheckEditorUpdateTask extends FormPostHttpRequest<EditorUpdateData> {
    private static final String NAME_CLIENT = "client";
    private static final String NAME_CLIENT_VERSION = "clientVer";
    private static final String NAME_VERSION = "version";
    private static final String NAME_VENDOR = "vendor";

    private String mClientVersion;

    public CheckEditorUpdateTask(String client, String clientVersion, String editorVersion, String vendor) {
        super(NetworkUtils.getYNoteAPI("personal/editor", "pull",
                NAME_CLIENT, client,
                NAME_CLIENT_VERSION, clientVersion,
                NAME_VERSION, editorVersion,
                NAME_VENDOR, vendor
                ));
        mClientVersion = clientVersion;
    }

    @Override
    protected EditorUpdateData handleResponse(String response) throws Exception {
        // A reply that is not valid JSON throws from the JSONObject constructor, which fails the
        // request.
        EditorUpdateData data = EditorUpdateData.fromJsonObject(new JSONObject(response));
        data.setClientVer(mClientVersion);
        return data;
    }
}
