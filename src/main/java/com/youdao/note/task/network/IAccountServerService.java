/*
 * Builds Retrofit services for the account server. One service decodes the verification-code image
 * as a Bitmap, and the other returns the login reply as a plain string. Both share one lazily
 * created YNoteHttpClient. Its cookie jar keeps cookies per host in memory and copies the
 * YNOTE_URS_VERIFY cookie value into the application. When both calls target the same host,
 * cookies set by the image request are sent with the later login request.
 */
package com.youdao.note.task.network;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.convertor.BitmapConverterFactory;
import com.youdao.note.task.network.convertor.ScalarsConverterFactory;
import com.youdao.note.utils.network.YNoteHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 登录服务，用于获取登录验证码，并且执行登录动作
 */
public interface IAccountServerService {

    String ENDPOINT = "https://app-server.example/";

    class Instance {
        /**
         * Declared volatile so the double-checked lock in initClientIfNeed publishes a fully built
         * client to other threads.
         */
        private static volatile YNoteHttpClient mHttpClient = null;
        private static Object INS_LOCK = new Object();

        /**
         * The first check skips locking once the client exists. The second check, inside the lock,
         * stops two racing threads from each creating a client and splitting the cookie store.
         */
        private static void initClientIfNeed() {
            if (mHttpClient == null) {
                synchronized (INS_LOCK) {
                    if (mHttpClient == null) {
                        mHttpClient = new YNoteHttpClient(new CookieJar() {

                            // Keyed by host name. Each save replaces the whole list for that host
                            // rather than merging it with earlier cookies.
                            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
                            @Override
                            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

                                for (Cookie cookie: cookies) {
                                    // Only the first cookie with this name is copied to the
                                    // application, because the loop stops there. All received
                                    // cookies are still stored below.
                                    if (cookie.name().equals("YNOTE_URS_VERIFY")) {
                                        YNoteApplication.getInstance().setVCodeCookie(cookie.value());
                                        break;
                                    }
                                }

                                cookieStore.put(url.host(), cookies);
                            }

                            @Override
                            public List<Cookie> loadForRequest(HttpUrl url) {
                                List<Cookie> cookies = cookieStore.get(url.host());
                                // Returns a fresh empty list, not null, for a host with no stored
                                // cookies.
                                return cookies != null ? cookies : new ArrayList<Cookie>();
                            }
                        });
                    }
                }
            }
        }

        /**
         * Each call builds a new Retrofit instance over the shared OkHttp client. The Bitmap
         * converter is what lets getLoginVerificationCodeImage return a decoded image.
         */
        public static IAccountServerService getVCodeService() {
            initClientIfNeed();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ENDPOINT)
                    .addConverterFactory(BitmapConverterFactory.create())
                    .client(mHttpClient.mOkClient)
                    .build();
            return retrofit.create(IAccountServerService.class);
        }

        /**
         * Same as getVCodeService except for the scalars converter, which lets login yield the raw
         * body as a String. Both return the same interface, so the chosen builder decides which
         * methods can be decoded.
         */
        public static IAccountServerService getLoginService() {
            initClientIfNeed();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ENDPOINT)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(mHttpClient.mOkClient)
                    .build();
            return retrofit.create(IAccountServerService.class);
        }
    }

    @Streaming
    @GET("/login/acc/urs/verify/get?product=YNOTE")
    Call<Bitmap> getLoginVerificationCodeImage(@Header("YNOTE_URS_VERIFY") String cookiePrefix);

    /**
     * Form-encoded POST to a full URL from the caller, which replaces ENDPOINT. The verification
     * code goes in the "lo" header and the credentials go in as form fields.
     */
    @FormUrlEncoded
    @POST
    Call<String> login(@Url String url, @Header("lo") String verifyCode,
                       @Field("username") String name, @Field("password") String pwd);
}
