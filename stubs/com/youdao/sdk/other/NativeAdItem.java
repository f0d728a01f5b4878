// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
// One loaded ad of a batch.
package com.youdao.sdk.other;

public class NativeAdItem {
    private final BaseNativeAd ad;

    public NativeAdItem(BaseNativeAd ad) {
        this.ad = ad;
    }

    public BaseNativeAd getAd() {
        return ad;
    }
}
