/*
 * Saves an entry from the user's shares by posting its share key and sub id, and returns the saved
 * entry parsed from the reply.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveMyShareFileMetaTask extends FormPostHttpRequest<YDocEntryMeta> {

    private static final String NAME_SHARE_KRY = "shareKey";
    private static final String NAME_SHARE_SUB_ID = "subId";

    public SaveMyShareFileMetaTask(String shareKey, String subId) {
        super(createRequestObject(shareKey, subId));
    }

    /**
     * The request object is built in a static helper because the constructor must call super
     * before any other statement.
     */
    private static NetRequestObject createRequestObject(String shareKey, String subId) {
        NetRequestObject requestObj = new NetRequestObject();
        requestObj.url = NetworkUtils.getYNoteAPI("personal/myshare", "save", null);
        requestObj.requestArgs = new Object[] {NAME_SHARE_KRY, shareKey, NAME_SHARE_SUB_ID, subId};
        return requestObj;
    }

    @Override
    protected YDocEntryMeta handleResponse(String json) throws JSONException {
        // The reply must contain an "entry" object; getJSONObject throws when it is missing, and
        // the task then fails instead of returning null.
        return YDocEntryMeta.fromShareEntryJsonObject(new JSONObject(json).getJSONObject("entry"));
    }
}
