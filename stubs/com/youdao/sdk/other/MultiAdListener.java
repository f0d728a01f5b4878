// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
// Collects each item of a batch into its loader and counts it as done, loaded or not.
package com.youdao.sdk.other;

import com.youdao.sdk.nativeads.CustomEventNative;
import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.nativeads.YouDaoCustomEventMultiNative.MultiNativeLoader;

public class MultiAdListener implements CustomEventNative.CustomEventNativeListener {
    private final MultiNativeLoader loader;

    public MultiAdListener(MultiNativeLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onNativeAdLoaded(BaseNativeAd ad) {
        synchronized (loader) {
            loader.ads.add(new NativeAdItem(ad));
        }
        MultiNativeLoader.markDone(loader);
    }

    @Override
    public void onNativeAdFailed(NativeErrorCode errorCode) {
        MultiNativeLoader.markDone(loader);
    }
}
