/*
 * Fetches metadata for a file entry, either from the caller's own files or from an entry shared by
 * another owner, and picks the endpoint by whether an owner ID is given. The same test sets
 * mIsMyNote, which decides how the reply is parsed, so the request and the parsing always match.
 */
package com.youdao.note.task.network;

import android.text.TextUtils;

import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFileMetaTask extends FormPostHttpRequest<YDocEntryMeta> {

    private static final String NAME_SHARE_ENTRY_ID = "entryId";
    private static final String NAME_ENTIRE = "entire";
    private static final String NAME_VERSION = "version";
    private boolean mIsMyNote = true;

    private static NetRequestObject createRequestObject(String entryId, String ownerId, int entryVersion) {
        NetRequestObject requestObj = new NetRequestObject();
        // A null or empty owner selects the personal getById call with entire=false. Any other
        // owner selects the myshare lookup, which puts the entry ID in the form body instead of
        // the path.
        if (TextUtils.isEmpty(ownerId)) {
            requestObj.url = NetworkUtils.getYNoteAPI(String.format("personal/file/%s", entryId), "getById", null);
            requestObj.requestArgs = new Object[] {
                    NAME_VERSION, entryVersion,
                    NAME_ENTIRE, false
            };
        } else {
            requestObj.url = NetworkUtils.getYNoteAPI("personal/myshare", "get", null);
            requestObj.requestArgs = new Object[] {
                    NAME_SHARE_ENTRY_ID, entryId,
                    NAME_VERSION, entryVersion
            };
        }
        return requestObj;
    }

    public GetFileMetaTask(String entryId, String ownerId) {
        // -1 is sent as the version when the caller gives none.
        this(entryId, ownerId, -1);
    }

    public GetFileMetaTask(String entryId, String ownerId, int entryVersion) {
        super(createRequestObject(entryId, ownerId, entryVersion));
        mIsMyNote = TextUtils.isEmpty(ownerId);
    }

    @Override
    protected YDocEntryMeta handleResponse(String json) throws JSONException {
        JSONObject jsonResponse = new JSONObject(json);

        // Shared replies wrap the entry in an entry object, so only that sub-object is parsed.
        return mIsMyNote ? YDocEntryMeta.fromJsonObject(jsonResponse)
                : YDocEntryMeta.fromShareEntryJsonObject(jsonResponse.getJSONObject("entry"));
    }
}
