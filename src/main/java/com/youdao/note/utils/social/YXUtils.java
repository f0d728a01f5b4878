/*
 * Sends web-page and image shares through the Yixin SDK. getIYXAPI builds an IYXAPI handle from
 * the application and an app id read from the log recorder. YXShareReceptor and
 * YXImageShareRecepter are fluent builders: the caller sets fields through chained setters and
 * then calls share. share wraps the data in a YXMessage inside a SendMessageToYX.Req and returns
 * the boolean from sendRequest. Each share call builds a fresh API handle, so no state is kept
 * between shares.
 */
package com.youdao.note.utils.social;

import android.graphics.Bitmap;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.image.ImageUtils;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;

public class YXUtils {
    /**
     * A new handle is created on every call from the application instance, with the string from
     * getKey(5) used as the app id.
     */
    public static IYXAPI getIYXAPI() {
        YNoteApplication yNote = YNoteApplication.getInstance();
        String yxAppId = yNote.getLogRecorder().getKey(5);
        return YXAPIFactory.createYXAPI(yNote, yxAppId);
    }
    
    public static class YXShareReceptor {
        private String mUrl;
        private String mTitle = "";
        private String mDescription = "";
        private byte[] mThumbData = null;
        
        public YXShareReceptor setUrl(String url) {
            mUrl = url;
            return this;
        }
        
        public YXShareReceptor setTitle(String title) {
            mTitle = title;
            return this;
        }
        
        public YXShareReceptor setDescription(String des) {
            mDescription = des;
            return this;
        }
        
        /**
         * Upper bound in bytes for the thumbnail. A 70000-byte array exceeds 65536, so the message
         * is sent with no thumbnail rather than failing.
         */
        private static final int MAX_THUMB_SIZE_YX = 65536;
        public YXShareReceptor setThumbData(byte[] data) {
            mThumbData = data;
            return this;
        }
        
        /**
         * Fields left unset fall back to their defaults: empty title and description, and no
         * thumbnail. The URL stays null if setUrl was never called. The result is whatever
         * sendRequest reports.
         */
        public boolean share(boolean isTimeline) {
            YNoteApplication yNote = YNoteApplication.getInstance();
            String yxAppId = yNote.getLogRecorder().getKey(5);
            IYXAPI api = YXAPIFactory.createYXAPI(yNote.getApplicationContext(), yxAppId);
            
         // 初始化一个YXWebPageMessageData对象
            YXWebPageMessageData webpage = new YXWebPageMessageData();
            webpage.webPageUrl = mUrl;

            // 用上面的对象初始化一个YXMessage对象
            YXMessage msg = new YXMessage(webpage);
            msg.title = mTitle;
            msg.description = mDescription;
            // 设置缩略图数据，超过大小限制则不设置
            if (mThumbData != null && mThumbData.length <= MAX_THUMB_SIZE_YX) {
                msg.thumbData = mThumbData;
            }

            SendMessageToYX.Req req = new SendMessageToYX.Req();
            // The current time in milliseconds serves as the request's transaction string. Two
            // shares in the same millisecond get the same value.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // A true timeline flag maps to scene 1, and false maps to scene 0.
            req.scene = isTimeline ? 1 : 0;
            // 调用api接口发送数据到易信
            return api.sendRequest(req);
        }
    }
    
    public static class YXImageShareRecepter {
        private String mImageUrl;
        private Bitmap mThumb;
        
        public YXImageShareRecepter setImageUrl(String url) {
            mImageUrl = url;
            return this;
        }
        
        public YXImageShareRecepter setThumb(Bitmap thumb) {
            mThumb = thumb;
            return this;
        }
        
        /**
         * Unlike the web-page share, the thumbnail bytes from getSnapshotBytes are not checked
         * against any size limit. The image is passed by path, not as pixel data.
         */
        public boolean share(boolean isTimeline)
        {
            YXImageMessageData image = new YXImageMessageData();
            image.imagePath = mImageUrl;
            YXMessage msg = new YXMessage(image);
            msg.thumbData = ImageUtils.getSnapshotBytes(mThumb);
            SendMessageToYX.Req req = new SendMessageToYX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = isTimeline ? 1 : 0;
            IYXAPI api = YXUtils.getIYXAPI();
            boolean result = api.sendRequest(req);
            return result;
        }
    }
}
