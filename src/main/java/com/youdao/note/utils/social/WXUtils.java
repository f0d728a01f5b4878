/*
 * Wraps the WeChat Open SDK. getIWXAPI builds a new API handle with APP_ID on every call, and each
 * helper sends its request through such a handle. Login takes two steps. applyCode clears
 * WXGetCodeResult and asks WeChat for a code; once a code has been stored there, loginWithCode
 * trades it at the OAuth token endpoint for a WXLoginResult. WXGetCodeResult and WXPayResult are
 * process-wide singletons with synchronized accessors, so a result written on one thread can be
 * read on another. The two share builders collect fields through chained setters and send them in
 * share.
 */
package com.youdao.note.utils.social;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.GetWXTokenTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.image.ImageUtils;

import org.json.JSONObject;

/**
 * WeChat helpers: the API handle, sharing a web page or an image, and login (a code from WeChat,
 * then the access token for it).
 */
public class WXUtils {
    /** The same app id that WxAppRegister registers with WeChat. */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";
    /**
     * The three %s are filled in order with the app id, the secret and the login code.
     */
    private static final String TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";

    public static IWXAPI getIWXAPI() {
        // Built from the application context, so no Activity is held by the handle.
        return WXAPIFactory.createWXAPI(YNoteApplication.getInstance(), APP_ID, false);
    }

    public static boolean isWXSupported() {
        // Checks only that WeChat is installed.
        return getIWXAPI().isWXAppInstalled();
    }

    /**
     * Asks WeChat for a login code. The code comes back through WXEntryActivity into
     * WXGetCodeResult, which is cleared first.
     */
    public static void applyCode() {
        WXGetCodeResult.getInstance().reset();
        SendAuth.Req req = new SendAuth.Req();
        // The state is the current time in milliseconds, as a string.
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        getIWXAPI().sendReq(req);
    }

    /**
     * Trades the login code for an access token; the listener hears the result on the main
     * thread.
     */
    public static void loginWithCode(String code, final WXSsoLoginListener listener) {
        new GetWXTokenTask(String.format(TOKEN_URL, APP_ID, APP_SECRET, code)) {
            @Override
            protected void onSucceed(String result) {
                try {
                    // A body that is not JSON, or lacks any of the four keys, throws here and is
                    // reported through onWXSsoLoginFailed.
                    JSONObject json = new JSONObject(result);
                    WXLoginResult loginResult = new WXLoginResult(json.getString("access_token"),
                            json.getString("refresh_token"), json.getString("expires_in"), json.getString("openid"));
                    listener.onWXSsoLoginCompleted(loginResult);
                } catch (Exception e) {
                    L.e(this, e);
                    listener.onWXSsoLoginFailed();
                }
            }

            @Override
            protected void onFailed(Exception e) {
                L.e(this, e);
                listener.onWXSsoLoginFailed();
            }
        }.execute();
    }

    public interface WXSsoLoginListener {
        void onWXSsoLoginCompleted(WXLoginResult loginResult);

        void onWXSsoLoginFailed();
    }

    /**
     * Keeps the four strings as WeChat returned them; expiresIn is not converted.
     */
    public static class WXLoginResult {
        private final String mAccessToken;
        private final String mRefreshToken;
        private final String mExpiresIn;
        private final String mOpenId;

        public WXLoginResult(String accessToken, String refreshToken, String expiresIn, String openId) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mExpiresIn = expiresIn;
            mOpenId = openId;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }

        public String getExpiresIn() {
            return mExpiresIn;
        }

        public String getOpenId() {
            return mOpenId;
        }
    }

    /**
     * The login code that WeChat sent back, kept until the next request for one.
     */
    public static class WXGetCodeResult {
        /**
         * Created eagerly with the class, so getInstance needs no lock.
         */
        private static final WXGetCodeResult sInstance = new WXGetCodeResult();
        private String mLoginCode;

        public static WXGetCodeResult getInstance() {
            return sInstance;
        }

        public synchronized void setLoginCode(String code) {
            mLoginCode = code;
        }

        public synchronized String getLoginCode() {
            return mLoginCode;
        }

        /**
         * False after reset or for an empty code, until a non-empty one is set.
         */
        public synchronized boolean isGetCodeSuccess() {
            return !TextUtils.isEmpty(mLoginCode);
        }

        public synchronized void reset() {
            mLoginCode = null;
        }
    }

    /**
     * The outcome of the last WeChat payment: 0 paid, 1 failed, -1 none yet.
     */
    public static class WXPayResult {
        /**
         * The result is not changed by the methods here except through setResultCode and reset.
         */
        private static final WXPayResult sInstance = new WXPayResult();
        private int mResultCode = -1;

        public static WXPayResult getInstance() {
            return sInstance;
        }

        public synchronized void setResultCode(int resultCode) {
            mResultCode = resultCode;
        }

        public synchronized int getResultCode() {
            return mResultCode;
        }

        public synchronized void reset() {
            // Clearing back to -1 keeps an earlier payment's outcome from being read as the next
            // one's.
            mResultCode = -1;
        }
    }

    public static class WXShareReceptor {
        private String mUrl;
        /**
         * Without the setters, title and description are empty, there is no thumbnail, and the
         * domain stays -1.
         */
        private String mTitle = "";
        private String mDescription = "";
        private byte[] mThumbData = null;
        private int mDomain = -1;

        /**
         * Each setter returns this, so the calls chain into share.
         */
        public WXShareReceptor setUrl(String url) {
            mUrl = url;
            return this;
        }

        public WXShareReceptor setTitle(String title) {
            mTitle = title;
            return this;
        }

        public WXShareReceptor setDescription(String des) {
            mDescription = des;
            return this;
        }

        public WXShareReceptor setThumbData(byte[] data) {
            mThumbData = data;
            return this;
        }

        /** 0: note, 1: file; it goes into the transaction id. */
        public WXShareReceptor setDomain(int domain) {
            mDomain = domain;
            return this;
        }

        /**
         * Returns the result of sendReq; isTimeline picks the timeline, otherwise a chat.
         */
        public boolean share(boolean isTimeline) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = mUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = mTitle;
            msg.description = mDescription;
            msg.thumbData = mThumbData;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Domain 0 gives "webpage0_" followed by the time in milliseconds, and an unset domain
            // gives "webpage-1_" followed by that time.
            req.transaction = "webpage" + mDomain + "_" + System.currentTimeMillis();
            req.message = msg;
            // A true isTimeline sends to the timeline, and false sends to a chat.
            req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            // False when the SDK did not send the request; the outcome of the share itself comes
            // back later, not here.
            return getIWXAPI().sendReq(req);
        }
    }

    public static class WXImageShareRecepter {
        private String mImageUrl;
        private Bitmap mThumb;

        /** A local image path. */
        public WXImageShareRecepter setImageUrl(String url) {
            mImageUrl = url;
            return this;
        }

        public WXImageShareRecepter setThumb(Bitmap thumb) {
            mThumb = thumb;
            return this;
        }

        public boolean share(boolean isTimeline) {
            WXImageObject image = new WXImageObject();
            // The image goes to WeChat by its file path, not as bytes.
            image.setImagePath(mImageUrl);
            WXMediaMessage msg = new WXMediaMessage(image);
            // The thumbnail is turned into bytes by ImageUtils.getSnapshotBytes.
            msg.thumbData = ImageUtils.getSnapshotBytes(mThumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is "img" followed by the current time in milliseconds.
            req.transaction = "img" + System.currentTimeMillis();
            req.message = msg;
            req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            return getIWXAPI().sendReq(req);
        }
    }
}
