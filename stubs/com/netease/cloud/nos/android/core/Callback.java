// Stand-in for the NOS (object store) Android upload SDK's Callback, which no registry serves.
package com.netease.cloud.nos.android.core;

public interface Callback {
    /** A new upload context (resume point on the server) was handed out. */
    void onUploadContextCreate(Object fileParam, String oldUploadContext, String newUploadContext);

    /** current is the running total of bytes the server has taken. */
    void onProcess(Object fileParam, long current, long total);

    void onSuccess(CallRet ret);

    void onFailure(CallRet ret);

    void onCanceled(CallRet ret);
}
