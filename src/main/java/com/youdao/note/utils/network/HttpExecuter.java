package com.youdao.note.utils.network;

import com.youdao.note.utils.L;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the requests of the app's own request classes. Cookies are set by each request in its
 * headers, so the shared client keeps none.
 */
public class HttpExecuter {
    private static final YNoteHttpClient sClient = new YNoteHttpClient(CookieJar.NO_COOKIES);

    /**
     * The callback runs on an OkHttp worker thread.
     */
    public static void asyncExecute(Request request, Callback callback) {
        L.d(HttpExecuter.class, "async " + request.method() + " " + request.url());
        sClient.mOkClient.newCall(request).enqueue(callback);
    }

    public static Response syncExecute(Request request) throws IOException {
        L.d(HttpExecuter.class, "sync " + request.method() + " " + request.url());
        return sClient.mOkClient.newCall(request).execute();
    }
}
