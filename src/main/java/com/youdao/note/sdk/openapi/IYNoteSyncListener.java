/*
 * Callback told when a sync starts and when it finishes, each with a success flag.
 */
package com.youdao.note.sdk.openapi;

public interface IYNoteSyncListener {
    void onSyncStart(boolean succeed);

    void onSyncFinished(boolean succeed);
}
