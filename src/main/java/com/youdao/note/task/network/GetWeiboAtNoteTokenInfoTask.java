/*
 * Fetches the weibo collector token info with a GET and parses the top-level JSON array reply into
 * account metas. The nested callback interface offers a success hook and an error hook.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboAtNoteAccountMeta;
import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import org.json.JSONArray;

public class GetWeiboAtNoteTokenInfoTask extends GetHttpRequest<List<WeiboAtNoteAccountMeta>> {
    public GetWeiboAtNoteTokenInfoTask() {
        super(NetworkUtils.getYNoteYWSAPI("weibo/collector/getTokenInfo", null, null));
    }


    @Override
    protected List<WeiboAtNoteAccountMeta> handleResponse(String json) throws Exception {
        // A reply that is not a JSON array throws here, and the task fails.
        JSONArray jsonArray = new JSONArray(json);
        List<WeiboAtNoteAccountMeta> weiboAtNoteAccountMetas = WeiboAtNoteAccountMeta.fromJsonArray(jsonArray);
        return weiboAtNoteAccountMetas;
    }

    public interface AtNoteTokenInfoCallBack{
        void onSucceed(List<WeiboAtNoteAccountMeta> result);
        void onFailed(RemoteErrorData error);
    }
}
