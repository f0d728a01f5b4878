package com.youdao.note.sdk.openapi;

import android.content.Intent;

/**
 * Receives the requests and responses that YNote sends to the user's app.
 */
public interface IYNoteEventHandler {
    void handleRequest(Intent intent);

    void handleResponse(Intent intent);
}
