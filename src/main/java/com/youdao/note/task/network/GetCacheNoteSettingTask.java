/*
 * Asks the server for offline-sync cache settings, sending whether the device is on mobile, a
 * network code and storage sensitivity, and parses the JSON reply into a CacheNoteSetting.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.CacheNoteSetting;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

/**
 * 获取缓存设置
 */
public class GetCacheNoteSettingTask extends FormPostHttpRequest<CacheNoteSetting> {

    private static final String NAME_IS_MOBILE = "isMobile";
    private static final String NAME_NETWORK = "network";
    private static final String NAME_STORAGE_SENSITIVE = "storageSensitive";

    public GetCacheNoteSettingTask(boolean isMobile, int network, boolean storageSensitive) {
        super(createRequestObject(isMobile, network, storageSensitive));
    }

    /**
     * Packs the URL and the alternating name/value arguments into one NetRequestObject so the
     * constructor can hand both over in its single super call, which Java requires to be the first
     * statement.
     */
    private static NetRequestObject createRequestObject(boolean isMobile, int network,
                                                        boolean storageSensitive) {
        NetRequestObject requestObject = new NetRequestObject();
        requestObject.url = NetworkUtils.getYNoteAPI("personal/sync", "offlineSyncSetting", null);
        requestObject.requestArgs = new Object[] {
                NAME_IS_MOBILE, isMobile,
                NAME_NETWORK, network,
                NAME_STORAGE_SENSITIVE, storageSensitive
        };
        return requestObject;
    }

    @Override
    protected CacheNoteSetting handleResponse(String response) throws Exception {
        // A reply that is not a JSON object makes the JSONObject constructor throw before any
        // parsing happens.
        JSONObject jsonObject = new JSONObject(response);
        return CacheNoteSetting.fromJsonObject(jsonObject);
    }
}
