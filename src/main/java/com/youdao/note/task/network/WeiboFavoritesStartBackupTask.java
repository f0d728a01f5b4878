/*
 * Posts the weibo user id and is_real_weibo_user=true to the sina_favorite/submit API and parses
 * the JSON reply into a WeiboFavoritesAccountMeta. The nested callback interface lets callers
 * receive that meta or a RemoteErrorData; nothing in this class calls it.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

/**
 * start backup weibo favorites.
 */
public class WeiboFavoritesStartBackupTask extends FormPostHttpRequest<WeiboFavoritesAccountMeta> {

    private static final String WEIBO_USER_ID = "weibo_user_id";
    private static final String IS_REAL_WEIBO_USER_ID = "is_real_weibo_user";

    public WeiboFavoritesStartBackupTask(String weiboUserId) {
        // Both parameters travel in the form body, so the URL helper gets null for its extra
        // arguments.
        super(NetworkUtils.getYNoteMAPI("sina_favorite/submit", null, null), new Object[]{
                WEIBO_USER_ID, weiboUserId,
                IS_REAL_WEIBO_USER_ID, true
        });
    }

    @Override
    protected WeiboFavoritesAccountMeta handleResponse(final String response) throws Exception {
        JSONObject jsonObject = new JSONObject(response);
        // A reply that is not a JSON object makes the JSONObject constructor throw, which leaves
        // handleResponse as an exception.
        return WeiboFavoritesAccountMeta.fromJsonObject(jsonObject);
    }

    /**
     * onSucceed receives the account meta parsed by handleResponse; onFailed receives a
     * RemoteErrorData.
     */
    public static interface FavoritesBackupCallback {
        public void onSucceed(WeiboFavoritesAccountMeta accountMeta);

        public void onFailed(RemoteErrorData error);
    }
}
