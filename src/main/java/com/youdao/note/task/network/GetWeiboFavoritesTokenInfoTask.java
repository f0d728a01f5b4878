/*
 * Issues a GET to the same listStatus endpoint as the favorites bind-info task, with no query
 * flags, and parses the JSON array reply into account metas.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import org.json.JSONArray;

public class GetWeiboFavoritesTokenInfoTask extends GetHttpRequest<List<WeiboFavoritesAccountMeta>> {
    public GetWeiboFavoritesTokenInfoTask() {
        super(NetworkUtils.getYNoteMAPI("sina_favorite/listStatus", null, null));
    }


    @Override
    protected List<WeiboFavoritesAccountMeta> handleResponse(String json) throws Exception {
        // A reply that is not a JSON array throws here, and the task fails.
        JSONArray jsonArray = new JSONArray(json);
        List<WeiboFavoritesAccountMeta> weiboFavoritesAccountMetas = WeiboFavoritesAccountMeta.fromJsonArray(jsonArray);
        return weiboFavoritesAccountMetas;
    }


}
