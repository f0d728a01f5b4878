package com.youdao.note.utils.network;

import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * The OkHttp client of the app; each instance keeps its cookies in the given jar.
 */
public class YNoteHttpClient {
    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final int READ_WRITE_TIMEOUT_SECONDS = 60;

    public final OkHttpClient mOkClient;

    public YNoteHttpClient(CookieJar cookieJar) {
        mOkClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }
}
