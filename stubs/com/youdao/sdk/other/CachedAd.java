// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
package com.youdao.sdk.other;

import org.json.JSONObject;

public class CachedAd {
    private final JSONObject header;
    private final String body;

    public CachedAd(JSONObject header, String body) {
        this.header = header;
        this.body = body;
    }

    public JSONObject getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }
}
