/*
 * Posts to the listStatus endpoint for weibo favorites and parses the JSON array reply into
 * account metas. The nickname flag and the import-count flag travel as URL query arguments. The
 * nested callback interface gives callers success and error hooks.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import org.json.JSONArray;

public class GetWeiboFavoritesBindInfoTask extends FormPostHttpRequest<List<WeiboFavoritesAccountMeta>> {
    private static final String NEED_NICK_NAME = "need_nick_name";
    private static final String WEIBO_NUM_TO_IMPORT = "weibo_num_to_import";
    public GetWeiboFavoritesBindInfoTask(boolean need_nick_name, boolean weibo_num_to_import) {
        // The flags go in getYNoteMAPI's third argument, and no form arguments are passed to the
        // super constructor.
        super(NetworkUtils.getYNoteMAPI("sina_favorite/listStatus", null, new Object[] {
                NEED_NICK_NAME, need_nick_name, WEIBO_NUM_TO_IMPORT, weibo_num_to_import
        }));
    }



    @Override
    protected List<WeiboFavoritesAccountMeta> handleResponse(String json) throws Exception {
        // A reply that is not a JSON array throws here.
        JSONArray jsonArray = new JSONArray(json);
        List<WeiboFavoritesAccountMeta> weiboFavoritesAccountMetas = WeiboFavoritesAccountMeta.fromJsonArray(jsonArray);
        return weiboFavoritesAccountMetas;
    }

    public interface FavoritesBindInfoCallBack{
        void onSucceed(List<WeiboFavoritesAccountMeta> result);
        void onFailed(RemoteErrorData error);
    }
}
