package com.youdao.note.share;

import android.graphics.Bitmap;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.logic.AbsLogicModule;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.QQUtils;
import com.youdao.note.utils.social.WXUtils;
import com.youdao.note.utils.social.YXUtils;

/**
 * 分享图片url～
 */
public class YDocImageSharer extends AbsLogicModule implements ShareSchema {
    /**
     * mImageUrl and mThumbnail are set by shareImageUrl and read by every share handler.
     */
    protected YNoteApplication mYNote = YNoteApplication.getInstance();
    protected ThirdPartyShareDialogFragment mDialogFragment;
    protected String mImageUrl;
    protected Bitmap mThumbnail;

    public YDocImageSharer(YNoteActivity ynoteActivity) {
        // initDialogFragment is overridable and runs from this constructor, so an override runs
        // before subclass field initializers.
        super(ynoteActivity);
        initDialogFragment();
    }

    public YDocImageSharer(YNoteFragment ynoteFragment) {
        super(ynoteFragment);
        initDialogFragment();
    }

    protected void initDialogFragment() {
        mDialogFragment = new ThirdPartyShareDialogFragment();
        // Image sharing hides the QR code, link and "more" entries of the dialog.
        mDialogFragment.setQREnable(false);
        mDialogFragment.setLinkEnable(false);
        mDialogFragment.setMoreEnable(false);
    }

    private ThirdPartyShareDialogFragment.ThirdPartyShareListener mListener = new ThirdPartyShareDialogFragment.ThirdPartyShareListener() {
        @Override
        public void onThirdPartyShare(ThirdPartyShareDialogFragment fragment, int shareType) {
            // The dialog is dismissed before dispatching. Codes: 5 Weibo; 4 and 3 WeChat with and
            // without timeline; 9 and 10 QQ without and with zone; 1 and 2 Yixin without and with
            // timeline. Other codes are ignored.
            fragment.dismiss();
            switch (shareType) {
                case 5: {
                    onWBShare();
                    break;
                }
                case 4: {
                    onWXShare(true);
                    break;
                }
                case 3: {
                    onWXShare(false);
                    break;
                }
                case 9: {
                    onQqShare(false);
                    break;
                }
                case 10: {
                    onQqShare(true);
                    break;
                }
                case 1: {
                    onYXShare(false);
                    break;
                }
                case 2: {
                    onYXShare(true);
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onSharePermissionChange(SharePermissionState state) {

        }
    };

    /**
     * No-op here: plain image sharing has no Weibo path. Subclasses supply one.
     */
    protected void onWBShare() {

    }

    protected void onYXShare(boolean toTimeLine) {
        boolean ret = new YXUtils.YXImageShareRecepter().
            setImageUrl(this.mImageUrl).
            setThumb(this.mThumbnail).
            share(toTimeLine);
        // Only WeChat and Yixin report failure, shown as a toast. QQ sharing gives no result.
        if (!ret) {
            UIUtilities.showToast(getContext(), R.string.yx_share_failed);
        }
    }

    protected void onQqShare(boolean toZone) {
        QQUtils.share(mContext, mImageUrl, toZone);
    }

    protected void onWXShare(boolean toTimeLine) {
        boolean ret = new WXUtils.WXImageShareRecepter().
            setImageUrl(this.mImageUrl).
            setThumb(this.mThumbnail).
            share(toTimeLine);
        if (!ret) {
            UIUtilities.showToast(getContext(), R.string.wx_share_failed);
        }
    }

    protected void showImageShareDialog(YNoteActivity noteActivity) {
        // The listener is attached on every show, just before the dialog appears. The dialog is
        // tagged with its class name.
        mDialogFragment.setThirdPartyShareListener(mListener);
        mDialogFragment.show(noteActivity.getFragmentManager(), ThirdPartyShareDialogFragment.class.getName());
    }

    public void shareImageUrl(String url, Bitmap thumbnail) {
        // Both fields are set before the dialog opens, so the handlers see the values of this
        // call.
        this.mThumbnail = thumbnail;
        this.mImageUrl = url;
        showImageShareDialog(getYNoteActivity());
    }

    /**
     * Uses the same numbering as the share listener. Unlisted codes, including 9 and 10, fall back
     * to VALUE_TO_WEB.
     */
    public static TO_VALUE convertShareTypeToPublishType(int shareType) {
        TO_VALUE type = TO_VALUE.VALUE_TO_WEB;
        switch (shareType) {
            case 3:
                type = TO_VALUE.VALUE_TO_WEIXIN;
                break;
            case 4:
                type = TO_VALUE.VALUE_TO_WEIXINF;
                break;
            case 5:
                type = TO_VALUE.VALUE_TO_TSINA;
                break;
            case 6:
                type = TO_VALUE.VALUE_TO_WQQ;
                break;
            case 11:
                type = TO_VALUE.VALUE_TO_QRCODE;
                break;
            case 7:
                type = TO_VALUE.VALUE_TO_MAIL;
                break;

            case 16:
                type = TO_VALUE.VALUE_TO_MAILMASTER;
                break;
            case 1:
                type = TO_VALUE.VALUE_TO_YIXIN;
                break;
            case 2:
                type = TO_VALUE.VALUE_TO_YIXINF;
                break;
            case 8:
                type = TO_VALUE.VALUE_TO_COPY;
                break;
            default:
                break;
        }
        return type;
    }
}
