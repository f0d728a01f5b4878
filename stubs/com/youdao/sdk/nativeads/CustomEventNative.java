// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
package com.youdao.sdk.nativeads;

import android.content.Context;

import com.youdao.sdk.other.BaseNativeAd;

import java.util.Map;

public abstract class CustomEventNative {
    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd ad);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }

    protected abstract void loadNativeAd(Context context, CustomEventNativeListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras, String an);
}
