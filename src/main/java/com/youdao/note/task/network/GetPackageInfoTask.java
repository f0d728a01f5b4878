/*
 * Resolves a batch of client app keys into package details. It posts the keys as one comma-joined
 * consumerKey field and maps each element of the returned keypair array back to the key at the
 * same index. The constructor keeps the original key list because handleResponse pairs results by
 * position, and any reply whose array length differs from the number of keys sent is rejected.
 */
package com.youdao.note.task.network;

import com.youdao.note.datasource.AppKeyToPackage;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 根据客户端的appkey获取其包名称
 */
public class GetPackageInfoTask extends FormPostHttpRequest<List<AppKeyToPackage.PackageInfo>> {
    /**
     * Kept in request order, so index i here pairs with element i of the response array.
     */
    private List<String> mAppKeys;

    public GetPackageInfoTask(List<String> appkeys) {
        super("http://note.example/oauth/getAPP",
                new Object[] {"sdkType", "Android",
                    "consumerKey", StringUtils.joinString(appkeys, ",")
        }, true);
        mAppKeys = appkeys;
    }

    /**
     * 请求返回的JsonArray和提交的appkey顺序一致
     */
    @Override
    protected List<AppKeyToPackage.PackageInfo> handleResponse(String response) throws Exception {
        L.i(this, "get response : " + response);
        JSONObject jsonObject = new JSONObject(response);
        JSONArray ja = jsonObject.getJSONArray("keypair");
        // A length mismatch makes positional pairing meaningless, so the whole result is rejected
        // rather than partly mapped.
        if (mAppKeys.size() != ja.length()) {
            throw new RuntimeException(String.format("request app key num = %d but respose num = %d", 
                    mAppKeys.size(), ja.length()));
        }
        List<AppKeyToPackage.PackageInfo> infos = new LinkedList<AppKeyToPackage.PackageInfo>();
        for (int i=0; i<ja.length(); i++) {
            JSONObject pinfo = ja.getJSONObject(i);
            // Entries without consumerKey are skipped, so the list can be shorter than the keys:
            // with keys [a,b,c] and b's entry lacking it, only a and c are returned, each paired
            // by its own index.
            if (pinfo.has("consumerKey")) {
                AppKeyToPackage.PackageInfo pi = new AppKeyToPackage.PackageInfo();
                pi.mAppKey = mAppKeys.get(i);
                pi.mAppName = pinfo.optString("consumerName");
                pi.mAppSrc = pinfo.optString("appPackageDownload");
                pi.mPackage = pinfo.optString("appPackageName");
                infos.add(pi);
            }
        }
        return infos;
    }

}
