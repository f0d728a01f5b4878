/*
 * Sends a GET to the sina_favorite/removeAuth API with the weibo user id and
 * is_real_weibo_user=true in the query. It reports the "removeSucc" flag from the JSON reply. The
 * nested callback interface gives callers a success and failure pair; nothing in this class
 * invokes it.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

/**
 * Unbind weibo favorites.
 */
public class WeiboFavoritesUnbindTask extends GetHttpRequest<Boolean> {

    private static final String NAME_UNBIND = "removeSucc";
    private static final String WEIBO_USER_ID = "weibo_user_id";
    private static final String IS_REAL_WEIBO_USER = "is_real_weibo_user";

    public WeiboFavoritesUnbindTask(String weiboUserId) {
        super(NetworkUtils.getYNoteMAPI("sina_favorite/removeAuth", null,
                new Object[]{
                        WEIBO_USER_ID, weiboUserId,
                        IS_REAL_WEIBO_USER, true
                }));
    }

    @Override
    protected Boolean handleResponse(final String response) throws Exception {
        JSONObject jsonObject = new JSONObject(response);
        // optBoolean yields false when removeSucc is absent or not a boolean, so an unexpected
        // reply reads as a failed unbind instead of throwing.
        return jsonObject.optBoolean(NAME_UNBIND);
    }

    /**
     * onSucceed carries the parsed flag, which can be false, and onFailed carries a
     * RemoteErrorData.
     */
    public static interface FavoritesUnBindCallback {
        public void onSucceed(boolean result);

        public void onFailed(RemoteErrorData error);
    }
}
