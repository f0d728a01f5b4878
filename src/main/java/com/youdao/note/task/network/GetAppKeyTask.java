/*
 * Looks up app keys for a list of SDK keys. The keys are sent comma-joined, and the reply's
 * keypair array is matched back to them by position to build PackageInfo entries.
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

public class GetAppKeyTask extends FormPostHttpRequest<List<AppKeyToPackage.PackageInfo>> {

    private List<String> mSDKKeys;

    public GetAppKeyTask(List<String> sdkkeys) {
        super("http://note.example/oauth/getConsumerKeyBySDKey",
                new Object[] {"keys", StringUtils.joinString(sdkkeys, ",")}, true);
        mSDKKeys = sdkkeys;
    }

    @Override
    protected List<AppKeyToPackage.PackageInfo> handleResponse(String response) throws Exception {
        L.i(this, "get response : " + response);
        JSONObject jo = new JSONObject(response);
        JSONArray ja = jo.getJSONArray("keypair");
        // Positional matching needs one reply element per requested key; with 3 keys and 2
        // elements this throws rather than pairing keys with the wrong entries.
        if (mSDKKeys.size() != ja.length()) {
            throw new RuntimeException(String.format("request sdk key num = %d but respose num = %d",
                    mSDKKeys.size(), ja.length()));
        }

        List<AppKeyToPackage.PackageInfo> infos = new LinkedList<>();
        for (int i = 0; i < ja.length(); i ++) {
            JSONObject pinfo = ja.getJSONObject(i);
            // Elements without consumerKey are skipped, so the list can be shorter than the
            // request; the SDK key is still read at the same index i, which keeps each remaining
            // pairing correct.
            if (pinfo.has("consumerKey")) {
                AppKeyToPackage.PackageInfo pi = new AppKeyToPackage.PackageInfo();
                pi.mSDKKey = mSDKKeys.get(i);
                pi.mAppKey = pinfo.optString("consumerKey");
                pi.mAppName = pinfo.optString("consumerName");
                pi.mAppSrc = pinfo.optString("appPackageDownload");
                pi.mPackage = pinfo.optString("appPackageName");
                infos.add(pi);
            }
        }

        return infos;
    }
}
