// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
// Tells a parsed ad's listener that the ad is ready once its images are in.
package com.youdao.sdk.other;

import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.nativeads.YouDaoCustomEventMultiNative.NativeAdParser;

public class ImagePreloadListener {
    private final NativeAdParser parser;

    public ImagePreloadListener(NativeAdParser parser) {
        this.parser = parser;
    }

    public void onImagesCached() {
        NativeAdParser.getListener(parser).onNativeAdLoaded(parser);
    }

    public void onImagesFailedToCache() {
        NativeAdParser.getListener(parser).onNativeAdFailed(NativeErrorCode.IMAGE_DOWNLOAD_FAILURE);
    }
}
