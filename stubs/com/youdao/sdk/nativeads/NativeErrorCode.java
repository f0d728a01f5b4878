// Stand-in for a part of the native ad SDK (com.youdao.sdk), which no registry serves. It serves no ads.
package com.youdao.sdk.nativeads;

public enum NativeErrorCode {
    UNSPECIFIED,
    INVALID_JSON,
    IMAGE_DOWNLOAD_FAILURE
}
