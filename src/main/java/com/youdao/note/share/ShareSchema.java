/*
 * Shared constants for sharing: Bundle key names, FROM_* codes for where a share started,
 * SHARE_TYPE integer codes for each share channel, and TO_VALUE, which pairs each channel with a
 * short lowercase tag. ThirdPartyShareDialogFragment implements this interface so it can use the
 * SHARE_TYPE codes without a prefix; it maps button ids to these codes and hands them to its
 * listener.
 */
package com.youdao.note.share;

public interface ShareSchema {
    interface WB_BUNDLE_CONSTS {
        String BUNDLE_IS_GROUP = "bundle_is_group";
        String BUNDLE_TEXT = "bundle_text";
        String BUNDLE_URL = "bundle_url";
        String BUNDLE_NOTE_ID = "bundle_note_id";
        String BUNDLE_THUMBNAIL = "bundle_thumbnail";
        String BUNDLE_BIGIMG_FILE = "bundle_bigimg_file";
        String BUNDLE_FROM = "bundle_from";
        String BUNDLE_AUTHTYPE = "bundle_authtype";

        /**
         * FROM_* values run from 1 to 7 and are meant to be stored under BUNDLE_FROM.
         */
        int FROM_COMMON = 1;
        int FROM_NOTE = 2;
        int FROM_NOTE_LIFE = 3;
        int FROM_FOLDER = 4;
        int FROM_AD = 5;
        int FROM_SPLASH = 6;
        int FROME_CO_AD = 7;
    }

    /**
     * Codes run from 0 to 16 without gaps; 0 means no channel.
     */
    interface SHARE_TYPE {
        int SHARE_TYPE_NONE = 0; //暂无
        int SHARE_TYPE_YX = 1;//易信对话
        int SHARE_TYPE_YX_TL = 2;//易信朋友圈
        int SHARE_TYPE_WX = 3;//微信对话
        int SHARE_TYPE_WX_TL = 4;//微信朋友圈
        int SHARE_TYPE_SINA_WB = 5;//新浪微薄
        int SHARE_TYPE_QQ_WB = 6;//腾讯微薄
        int SHARE_TYPE_MAIL = 7;//邮件
        int SHARE_TYPE_LINK = 8;//复制链接
        int SHARE_TYPE_QQ = 9;//QQ
        int SHARE_TYPE_QQ_ZONE = 10;//QQ空间
        int SHARE_TYPE_QRCODE = 11;//二维码
        int SHARE_TYPE_CORP = 12;//企业分享空间
        int SHARE_TYPE_LONG_IMAGE = 13;//长图分享
        int SHARE_TYPE_MORE = 14;//更多渠道
        int SHARE_TYPE_WPS = 15;//WPS
        int SHARE_TYPE_MAIL_MASTER = 16; //邮箱大师
    }

    enum TO_VALUE {
        VALUE_TO_WEB("web"),//网页 web
        VALUE_TO_WEIXIN("weixin")/*微信 weixin*/, VALUE_TO_WEIXINF("weixinf")/*朋友圈weixinf*/, VALUE_TO_TSINA("tsina")/*新浪微博tsina*/,
        VALUE_TO_WQQ("wqq")/*腾讯微博wqq*/, VALUE_TO_QQ("qq")/*qq*/, VALUE_TO_QZONE("qzone")/*qq空间qzone*/, VALUE_TO_MAIL("mail")/*邮件mail*/,
        VALUE_TO_COPY("copy")/*复制链接copy*/, VALUE_TO_YIXIN("yixin")/*易信对话yixin*/, VALUE_TO_YIXINF("yixinf")/*易信朋友圈yixinf*/,
        VALUE_TO_QRCODE("qrcode")/*二维码qrcode*/, VALUE_TO_MAILMASTER("mailmaster")/*邮箱大师*/, VALUE_TO_WPS("wps")/*WPS*/;

        /**
         * Public and non-final, so any caller can reassign it, and toString then returns the new
         * value.
         */
        public String value;

        TO_VALUE(String str) {
            value = str;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
