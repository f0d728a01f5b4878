// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
// The keys of an ad response, in its headers and body.
package com.youdao.sdk.other;

public enum ResponseKey {
    AD_TIMEOUT("adtimeout"),
    FAIL_URL("failurl"),
    MAGIC_NO("magicno"),
    COST_TYPE("costtype");

    private final String key;

    ResponseKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
